package com.miui.mipub.model;

/**
 * The text part of an attachment.
 */
public class TextItem {

    private final String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
