/*
 * Robolectric tests of helpers that need no server: escaping of child path names and its inverse,
 * the app instance id, the bitmap memory cache and data URI conversion, and the wire names of the
 * Constants enums. Each test checks values returned directly by the calls.
 */
package com.orange.webcomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void childNamesEscapeAndComeBack() {
        // The name holds every character the escape must remove, plus space, plus sign and
        // non-ASCII characters, so the round trip also proves those survive unchanged.
        String name = "a.b#c$d[e]f/g h+é|£€π∞";
        String escaped = Utils.escapeChildPath(name);
        for (String forbidden : new String[] {".", "#", "$", "[", "]", "/"}) {
            assertFalse(escaped + " holds " + forbidden, escaped.contains(forbidden));
        }
        assertEquals(name, Utils.unEscapeChildPath(escaped));
        // Surrounding spaces are trimmed before escaping, so "  x " becomes "x" and unescaping
        // can't give the spaces back.
        assertEquals("x", Utils.escapeChildPath("  x "));

        String id = Utils.appInstanceId();
        // Parsing and printing through UUID only returns the same text when the id is in canonical
        // form.
        assertEquals(id, UUID.fromString(id).toString());
        // assertSame shows that a second call returns the very same String instance, not just an
        // equal one.
        assertSame(id, Utils.appInstanceId());
    }

    @Test
    public void bitmapsAreCachedAndTravelAsDataUris() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapUtils cache = BitmapUtils.getInstance();
        assertSame(cache, BitmapUtils.getInstance());
        cache.addBitmapToMemoryCache("red", bitmap);
        assertSame(bitmap, cache.getBitmapFromMemoryCache("red"));
        cache.removeBitmapToMemoryCache("red");
        assertNull(cache.getBitmapFromMemoryCache("red"));
        // An empty key is not kept: a get right after the add returns null.
        cache.addBitmapToMemoryCache("", bitmap);
        assertNull(cache.getBitmapFromMemoryCache(""));

        String uri = BitmapUtils.bitmapToString(bitmap);
        assertTrue(uri.startsWith("data:image/png;base64,"));
        Bitmap back = BitmapUtils.stringToBitmap(uri);
        assertNotNull(back);
        assertEquals(4, back.getWidth());
        assertEquals(3, back.getHeight());
        // A null input yields null rather than an exception.
        assertNull(BitmapUtils.stringToBitmap(null));
    }

    @Test
    public void enumsUseTheirWireNames() {
        // toString gives the wire name, in lower case with a hyphen, not the constant's name.
        assertEquals("audio-video", Constants.ActionType.AUDIO_VIDEO.toString());
        // fromString trims the input and ignores case, but matches wire names only, so the
        // constant name "AUDIO_VIDEO" below gives null.
        assertEquals(Constants.ActionType.SCREEN_SHARING, Constants.ActionType.fromString(" Screen-Sharing "));
        assertNull(Constants.ActionType.fromString("AUDIO_VIDEO"));
        assertTrue(Constants.ActionType.CHAT.equalsName("chat"));
        // equalsName compares exactly, unlike fromString, so "Chat" doesn't match.
        assertFalse(Constants.ActionType.CHAT.equalsName("Chat"));
        assertEquals(Constants.StatusInvitation.CANCELED, Constants.StatusInvitation.fromString("canceled"));
        assertNull(Constants.StatusInvitation.fromString(null));
        assertEquals(Constants.StatusDevice.SLEEPING, Constants.StatusDevice.fromString("sleeping "));
        assertNull(Constants.StatusDevice.fromString("away"));
        // StatusRoom's wire names are upper case, yet fromString("open") still finds OPEN because
        // case is ignored.
        assertEquals("CLOSE", Constants.StatusRoom.CLOSE.toString());
        assertEquals(Constants.StatusRoom.OPEN, Constants.StatusRoom.fromString("open"));
    }
}
