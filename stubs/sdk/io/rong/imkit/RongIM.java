// Stand-in for the Rong IM SDK (io.rong.imkit.RongIM): not the real SDK; no IM cloud and no chat
// screen. It keeps the token and providers it is given and opens the SDK's chat URI.
package io.rong.imkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface LocationProvider {
        void onStartLocation(Context context, LocationCallback callback);

        interface LocationCallback {
        }
    }

    private static RongIM instance;
    private static String token;
    private static UserInfoProvider userInfoProvider;
    private static LocationProvider locationProvider;

    private RongIM() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            RongContext.init(context);
            instance = new RongIM();
        }
    }

    public static synchronized RongIM getInstance() {
        return instance;
    }

    /** Keeps the token; an empty token is refused as incorrect, any other one connects. */
    public static RongIMClient connect(final String newToken, final RongIMClient.ConnectCallback callback) {
        synchronized (RongIM.class) {
            token = newToken;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (newToken == null || newToken.isEmpty()) {
                    callback.onTokenIncorrect();
                } else {
                    // Passes null, whereas the real SDK hands onSuccess the connected user's id.
                    callback.onSuccess(null);
                }
            }
        });
        return RongIMClient.getInstance();
    }

    public static synchronized void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        // isCacheUserInfo is ignored here; this stub keeps no user info cache of any kind.
        userInfoProvider = provider;
    }

    public static synchronized UserInfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }

    public static synchronized void setLocationProvider(LocationProvider provider) {
        locationProvider = provider;
    }

    public RongIMClient getRongIMClient() {
        return RongIMClient.getInstance();
    }

    public void startPrivateChat(Context context, String userId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, userId, title);
    }

    public void startDiscussionChat(Context context, String discussionId, String title) {
        startConversation(context, Conversation.ConversationType.DISCUSSION, discussionId, title);
    }

    private void startConversation(Context context, Conversation.ConversationType type,
            String targetId, String title) {
        Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation")
                .appendPath(type.getName());
        if (targetId != null) {
            builder.appendQueryParameter("targetId", targetId);
        }
        if (title != null) {
            builder.appendQueryParameter("title", title);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The chat screen belongs to the real SDK; without it there is nothing to open.
        }
    }
}
