/*
 * Checks, under Robolectric's application context, that the settings helpers start empty or at
 * their defaults, store the three URLs, the camera facing and the mute flag, and read each back.
 * It also checks that bad input is refused: an unknown facing gives false, while an empty URL or a
 * null context throws IllegalArgumentException and leaves what was stored unchanged.
 */
package com.orange.webcomsdk.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsUtilsTest {

    @Test
    public void storesTheSettingsAndRefusesBadInput() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any write the base URL reads as null.
        assertNull(SettingsUtils.getWebcombaseUrl(context));
        assertTrue(SettingsUtils.setWebcombaseUrl(context, "http://localhost/base/ns"));
        assertEquals("http://localhost/base/ns", SettingsUtils.getWebcombaseUrl(context));
        assertTrue(SettingsUtils.setAuthUrl(context, "http://localhost/auth"));
        assertEquals("http://localhost/auth", SettingsUtils.getAuthUrl(context));
        assertTrue(SettingsUtils.setUploadURL(context, "http://localhost/upload"));
        assertEquals("http://localhost/upload", SettingsUtils.getUploadURL(context));

        // Front is the facing given before any write.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, SettingsUtils.getCameraFacing(context));
        assertTrue(SettingsUtils.setCameraFacing(context, Camera.CameraInfo.CAMERA_FACING_BACK));
        // 7 is neither facing constant, so the write reports false and the back facing stored just
        // before remains.
        assertFalse(SettingsUtils.setCameraFacing(context, 7));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, SettingsUtils.getCameraFacing(context));

        assertFalse(SettingsUtils.isMute(context));
        assertTrue(SettingsUtils.setMute(context, true));
        assertTrue(SettingsUtils.isMute(context));

        try {
            SettingsUtils.setWebcombaseUrl(context, "");
            fail("an empty URL was stored");
        } catch (IllegalArgumentException expected) {
        }
        try {
            SettingsUtils.getAuthUrl(null);
            fail("a null context was read");
        } catch (IllegalArgumentException expected) {
        }
        // The refused empty write left the earlier base URL in place.
        assertEquals("http://localhost/base/ns", SettingsUtils.getWebcombaseUrl(context));
    }
}
