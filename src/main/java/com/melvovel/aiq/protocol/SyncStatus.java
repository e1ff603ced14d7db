/*
 * Enumerates the synchronization states of a document, each carrying a display message. It offers
 * lookups from a stored ordinal and from an HTTP-style error code, plus fixed arrays that group
 * states for callers to test against. fromErrorCode produces the rejected states that carry a
 * reason, and UNDEFINED is the fallback of the ordinal lookup.
 */
package com.melvovel.aiq.protocol;

public enum SyncStatus {
    SYNCED("synchronized"),
    DELETED,
    CREATED,
    UPDATED,
    REJECTED,
    UNDEFINED,
    REJECTED_WITH_PERMISSION_DENIED("PERMISSION_DENIED"),
    REJECTED_WITH_DOCUMENT_NOT_FOUND("DOCUMENT_NOT_FOUND"),
    REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND("DOCUMENT_TYPE_NOT_FOUND"),
    REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE("RESTRICTED_DOCUMENT_TYPE"),
    REJECTED_WITH_CREATE_CONFLICT("CREATE_CONFLICT"),
    REJECTED_WITH_UPDATE_CONFLICT("UPDATE_CONFLICT"),
    REJECTED_WITH_LARGE_ATTACHMENT("LARGE_ATTACHMENT"),
    REJECTED_WITH_UNKNOWN("UNKNOWN_REASON");

    public static final SyncStatus[] NOT_DELETED = {SYNCED, CREATED, UPDATED};

    /**
     * Holds every constant except DELETED and UNDEFINED, the rejected ones included.
     */
    public static final SyncStatus[] NOT_DELETED_NOR_REJECTED = {SYNCED, CREATED, UPDATED,
            REJECTED,
            REJECTED_WITH_PERMISSION_DENIED, REJECTED_WITH_DOCUMENT_NOT_FOUND,
            REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE, REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND,
            REJECTED_WITH_CREATE_CONFLICT, REJECTED_WITH_UPDATE_CONFLICT,
            REJECTED_WITH_LARGE_ATTACHMENT, REJECTED_WITH_UNKNOWN};

    public static final SyncStatus[] PENDING = {DELETED, CREATED, UPDATED};
    
    public static final SyncStatus[] REJECTED_WITH_REASON = {REJECTED_WITH_PERMISSION_DENIED,
        REJECTED_WITH_DOCUMENT_NOT_FOUND, REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE,
        REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND, REJECTED_WITH_CREATE_CONFLICT,
        REJECTED_WITH_UPDATE_CONFLICT, REJECTED_WITH_LARGE_ATTACHMENT,
        REJECTED_WITH_UNKNOWN};
    
    /**
     * Lists all 14 constants, but RESTRICTED_DOCUMENT_TYPE comes before DOCUMENT_TYPE_NOT_FOUND
     * here, so an index into this array is not the ordinal.
     */
    public static final SyncStatus[] ALL = {SYNCED, DELETED, CREATED, UPDATED, REJECTED,
        UNDEFINED, REJECTED_WITH_PERMISSION_DENIED,
        REJECTED_WITH_DOCUMENT_NOT_FOUND, REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE,
        REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND, REJECTED_WITH_CREATE_CONFLICT,
        REJECTED_WITH_UPDATE_CONFLICT, REJECTED_WITH_LARGE_ATTACHMENT,
        REJECTED_WITH_UNKNOWN};

    private final String message;

    /**
     * The default message is the lowercased name, so DELETED gives "deleted". Constants with an
     * argument, such as SYNCED with "synchronized", use that argument instead.
     */
    private SyncStatus() {
        this.message = this.name().toLowerCase();
    }

    private SyncStatus(String message) {
        this.message = message;
    }

    /**
     * Maps an ordinal back to its constant, so inserting or reordering constants changes what a
     * stored int means. Anything outside 0..13, such as -1, yields UNDEFINED, and so does 5, which
     * is UNDEFINED's own ordinal.
     */
    public static SyncStatus valueOf(int syncStatus) {
        for (SyncStatus status : SyncStatus.values()) {
            if (status.ordinal() == syncStatus) {
                return status;
            }
        }

        return UNDEFINED;
    }

    /**
     * Every result is a rejected state. Code 404 gives DOCUMENT_TYPE_NOT_FOUND when isForDocument
     * is true and DOCUMENT_NOT_FOUND when it is false. Any unlisted code, such as 500, gives
     * REJECTED_WITH_UNKNOWN.
     */
    public static SyncStatus fromErrorCode(int errorCode, boolean isForDocument) {
        SyncStatus status;
        switch (errorCode) {
            case 403:
                status = REJECTED_WITH_PERMISSION_DENIED;
                break;
            case 404:
                status = isForDocument ? REJECTED_WITH_DOCUMENT_TYPE_NOT_FOUND
                         : REJECTED_WITH_DOCUMENT_NOT_FOUND;
                break;
            case 405:
                status = REJECTED_WITH_RESTRICTED_DOCUMENT_TYPE;
                break;
            case 409:
                status = REJECTED_WITH_CREATE_CONFLICT;
                break;
            case 412:
                status = REJECTED_WITH_UPDATE_CONFLICT;
                break;
            case 413:
                status = REJECTED_WITH_LARGE_ATTACHMENT;
                break;
            default:
                status = REJECTED_WITH_UNKNOWN;
                break;
        }

        return status;
    }

    /**
     * Returns the message, not the name, so Enum.valueOf on this text fails for every constant;
     * SYNCED, for example, prints "synchronized".
     */
    @Override
    public String toString() {
        return message;
    }

    /**
     * Only CREATED, DELETED and UPDATED get their own verb; SYNCED, UNDEFINED and every rejected
     * state read as "synchronizing".
     */
    public String inPresentTense() {
        switch (this) {
            case CREATED:
                return "creating";
            case DELETED:
                return "deleting";
            case UPDATED:
                return "updating";
            default:
                return "synchronizing";
        }
    }

}
