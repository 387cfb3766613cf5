// Stand-in for the Hyphenate chat SDK's message: its time.
package com.hyphenate.chat;

public class EMMessage {

    private final long msgTime = System.currentTimeMillis();

    public long getMsgTime() {
        return msgTime;
    }
}
