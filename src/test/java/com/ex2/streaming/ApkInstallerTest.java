/*
 * Checks ApkInstaller under Robolectric. allowInstall follows the package manager's flag.
 * installFiles creates one session for the package, streams the file's bytes into it and commits
 * it. tryVerifiedOtaInstall does the same, but only when INSTALL_PACKAGES is granted. A session
 * shadow records every written byte and the commit in static fields, and setUp resets them before
 * each test so no result carries over.
 */
package com.ex2.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkInstallerTest.RecordingSession.class)
public class ApkInstallerTest {
    /** Robolectric's session drops the written bytes; this one keeps them and the commit. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        static ByteArrayOutputStream written;
        static boolean committed;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Wraps the stream Robolectric returns, so the session still gets each byte while a
            // copy goes to written. FilterOutputStream sends its array writes through write(int),
            // so the 64 KiB buffer writes from installFiles arrive here byte by byte.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override public void write(int b) throws IOException {
                    super.write(b);
                    written.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Runs the shadow's own commit first so the session keeps Robolectric's commit
            // behaviour. committed is set only if that call returns.
            super.commit(statusReceiver);
            committed = true;
        }
    }

    private Application app;
    private File apk;
    /**
     * Twenty known bytes that the tests compare with what the session recorded, so a short or
     * reordered copy fails.
     */
    private final byte[] bytes = "APK-BYTES-0123456789".getBytes();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingSession.written = new ByteArrayOutputStream();
        RecordingSession.committed = false;
        // A fresh file in the cache dir for each test; installFiles uses its name as the session
        // entry name.
        apk = new File(app.getCacheDir(), "1.apk");
        Files.write(apk.toPath(), bytes);
    }

    /**
     * Lists every session the package installer holds, so the tests can count the ones
     * installFiles created.
     */
    private List<PackageInstaller.SessionInfo> sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    @Test
    public void allowInstallFollowsThePackageManager() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(ApkInstaller.allowInstall(app));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ApkInstaller.allowInstall(app));
    }

    @Test
    public void installFilesCommitsOneSessionWithTheFileBytes() throws Exception {
        ApkInstaller.installFiles(app, "com.example.app", 2, Collections.singletonList(apk));
        // One file gives exactly one session, named for the package, whose recorded bytes equal
        // the file.
        assertEquals(1, sessions().size());
        assertEquals("com.example.app", sessions().get(0).getAppPackageName());
        assertArrayEquals(bytes, RecordingSession.written.toByteArray());
        assertTrue(RecordingSession.committed);
    }

    @Test
    public void vehicleInstallerNeedsInstallPackages() throws Exception {
        List<String> messages = new ArrayList<>();
        // With the permission denied, tryVerifiedOtaInstall must return false before it creates a
        // session or reports any step, so both the session list and the messages stay empty.
        shadowOf(app).denyPermissions(Manifest.permission.INSTALL_PACKAGES);
        assertFalse(ApkInstaller.tryVerifiedOtaInstall(
                app, "com.example.app", 2, Collections.singletonList(apk), messages::add));
        assertTrue(sessions().isEmpty());
        assertTrue(messages.isEmpty());

        // Once granted, the same call opens and commits one session and reports its steps.
        // committed and written are still fresh here because the denied call never reached
        // installFiles.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        assertTrue(ApkInstaller.tryVerifiedOtaInstall(
                app, "com.example.app", 2, Collections.singletonList(apk), messages::add));
        assertEquals(1, sessions().size());
        assertTrue(RecordingSession.committed);
        assertArrayEquals(bytes, RecordingSession.written.toByteArray());
        assertFalse(messages.isEmpty());
    }
}
