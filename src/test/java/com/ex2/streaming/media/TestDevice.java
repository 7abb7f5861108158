package com.ex2.streaming.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ex2.streaming.stubs.ActivationServerStandIn;
import com.ex2.streaming.stubs.AndroidKeyStoreStandIn;

import java.util.function.Supplier;

import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The device's stand-ins for a test: the keystore provider, the vehicle's four properties, and
 * the activation server that DeviceActivationClient is pointed at before it first loads.
 */
final class TestDevice {
    static ActivationServerStandIn prepare() throws Exception {
        AndroidKeyStoreStandIn.install();
        ShadowSystemProperties.override("persist.device.real.serialno", "SN-BUILD-1");
        ShadowSystemProperties.override("persist.aauto.vehicle.id", "VIN-1");
        ShadowSystemProperties.override("ro.serialno", "SN-HAL-1");
        ShadowSystemProperties.override("ro.boot.serialno", "SN-BOOT-1");
        return ActivationServerStandIn.start();
    }

    /** Runs the main looper until a background job's answer is there (not null). */
    static <T> T await(Supplier<T> answer) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        T value;
        while ((value = answer.get()) == null) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return value;
    }

    private TestDevice() {}
}
