// Stand-in for the Rong IM SDK (io.rong.imlib.RongIMClient): not the real SDK; no IM cloud.
// Discussions are kept in memory, callbacks run on the main thread and unread counts are 0.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;

public class RongIMClient {

    public enum ErrorCode {
        UNKNOWN,
        DISCUSSION_NOT_FOUND
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public abstract static class CreateDiscussionCallback extends ResultCallback<String> {
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    private static RongIMClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Discussion> discussions = new HashMap<String, Discussion>();
    private int nextDiscussionId = 1;

    private RongIMClient() {
    }

    public static synchronized RongIMClient getInstance() {
        if (instance == null) {
            instance = new RongIMClient();
        }
        return instance;
    }

    public int getTotalUnreadCount() {
        return 0;
    }

    public int getUnreadCount(Conversation.ConversationType type, String targetId) {
        return 0;
    }

    public void createDiscussion(String name, List<String> userIds, final CreateDiscussionCallback callback) {
        final String id;
        synchronized (this) {
            // Ids are made locally as discussion-1, discussion-2 and so on, where the real SDK
            // receives them from its server.
            id = "discussion-" + nextDiscussionId++;
            discussions.put(id, new Discussion(name, userIds));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Creation always succeeds here; onError is never called, unlike the real SDK,
                // which reports server failures.
                callback.onSuccess(id);
            }
        });
    }

    public void getDiscussion(String discussionId, final ResultCallback<Discussion> callback) {
        final Discussion discussion;
        synchronized (this) {
            discussion = discussions.get(discussionId);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (discussion == null) {
                    callback.onError(ErrorCode.DISCUSSION_NOT_FOUND);
                } else {
                    callback.onSuccess(discussion);
                }
            }
        });
    }

    public void addMemberToDiscussion(String discussionId, List<String> userIds, final OperationCallback callback) {
        final boolean found;
        synchronized (this) {
            Discussion old = discussions.get(discussionId);
            found = old != null;
            if (found) {
                List<String> members = old.getMemberIdList();
                // Any user id is accepted without a check that the user exists; an id already in
                // the list is skipped.
                for (String userId : userIds) {
                    if (!members.contains(userId)) {
                        members.add(userId);
                    }
                }
                discussions.put(discussionId, new Discussion(old.getName(), members));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    callback.onSuccess();
                } else {
                    callback.onError(ErrorCode.DISCUSSION_NOT_FOUND);
                }
            }
        });
    }
}
