// Stand-in for the Rong IM SDK (io.rong.imlib.model.Conversation): not the real SDK; only the
// conversation types the app uses.
package io.rong.imlib.model;

import java.util.Locale;

public class Conversation {

    public enum ConversationType {
        NONE,
        PRIVATE,
        DISCUSSION;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
