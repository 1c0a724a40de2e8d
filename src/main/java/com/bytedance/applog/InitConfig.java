package com.bytedance.applog;

/**
 * The init config: the app id, the channel and the name of the store.
 */
public class InitConfig {
    private final String aid;
    private final String channel;
    private String storeName;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public String getAid() {
        return aid;
    }

    public String getChannel() {
        return channel;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
