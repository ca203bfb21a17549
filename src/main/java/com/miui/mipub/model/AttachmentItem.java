/*
 * Pairs an optional text with an optional media part. The media kind comes only from the tag, so
 * each typed getter returns the media when the tag is "img", "audio" or "video" and null
 * otherwise. Several getters are aliases of one another.
 */
package com.miui.mipub.model;

/**
 * One attachment: an optional text and an optional media part.
 */
public class AttachmentItem {

    private final TextItem text;
    private final MediaModel media;

    public AttachmentItem(TextItem text, MediaModel media) {
        this.text = text;
        this.media = media;
    }

    public boolean hasText() {
        return text != null;
    }

    public TextItem getTextItem() {
        return text;
    }

    public TextItem getText() {
        return text;
    }

    public boolean isMedia() {
        return media != null;
    }

    public MediaModel getMediaModel() {
        return media;
    }

    /**
     * A media part with any other tag, or a null tag, counts as none of image, audio or video.
     */
    public boolean hasImage() {
        return media != null && "img".equals(media.getTag());
    }

    public boolean hasAudio() {
        return media != null && "audio".equals(media.getTag());
    }

    public boolean hasVideo() {
        return media != null && "video".equals(media.getTag());
    }

    public MediaModel getImage() {
        return hasImage() ? media : null;
    }

    public MediaModel getImageItem() {
        return getImage();
    }

    public MediaModel getAudio() {
        return hasAudio() ? media : null;
    }

    public MediaModel getVideo() {
        return hasVideo() ? media : null;
    }

    /**
     * Reports only whether the tag says image; nothing is loaded or checked.
     */
    public boolean isImageReady() {
        return hasImage();
    }

    /** The picture of the attachment. */
    public MediaModel getBitmapHolder() {
        return getImage();
    }
}
