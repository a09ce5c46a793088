/*
 * Stand-in for the licence server client's listener (see PmqRemoteApiHelper).
 */
package com.pmqsoftware.remoteapi;

public interface PmqRemoteApiListener {
    void onLicenseValidationSuccess();
}
