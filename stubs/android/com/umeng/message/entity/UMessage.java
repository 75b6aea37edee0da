// Stand-in for the push SDK's message (the push service can't be had): custom is the pushed text.
package com.umeng.message.entity;

public class UMessage {
    public final String custom;

    public UMessage(String custom) {
        this.custom = custom;
    }
}
