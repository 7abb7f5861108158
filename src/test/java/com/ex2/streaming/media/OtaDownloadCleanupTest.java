/*
 * Checks OtaDownloadCleanup.clean on the verified-apks folder. It deletes the job-ota file and the
 * file inside the job-ota folder and counts 2. It keeps keep.txt and the nested folder, and it
 * removes the job folder and the top folder only once each is empty.
 */
package com.ex2.streaming.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtaDownloadCleanupTest {
    @Test
    public void removesOnlyJobFilesAndTheFolderOnceEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "verified-apks");
        File job = new File(dir, "job-ota-7-1");
        File nested = new File(job, "nested");
        assertTrue(nested.mkdirs());
        File jobFile = new File(dir, "job-ota-8.apk");
        File inJob = new File(job, "1.apk");
        File other = new File(dir, "keep.txt");
        assertTrue(jobFile.createNewFile() && inJob.createNewFile() && other.createNewFile());

        // Two files are deleted, jobFile and inJob. job survives because nested is still inside
        // it.
        assertEquals(2, OtaDownloadCleanup.clean(dir));
        assertFalse(jobFile.exists());
        assertFalse(inJob.exists());
        assertTrue(nested.exists());
        assertTrue(other.exists());
        assertTrue(dir.exists());

        assertTrue(nested.delete() && other.delete());
        // With nothing left to delete the count is 0, yet the now-empty job folder and dir are
        // both removed.
        assertEquals(0, OtaDownloadCleanup.clean(dir));
        assertFalse(job.exists());
        assertFalse(dir.exists());
    }
}
