/*
 * Tests the pages the web server sends to a browser: directory listings and their sorting,
 * downloads, delete, zip, upload and the favicon. Before each test, AppDriver holds three files in
 * docs and a running server. The files' sizes and modification times are chosen so that each sort
 * order checked gives a different sequence.
 */
package com.mellalor.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BrowserPagesTest {
    @Rule
    public final AppDriver phone = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // a.txt is the largest and newest, b.txt the smallest and oldest.
        phone.file("docs/a.txt", "aaa").setLastModified(3_000_000_000_000L);
        // c.txt sits in the middle on both size (2 bytes) and time, so name ascending gives abc,
        // name descending cba, size ascending bca and date descending acb.
        phone.file("docs/b.txt", "b").setLastModified(1_000_000_000_000L);
        phone.file("docs/c.txt", "cc").setLastModified(2_000_000_000_000L);
        phone.launch();
        phone.start();
    }

    /**
     * Gives the order in which the three names appear. It takes the smallest remaining index three
     * times and replaces each one taken with Integer.MAX_VALUE. For example, indexes a=50, b=10,
     * c=30 give "bca".
     */
    private static String order(String listing) {
        int a = listing.indexOf(">&nbsp;a.txt"), b = listing.indexOf(">&nbsp;b.txt"), c = listing.indexOf(">&nbsp;c.txt");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            int min = Math.min(a, Math.min(b, c));
            sb.append(min == a ? 'a' : min == b ? 'b' : 'c');
            if (min == a) a = Integer.MAX_VALUE; else if (min == b) b = Integer.MAX_VALUE; else c = Integer.MAX_VALUE;
        }
        return sb.toString();
    }

    @Test
    public void listingSortsKeepsTheSortAndStaysInsideStorage() throws Exception {
        String listing = phone.get("/docs").body;
        assertTrue(listing.contains("Index of: <a href=\"/\">/</a>&nbsp;<a href=\"docs\">docs</a>"));
        assertTrue(listing.contains("<a href=\"/\">Parent Directory</a>"));
        // (?s) lets . span newlines. The pattern checks that a.txt's row carries a date in
        // yyyy/MM/dd HH:mm form and its size, 3, in bytes.
        assertTrue(listing.matches("(?s).*a\\.txt&nbsp;</a></td><td align=\"right\"> \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d </td><td align=\"right\"> 3</td>.*"));
        assertTrue(listing.contains("Free space: ") && listing.contains(" / Total space: "));
        // With no query the listing is sorted by name, ascending.
        assertEquals("abc", order(listing));
        assertEquals("cba", order(phone.get("/docs?C=N&O=D").body));
        assertEquals("bca", order(phone.get("/docs?C=S&O=A").body));
        assertEquals("acb", order(phone.get("/docs?C=M&O=D").body));

        // A sort chosen at the root must be carried into the folder links and the delete links.
        // The column headers are relative query strings that start a new sort.
        String sorted = phone.get("/?C=S&O=D").body;
        assertTrue(sorted.contains("href=\"/docs?C=S&O=D\""));
        assertTrue(sorted.contains("redirectonclick('/docs?action=del&C=S&O=D')"));
        assertTrue(sorted.contains("<a href=\"?C=N&O=A\">"));
        assertTrue(phone.get("/docs?C=S&O=D").body.contains("<a href=\"/?C=S&O=D\">Parent Directory</a>"));

        // A path that climbs above storage gets 404, the same as a file that does not exist.
        assertEquals(404, phone.get("/../").status);
        assertEquals(404, phone.get("/missing").status);
    }

    @Test
    public void fileDownloadGivesItsBytes() throws Exception {
        assertEquals("aaa", phone.get("/docs/a.txt").body);
    }

    @Test
    public void deleteRemovesFileOrFolderAndReturnsToTheParentButNeverTheStorage() throws Exception {
        // A delete of the storage root itself is refused, and its files are still there
        // afterwards.
        phone.get("/?action=del");
        assertTrue(new File(phone.storage, "docs/a.txt").exists());

        // After a delete, the reply is a page whose script goes back to the parent listing with
        // the sort kept.
        AppDriver.Reply reply = phone.get("/docs/a.txt?action=del&C=S&O=D");
        assertFalse(new File(phone.storage, "docs/a.txt").exists());
        assertTrue(reply.body, reply.body.contains("window.location = \"/docs?C=S&O=D\""));

        // The folder goes together with its remaining files, and its parent is the root.
        reply = phone.get("/docs?action=del");
        assertFalse(new File(phone.storage, "docs").exists());
        assertTrue(reply.body, reply.body.contains("window.location = \"/\""));
    }

    @Test
    public void zipHoldsTheFolderAndLeavesNoCacheFile() throws Exception {
        AppDriver.Reply reply = phone.get("/docs?action=zip");
        assertEquals("application/zip", reply.contentType);
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(reply.bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName() + "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Sorted, so that the check does not depend on the order of the entries in the zip.
        names.sort(null);
        assertEquals("[docs/a.txt=aaa, docs/b.txt=b, docs/c.txt=cc]", names.toString());
        // The temp directory is empty after the reply, so the zip built there was removed.
        assertEquals(0, new File(Helper.getTempDir()).list().length);
    }

    @Test
    public void uploadLandsInTheFolderRenamesTakenNamesAndStaysInside() throws Exception {
        // No cookie is sent, because password protection is off by default. The form's redirecturl
        // of /docs sends the file into docs.
        assertEquals(200, phone.upload(null, "new.txt", "one").status);
        // A name with a folder part creates that subfolder inside docs.
        phone.upload(null, "sub/deep.txt", "two");
        assertEquals("one", phone.get("/docs/new.txt").body);
        assertEquals("two", phone.get("/docs/sub/deep.txt").body);

        // A name that is already taken gets _2 added after the whole name, extension included.
        phone.upload(null, "new.txt", "again");
        assertEquals("again", phone.get("/docs/new.txt_2").body);

        // A name that climbs with ../ must not write above storage.
        phone.upload(null, "../../escape.txt", "out");
        assertFalse(new File(phone.storage.getParentFile(), "escape.txt").exists());
    }

    @Test
    public void faviconIsServed() throws Exception {
        AppDriver.Reply reply = phone.get("/favicon.ico");
        assertEquals(200, reply.status);
        assertEquals("image/x-icon", reply.contentType);
        // Compares the reply byte for byte with the favicon in the app's assets.
        byte[] icon = phone.app.getAssets().open("favicon.ico").readAllBytes();
        assertArrayEquals(icon, reply.bytes);
    }
}
