/*
 * Holds the metadata of one server message. It is built either by parsing a server JSON object or
 * from values already known. Fields that come from the server are read-only, apart from the expiry
 * time. The read, relevant and notification-sent flags are mutable local state. Times are kept in
 * seconds and turned back into milliseconds only when a Date is asked for, and identity rests on
 * the id alone.
 */
package com.melvovel.aiq.protocol;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageMetaData {

    public static final String FIELD_REVISION = "revision";

    public static final String FIELD_IS_URGENT = "urgent";

    public static final String FIELD_IS_READ = "read";

    public static final String FIELD_IS_RELEVANT = "relevant";

    public static final String FIELD_CREATION_TIME = "created";

    public static final String FIELD_ACTIVE_FROM = "activeFrom";

    public static final String FIELD_TTL = "timeToLive";

    public static final String FIELD_TYPE = "type";

    protected final String id;

    protected final long revision;

    protected final String type;

    protected final long creationTime;

    protected final long activeFrom;

    protected long expiryTime;

    protected final boolean isUrgent;

    protected boolean isRead;

    protected boolean isRelevant;

    protected boolean notificationHasBeenSent;

    protected final String launchable;

    protected final String solution;

    /**
     * Throws JSONException when _id, revision, type, created, activeFrom, timeToLive or _solution
     * is missing; urgent and _launchable are optional.
     */
    public ServerMessageMetaData(JSONObject jsonObj) throws JSONException {
        this.id = jsonObj.getString("_id");
        this.revision = jsonObj.getLong("revision");
        this.type = jsonObj.getString("type");

        // server times are in milliseconds, stored in seconds
        creationTime = jsonObj.getLong("created") / 1000;
        // Integer division truncates, so 1999 ms becomes 1 s.
        activeFrom = jsonObj.getLong("activeFrom") / 1000;

        // timeToLive is added without scaling, so it counts as seconds: activeFrom 5000 ms and
        // timeToLive 60 give expiryTime 5 + 60 = 65.
        expiryTime = activeFrom + jsonObj.getLong("timeToLive");
        isUrgent = jsonObj.optBoolean("urgent");
        launchable = jsonObj.optString("_launchable");
        solution = jsonObj.getString("_solution");

        // These flags are never read from the JSON, so every parsed message starts unread, not
        // relevant and not notified.
        isRead = false;
        isRelevant = false;
        notificationHasBeenSent = false;
    }

    /**
     * Expects times already in seconds, the unit the JSON constructor stores, and takes the local
     * flags from the arguments rather than defaulting them.
     */
    public ServerMessageMetaData(String id, long revision,
                                 String type, long creationTime,
                                 long activeFrom, long expiryTime,
                                 boolean isRead, boolean isUrgent, boolean isRelevant,
                                 boolean notificationHasBeenSent, String launchable,
                                 String solution) {
        this.id = id;
        this.revision = revision;
        this.type = type;
        this.creationTime = creationTime;
        this.activeFrom = activeFrom;
        this.expiryTime = expiryTime;
        this.isUrgent = isUrgent;
        this.isRead = isRead;
        this.isRelevant = isRelevant;
        this.notificationHasBeenSent = notificationHasBeenSent;
        this.launchable = launchable;
        this.solution = solution;
    }

    public String getId() {
        return id;
    }

    public long getRevision() {
        return revision;
    }

    public String getType() {
        return type;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getActiveFrom() {
        return activeFrom;
    }

    public Date getActiveFromAsDate() {
        // Converts seconds back to milliseconds for Date; anything below a second was already
        // dropped when parsing.
        return new Date(activeFrom * 1000);
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public Date getExpiryTimeAsDate() {
        return new Date(expiryTime * 1000);
    }

    /**
     * expiryTime is the only server-derived field that can change after construction.
     */
    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public boolean isUrgent() {
        return isUrgent;
    }

    public boolean isRead() {
        return isRead;
    }

    public String getSolution() {
        return solution;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isRelevant() {
        return isRelevant;
    }

    public void setRelevant(boolean isRelevant) {
        this.isRelevant = isRelevant;
    }

    public boolean notificationHasBeenSent() {
        return notificationHasBeenSent;
    }

    public void setNotificationHasBeenSent(boolean notificationHasBeenSent) {
        this.notificationHasBeenSent = notificationHasBeenSent;
    }

    /**
     * Compares only ids, so two objects with the same id but different revisions are equal, and a
     * null id equals another null id. The getClass check means a subclass instance never equals a
     * base-class one.
     */
    @Override
    public final boolean equals(Object object) {
        boolean isTheSame = true;
        if (this != object) {
            if (object == null || getClass() != object.getClass()) {
                isTheSame = false;
            } else {
                ServerMessageMetaData that = (ServerMessageMetaData) object;
                if (id != null ? !id.equals(that.id) : that.id != null) {
                    isTheSame = false;
                }
            }
        }
        
        return isTheSame;
    }

    @Override
    public final int hashCode() {
        // Hashes the id alone, with 0 for a null id, to match equals. Changing the mutable flags
        // or the expiry therefore leaves the hash unchanged inside hash-based collections.
        return id != null ? id.hashCode() : 0;
    }

    public String getLaunchable() {
        return launchable;
    }
}
