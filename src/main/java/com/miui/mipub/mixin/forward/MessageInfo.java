/*
 * Plain holder for a message attachment's type, urls, name, extension and mime type, plus uploaded
 * and failed flags that start false.
 */
package com.miui.mipub.mixin.forward;

public class MessageInfo {

    public String type;
    public String url;
    public String thumbnailUrl;
    public String name;
    public String extension;
    public String mimeType;
    public boolean uploaded = false;
    public boolean failed = false;
}
