package com.valtatec.sdk;

/**
 * What verifyCapabilities reports about the device.
 */
public enum VerifiedCapability {
    CAP_OK,
    CAP_SDK_TOO_OLD,
    /**
     * ManagerTest shows LE being unavailable reported ahead of disabled Bluetooth when both apply.
     */
    CAP_BLUETOOTH_DISABLED,
    CAP_BLUETOOTH_LE_NOT_AVAILABLE
}
