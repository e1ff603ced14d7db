/*
 * Stand-in for Answers (Fabric kit com.crashlytics.sdk.android:answers), written from this app's
 * calls, not the real library.
 */
package com.crashlytics.android.answers;

/**
 * A piece of content the user opened: its name, type and id.
 */
public final class ContentViewEvent {

    private String contentName;
    private String contentType;
    private String contentId;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    @Override
    public String toString() {
        return "ContentViewEvent{contentName=" + contentName + ", contentType=" + contentType + ", contentId=" + contentId + "}";
    }
}
