/*
 * Starts MainActivity under Robolectric, presses its buttons by label and waits until the status
 * view shows the expected answer. Because the device is never approved, activation answers pending
 * while the catalog and the heartbeat fail with DEVICE_NOT_APPROVED.
 */
package com.ex2.streaming.media;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ViewGroup root;
    private TextView status;

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view holds the ScrollView, and its only child is the vertical layout whose
        // first child is the status TextView.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root = (ViewGroup) root.getChildAt(0);
        status = (TextView) root.getChildAt(0);
    }

    private String tap(String label, String answer) throws Exception {
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                // Returns the whole status text once it contains the answer; null keeps await
                // running the looper.
                return TestDevice.await(() -> status.getText().toString().contains(answer)
                        ? status.getText().toString() : null);
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void buttonsRunTheJobs() throws Exception {
        assertTrue(status.getText().toString().contains("พร้อมลงทะเบียนออนไลน์"));
        assertTrue(status.getText().toString().contains("แพ็กเกจ: standard"));
        tap("เปิดใช้งานออนไลน์", "ส่งคำขอแล้ว · รอผู้ดูแลอนุมัติ");
        tap("ตรวจสอบอัปเดต", "ดำเนินการ OTA ไม่สำเร็จ: DEVICE_NOT_APPROVED");
        // The leading newline checks that the answer sits on its own line under the status head.
        tap("ส่งสัญญาณชีพ", "\nDEVICE_NOT_APPROVED");
    }
}
