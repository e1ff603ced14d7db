/*
 * Collects the fields of an authentication result into one object that only its nested Builder can
 * fill. The builder creates a single AuthResult up front and writes each value into it through
 * private setters. build() hands back that same object, so whatever was set before or after the
 * call ends up in the result. Every getter is a plain read of its field.
 */
package com.melvovel.aiq.protocol;

import java.util.Map;

/** Represents an authentication result from AIQ. */
public final class AuthResult {
    /**
     * Until the builder sets them, all reference fields stay null and hasError stays false;
     * nothing here checks that any field was supplied.
     */
    private String authToken;
    private String username;
    private String userId;
    private String fullname;
    private String email;
    private String organization;
    /**
     * Profile, roles, groups and permissions are held as plain strings; no parsing or format check
     * happens in this class.
     */
    private String profile;
    private String roles;
    private String groups;
    private String permissions;
    private String deviceUrl;
    private String startDataSyncUrl;
    private String logoutUrl;
    private String directUrl;
    private String coMessageUrl;
    /**
     * errorMessage and hasError are set independently, so giving a message does not turn hasError
     * on, and hasError can be true with a null message.
     */
    private String errorMessage;
    private String protocolVersion;
    /**
     * Kept as the raw string it was given; it is not converted to a number here, so a non-numeric
     * value passes through unchanged.
     */
    private String syncInterval;
    /**
     * Stores the map reference passed to the builder, and getExtras returns that same map, so
     * later changes to it by either side are visible through this result.
     */
    private Map<String, String> extras;
    private boolean hasError;

    /**
     * Private so that instances come only from Builder, which can reach this constructor and the
     * private setters because it is a nested class.
     */
    private AuthResult() {
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getSyncInterval() {
        return syncInterval;
    }

    public String getUsername() {
        return username;
    }

    public String getFullname() {
        return fullname;
    }

    public String getEmail() {
        return email;
    }

    public String getOrganization() {
        return organization;
    }

    public String getProfile() {
        return profile;
    }

    public String getRoles() {
        return roles;
    }

    public String getGroups() {
        return groups;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public String getStartDataSyncUrl() {
        return startDataSyncUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getCoMessageUrl() {
        return coMessageUrl;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public boolean hasError() {
        return hasError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Private setters are reachable only from Builder; code outside this class can change a result
     * only by calling the builder that produced it.
     */
    private void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    private void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    private void setSyncInterval(String syncInterval) {
        this.syncInterval = syncInterval;
    }

    private void setUsername(String username) {
        this.username = username;
    }

    private void setFullname(String fullname) {
        this.fullname = fullname;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    private void setOrganization(String organization) {
        this.organization = organization;
    }

    private void setProfile(String profile) {
        this.profile = profile;
    }

    private void setRoles(String roles) {
        this.roles = roles;
    }

    private void setGroups(String groups) {
        this.groups = groups;
    }

    private void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    private void setDeviceUrl(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }

    private void setStartDataSyncUrl(String startDataSyncUrl) {
        this.startDataSyncUrl = startDataSyncUrl;
    }

    private void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    private void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
    }

    private void setCoMessageUrl(String coMessageUrl) {
        this.coMessageUrl = coMessageUrl;
    }

    private void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    private void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Build class for {@link AuthResult}.
     * */
    public static class Builder {

        /**
         * One result object per Builder, created when the builder is constructed; each setter
         * writes into it directly and returns the builder for chaining.
         */
        private AuthResult authResult = new AuthResult();

        public Builder setAuthToken(String authToken) {
            authResult.setAuthToken(authToken);
            return this;
        }

        public Builder setProtocolVersion(String protocolVersion) {
            authResult.setProtocolVersion(protocolVersion);
            return this;
        }

        public Builder setSyncInterval(String syncInterval) {
            authResult.setSyncInterval(syncInterval);
            return this;
        }

        public Builder setUsername(String username) {
            authResult.setUsername(username);
            return this;
        }

        public Builder setFullname(String fullname) {
            authResult.setFullname(fullname);
            return this;
        }

        public Builder setEmail(String email) {
            authResult.setEmail(email);
            return this;
        }

        public Builder setOrganization(String organization) {
            authResult.setOrganization(organization);
            return this;
        }

        public Builder setProfile(String profile) {
            authResult.setProfile(profile);
            return this;
        }

        public Builder setRoles(String roles) {
            authResult.setRoles(roles);
            return this;
        }

        public Builder setGroups(String groups) {
            authResult.setGroups(groups);
            return this;
        }

        public Builder setPermissions(String permissions) {
            authResult.setPermissions(permissions);
            return this;
        }

        public Builder setUserId(String userId) {
            authResult.setUserId(userId);
            return this;
        }

        public Builder setDeviceUrl(String deviceUrl) {
            authResult.setDeviceUrl(deviceUrl);
            return this;
        }

        public Builder setStartDataSyncUrl(String startDataSyncUrl) {
            authResult.setStartDataSyncUrl(startDataSyncUrl);
            return this;
        }

        public Builder setLogoutUrl(String logoutUrl) {
            authResult.setLogoutUrl(logoutUrl);
            return this;
        }

        public Builder setDirectUrl(String directUrl) {
            authResult.setDirectUrl(directUrl);
            return this;
        }

        public Builder setCoMessageUrl(String coMessageUrl) {
            authResult.setCoMessageUrl(coMessageUrl);
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            authResult.setExtras(extras);
            return this;
        }

        public Builder setHasError(boolean hasError) {
            authResult.setHasError(hasError);
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            authResult.setErrorMessage(errorMessage);
            return this;
        }

        /**
         * Returns the same object on every call, not a copy. For example, calling setEmail after
         * build changes the email of the result already returned, so a separate Builder is needed
         * for each independent result.
         */
        public AuthResult build() {
            return authResult;
        }

    }
}
