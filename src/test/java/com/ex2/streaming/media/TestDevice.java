package com.ex2.streaming.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ex2.streaming.stubs.ActivationServerStandIn;
import com.ex2.streaming.stubs.StartCommand;

import java.util.function.Supplier;

/** The device's stand-ins for a test, as the start sets them up, and waiting for answers. */
final class TestDevice {
    static ActivationServerStandIn prepare() throws Exception {
        return StartCommand.prepareDevice();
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
