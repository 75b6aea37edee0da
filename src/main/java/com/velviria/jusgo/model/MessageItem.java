/*
 * Pairs a type string with a content string; both are set only by the constructor, as no setters
 * exist.
 */
package com.velviria.jusgo.model;

public class MessageItem {

    private String type;
    private String content;

    public MessageItem(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
