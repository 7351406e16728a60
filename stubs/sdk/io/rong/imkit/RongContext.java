// Stand-in for the Rong IM SDK (io.rong.imkit.RongContext): not the real SDK; the SDK's context,
// which exists once RongIM.init has run.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {

    private static RongContext instance;

    private RongContext(Context base) {
        super(base);
    }

    static synchronized void init(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new RongContext(app != null ? app : context);
        }
    }

    public static synchronized RongContext getInstance() {
        return instance;
    }
}
