package com.ex2.streaming.media;

import com.ex2.streaming.stubs.AndroidKeyStoreStandIn;

import org.robolectric.shadows.ShadowSystemProperties;

/** The device's stand-ins for a test: the keystore provider and the vehicle's four properties. */
final class TestDevice {
    static void prepare() {
        AndroidKeyStoreStandIn.install();
        ShadowSystemProperties.override("persist.device.real.serialno", "SN-BUILD-1");
        ShadowSystemProperties.override("persist.aauto.vehicle.id", "VIN-1");
        ShadowSystemProperties.override("ro.serialno", "SN-HAL-1");
        ShadowSystemProperties.override("ro.boot.serialno", "SN-BOOT-1");
    }

    private TestDevice() {}
}
