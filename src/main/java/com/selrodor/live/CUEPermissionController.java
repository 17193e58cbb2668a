package com.selrodor.live;

/**
 * Asks the system for permissions on the SDK's behalf.
 */
public interface CUEPermissionController {
    void requestPermissions(String[] permissions);
}
