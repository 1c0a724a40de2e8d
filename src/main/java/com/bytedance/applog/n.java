package com.bytedance.applog;

/**
 * The init config: the app id, the channel and the name of the store.
 */
public class n {
    private final String aid;
    private final String channel;
    private String storeName;

    public n(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public String getAid() {
        return aid;
    }

    public String getChannel() {
        return channel;
    }

    public String H() {
        return storeName;
    }

    public void q1(String storeName) {
        this.storeName = storeName;
    }
}
