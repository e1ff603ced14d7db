/*
 * Validated description of an attachment to a message: message id, name, content type, resource
 * URL and solution. Both constructors refuse empty values, one from direct arguments and one from
 * a JSON object with the keys named by the FIELD_ constants. Afterwards only content type and
 * resource URL can change, through setters that do no checking.
 */
package com.melvovel.aiq.protocol;

import com.melvovel.aiq.utils.StringUtils;

import org.json.JSONObject;

public class MessageAttachment {
    public static final String FIELD_RESOURCE_URL = "resourceUrl";
    public static final String FIELD_SOLUTION = "solution";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_CONTENT_TYPE = "contentType";

    private String messageId;
    private String name;
    private String contentType;
    private String resourceUrl;
    private String solution;

    public MessageAttachment(String messageId, String name, String contentType, String resourceUrl, String solution) {

        // Checks run in argument order and the first empty one throws, e.g. an empty name together
        // with an empty URL reports only the name.
        if (StringUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("Can't create an attachment with an empty message ID");
        }

        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Can't create an attachment with an empty name");
        }

        if (StringUtils.isEmpty(contentType)) {
            throw new IllegalArgumentException("Can't create an attachment with an empty content type");
        }

        if (StringUtils.isEmpty(resourceUrl)) {
            throw new IllegalArgumentException("Can't create an attachment with an empty path");
        }

        if (StringUtils.isEmpty(solution)) {
            throw new IllegalArgumentException("Can't create an attachment with an empty solution");
        }

        this.messageId = messageId;
        this.name = name;
        this.contentType = contentType;
        this.resourceUrl = resourceUrl;
        this.solution = solution;
    }

    public MessageAttachment(String messageId, JSONObject attachmentData) throws IllegalArgumentException {

        // optString returns an empty string for a missing key, so an absent field fails the same
        // check as an empty one; e.g. an object without resourceUrl throws "Resource not
        // specified".
        if (StringUtils.isEmpty(attachmentData.optString(FIELD_NAME))) {
            throw new IllegalArgumentException("Name not specified");
        }

        if (StringUtils.isEmpty(attachmentData.optString(FIELD_CONTENT_TYPE))) {
            throw new IllegalArgumentException("Content type not specified");
        }

        if (StringUtils.isEmpty(attachmentData.optString(FIELD_RESOURCE_URL))) {
            throw new IllegalArgumentException("Resource not specified");
        }

        if (StringUtils.isEmpty(attachmentData.optString(FIELD_SOLUTION))) {
            throw new IllegalArgumentException("Solution not specified");
        }

        // The message id is stored without the emptiness check the other constructor applies.
        this.messageId = messageId;
        this.name = attachmentData.optString(FIELD_NAME);
        this.contentType = attachmentData.optString(FIELD_CONTENT_TYPE);
        this.resourceUrl = attachmentData.optString(FIELD_RESOURCE_URL);
        this.solution = attachmentData.optString(FIELD_SOLUTION);
    }

    public String getMessageId() {
        return messageId;
    }

    public String getName() {
        return name;
    }

    /**
     * Accepts any value, including empty, unlike the constructors.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getSolution() {
        return solution;
    }
}
