/*
 * Immutable holder of the four links that DeviceRootClient reads from the device root document:
 * start data sync, logout, direct and co-message.
 */
package com.melvovel.aiq.protocol;

public final class DeviceRoot {

  private final String startDataSyncUrl;
  private final String logoutUrl;
  private final String directUrl;
  private final String coMessageUrl;

  public DeviceRoot(String startDataSyncUrl, String logoutUrl, String directUrl, String coMessageUrl) {
    this.startDataSyncUrl = startDataSyncUrl;
    this.logoutUrl = logoutUrl;
    this.directUrl = directUrl;
    this.coMessageUrl = coMessageUrl;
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
}
