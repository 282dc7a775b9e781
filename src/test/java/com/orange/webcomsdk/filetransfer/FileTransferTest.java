/*
 * One scenario runs a file through upload, metadata, download and delete against the server, then
 * checks the failure paths. Results go into two lists, ok and failed, and the assertions depend on
 * their order: index 1 holds the info, index 2 the download result, and index 3 the delete result.
 * The size checks made straight after each call only pass if that call has run its callback before
 * returning.
 */
package com.orange.webcomsdk.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.orange.webcomsdk.Datarefs;
import com.orange.webcomsdk.TestUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    @Test
    public void uploadDescribeDownloadDelete() throws Exception {
        Application app = TestUtils.connect("files");
        File file = new File(app.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hello file".getBytes(StandardCharsets.UTF_8));
        File downloads = new File(app.getCacheDir(), "downloads");
        // mkdirs returns false if the directory already exists, so this also proves the cache
        // folder starts out clean.
        assertTrue(downloads.mkdirs());
        FileTransfer transfer = new FileTransfer(app, Datarefs.getInstance().getDatastore(), null);
        List<JSONObject> ok = new ArrayList<>();
        List<JSONObject> failed = new ArrayList<>();

        transfer.uploadFile("note.txt", file, ok::add, failed::add);
        assertEquals(1, ok.size());
        transfer.getFileInfo("note.txt", ok::add, failed::add);
        assertEquals("text/plain", ok.get(1).getString("contentType"));
        // The length comes back as a string, and "hello file" is 10 bytes.
        assertEquals("10", ok.get(1).getString("contentLength"));
        transfer.downloadFile(downloads.getPath() + "/", "note.txt", ok::add, failed::add);
        File copy = new File(ok.get(2).getString("filePath"));
        assertEquals("hello file", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        transfer.deleteFile("note.txt", ok::add, failed::add);
        assertEquals(4, ok.size());
        // A successful delete reports null, not an object.
        assertNull(ok.get(3));
        assertTrue(failed.isEmpty());

        // Downloading the deleted file fails: ok stays at 4 and failed gets a "Not Found" transfer
        // error.
        transfer.downloadFile(downloads.getPath() + "/", "note.txt", ok::add, failed::add);
        assertEquals(4, ok.size());
        assertEquals(1, failed.size());
        assertEquals("TRANSFER_ERROR", failed.get(0).getString("status"));
        assertEquals("Not Found", failed.get(0).getString("error"));

        // a file that can't be read, or stored, is reported too
        transfer.uploadFile("gone.txt", new File(app.getCacheDir(), "gone.txt"), ok::add, failed::add);
        transfer.uploadFile("note.txt", file, ok::add, failed::add);
        transfer.downloadFile(downloads.getPath() + "/none/", "note.txt", ok::add, failed::add);
        // Of the three calls above, only the re-upload of note.txt succeeds (ok goes from 4 to 5).
        // The missing file and the download into the absent "none" folder each fail (failed goes
        // from 1 to 3), and the last of these is a request error.
        assertEquals(5, ok.size());
        assertEquals(3, failed.size());
        assertTrue(failed.get(2).getString("error").startsWith("100 Error during request sending while downloading"));
    }
}
