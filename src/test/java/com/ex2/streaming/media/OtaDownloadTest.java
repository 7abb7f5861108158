/*
 * Runs OtaClient.downloadAndInstall with an entry for this app's own package and records the
 * progress messages. Robolectric reports this app as version 1, so version 1 is refused before any
 * download folder is made. Version 2 goes on to the licence check, fails there with
 * DEVICE_NOT_APPROVED, and leaves the download folder empty or gone.
 */
package com.ex2.streaming.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtaDownloadTest {
    private Context context;
    private final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestDevice.prepare();
    }

    private OtaClient.Result download(long versionCode) throws Exception {
        OtaClient.Entry entry = new OtaClient.Entry("self", "self", "EX2", "com.ex2.streaming",
                versionCode, "9.0", 1024, "00".repeat(32), "", "", "", "", "");
        AtomicReference<OtaClient.Result> result = new AtomicReference<>();
        OtaClient.downloadAndInstall(context, entry,
                (message, done, total, indeterminate) -> progress.add(message), result::set);
        return TestDevice.await(result::get);
    }

    @Test
    public void installedVersionComesFromThePackageManager() {
        // installedVersion answers 1 for this test app and 0 for a package that is not installed.
        assertEquals(1L, OtaClient.installedVersion(context, context.getPackageName()));
        assertEquals(0L, OtaClient.installedVersion(context, "com.example.absent"));
    }

    @Test
    public void notNewerVersionIsRefusedBeforeAnyTraffic() throws Exception {
        // Version code 1 equals the installed one, so it is not newer and is refused with the
        // already-latest message.
        OtaClient.Result result = download(1);
        assertFalse(result.ok);
        assertEquals("แอปที่ติดตั้งเป็นเวอร์ชันล่าสุดแล้ว", result.message);
        assertFalse(new File(context.getCacheDir(), "verified-apks").exists());
    }

    @Test
    public void newerVersionStopsAtTheLicenceAndLeavesNoJob() throws Exception {
        File downloads = new File(context.getCacheDir(), "verified-apks");
        OtaClient.Result result = download(2);
        assertFalse(result.ok);
        assertEquals("ดำเนินการ OTA ไม่สำเร็จ: DEVICE_NOT_APPROVED", result.message);
        // The last progress message is the download licence step, so nothing after it was
        // reported.
        assertEquals("กำลังตรวจสิทธิ์ดาวน์โหลด", progress.get(progress.size() - 1));
        String[] left = downloads.list();
        // list returns null when the folder is gone, which counts the same as an empty folder.
        assertEquals(0, left == null ? 0 : left.length);
    }
}
