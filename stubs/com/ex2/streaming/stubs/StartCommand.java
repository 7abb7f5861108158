/*
 * START COMMAND, the host's part and not a test: runs MainActivity under Robolectric with the
 * stand-ins of stubs/ (the keystore provider, the vehicle's four properties, the activation server
 * on 127.0.0.1), types the recovery code given as -Dcode, taps the buttons given as -Dtaps in that
 * order (activate, redeem, updates, heartbeat, or a catalog entry's label), and prints the screen's
 * text once each answer has come back. Its name is not a test's, so the default test run leaves it
 * out; the README gives the command.
 */
package com.ex2.streaming.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ex2.streaming.media.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    private static final String[][] VEHICLE = {
            {"persist.device.real.serialno", "SN-BUILD-1"},
            {"persist.aauto.vehicle.id", "VIN-1"},
            {"ro.serialno", "SN-HAL-1"},
            {"ro.boot.serialno", "SN-BOOT-1"},
    };
    private static final Map<String, String> BUTTONS = Map.of(
            "activate", "เปิดใช้งานออนไลน์",
            "redeem", "ใช้รหัสกู้สิทธิ์",
            "updates", "ตรวจสอบอัปเดต",
            "heartbeat", "ส่งสัญญาณชีพ");

    /**
     * The device's stand-ins, for the start and the tests: the keystore provider, the vehicle's
     * four properties (each may be given as -D), and the activation server, started before
     * DeviceActivationClient first loads.
     */
    public static ActivationServerStandIn prepareDevice() throws Exception {
        AndroidKeyStoreStandIn.install();
        for (String[] property : VEHICLE) {
            ShadowSystemProperties.override(property[0], System.getProperty(property[0], property[1]));
        }
        return ActivationServerStandIn.start();
    }

    @Test
    public void start() throws Exception {
        prepareDevice();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) find(activity, null);
        ((EditText) find(activity, "")).setText(System.getProperty("code", ""));
        System.out.println(status.getText());
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            find(activity, BUTTONS.getOrDefault(tap.trim(), tap.trim())).performClick();
            // The answer has come when the text has left the working text and stays for a moment
            String working = status.getText().toString();
            String seen = working;
            long stableSince = System.currentTimeMillis();
            long deadline = stableSince + 60_000;
            while (seen.equals(working) || System.currentTimeMillis() - stableSince < 300) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer to " + tap);
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                String now = status.getText().toString();
                if (!now.equals(seen)) {
                    seen = now;
                    stableSince = System.currentTimeMillis();
                }
            }
            System.out.println("\n> " + tap + "\n" + seen);
        }
    }

    /** The status text (label null), the code field (label ""), or the button with that label. */
    private static View find(Activity activity, String label) {
        List<View> views = new ArrayList<>();
        views.add(activity.findViewById(android.R.id.content));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            }
            boolean wanted = label == null ? view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText)
                    : label.isEmpty() ? view instanceof EditText
                    : view instanceof Button && label.contentEquals(((Button) view).getText());
            if (wanted) return view;
        }
        throw new IllegalArgumentException("No such button: " + label + "; known: " + BUTTONS.keySet());
    }
}
