/*
 * Robolectric tests of the Datarefs singleton: how its references are derived from the settings
 * URL and rebuilt by its setters, how close clears it, and how building it depends on the INTERNET
 * permission.
 */
package com.orange.webcomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.firebase.client.TestRefs;
import com.firebase.client.Webcombase;
import com.orange.webcomsdk.settings.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatarefsTest {

    @Test
    public void builtFromTheSettingsAndRebuiltBySetters() {
        Application app = TestUtils.connect("datarefs");
        Datarefs refs = Datarefs.getInstance();
        // getInstance() without a context returns the instance that TestUtils.connect built;
        // passing the application returns the same one.
        assertSame(refs, Datarefs.getInstance(app));
        String url = SettingsUtils.getWebcombaseUrl(app);
        assertEquals(url, refs.getWebcombaseUrl());
        // Each reference is the base URL plus a fixed child name.
        assertEquals(url + "/roomsList", refs.getRooms().toString());
        assertEquals(url + "/reach", refs.getReach().toString());
        assertEquals(url + "/webrtc", refs.getWebrtc().toString());
        assertEquals(url + "/sipPhoneNumbers", refs.getSipPhoneNumbers().toString());

        // Setting the URL rebuilds the child references on it.
        refs.setWebcombaseUrl(url + "b");
        assertEquals(url + "b/reach", refs.getReach().toString());
        // Setting the datastore also updates the URL and the children derived from it.
        refs.setDatastore(new Webcombase(url + "c"));
        assertEquals(url + "c", refs.getWebcombaseUrl());
        assertEquals(url + "c/roomsList", refs.getRooms().toString());
        // A setter can point one reference at another; only the rooms reference changes.
        refs.setRooms(refs.getReach());
        assertSame(refs.getReach(), refs.getRooms());
        refs.setAuthUrl("http://localhost/auth");
        assertEquals("http://localhost/auth", refs.getAuthUrl());

        // close clears the singleton and the instance's own fields.
        refs.close();
        assertNull(Datarefs.getInstance());
        assertNull(refs.getDatastore());
        assertNull(refs.getWebcombaseUrl());
    }

    @Test
    public void refusedWithoutInternetPermissionElseBuiltOnTheDefault() {
        // Starts with no instance, whichever test ran before.
        if (Datarefs.getInstance() != null) {
            Datarefs.getInstance().close();
        }
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Without the INTERNET grant, building throws SecurityException and leaves no instance
            // behind.
            Datarefs.getInstance(app);
            fail("built without the INTERNET permission");
        } catch (SecurityException expected) {
        }
        assertNull(Datarefs.getInstance());

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // the default server is not reached from here
        Webcombase.getDefaultConfig();
        // The offline config's run loop discards all work, so the references built from it never
        // connect.
        Webcombase.setDefaultConfig(TestRefs.offline());
        Datarefs refs = Datarefs.getInstance(app);
        // Built with nothing else configured, the instance takes its default datastore and auth
        // URLs.
        assertEquals("https://datastore.example/base/sandbox", refs.getWebcombaseUrl());
        assertEquals("https://datastore.example", refs.getAuthUrl());
        // Closed so that a later test starts without an instance.
        refs.close();
    }
}
