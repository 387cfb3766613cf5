// Stand-in for the Hyphenate chat SDK's client: keeps the signed-in id; there are no groups or conversations.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;

public class EMClient {

    private static EMClient instance = new EMClient();
    public String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    public void login(String id, String password, EMCallBack callback) {
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            callback.onError(1, "empty id or password");
            return;
        }
        // Done at once here; Hyphenate logs in over the network, answering later.
        currentUser = id;
        callback.onSuccess();
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = null;
        callback.onSuccess();
    }

    public GroupManager groupManager() {
        return new GroupManager();
    }

    public ChatManager chatManager() {
        return new ChatManager();
    }

    public static class GroupManager {

        public void loadAllGroups() {
        }
    }

    public static class ChatManager {

        public void loadAllConversations() {
        }

        public Map<String, EMConversation> getAllConversations() {
            // Always empty here; Hyphenate returns the stored conversations.
            return new HashMap<>();
        }
    }
}
