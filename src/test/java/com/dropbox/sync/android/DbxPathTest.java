package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbxPathTest {
    @Test
    public void pathsAreBuiltNavigatedAndComparedByCanonicalForm() {
        DbxPath report = new DbxPath("/Docs//Report.TXT/");
        assertEquals("/Docs/Report.TXT", report.toString());
        assertEquals("Report.TXT", report.getName());
        assertEquals(new DbxPath("/docs"), report.getParent());
        assertEquals(report, new DbxPath(new DbxPath("/DOCS"), "report.txt"));
        assertEquals(report, report.getParent().getChild("REPORT.txt"));
        assertEquals(report.hashCode(), new DbxPath("/docs/report.txt").hashCode());
        assertFalse(report.equals(null));
        assertEquals(new DbxPath("/a/b/c"), new DbxPath(new DbxPath("/a"), "b/c"));

        assertEquals(DbxPath.ROOT, new DbxPath("/a").getParent());
        assertNull(DbxPath.ROOT.getParent());
        assertEquals("", DbxPath.ROOT.getName());
        assertEquals(new DbxPath("/x"), DbxPath.ROOT.getChild("x"));

        assertTrue(report.isDescendantOf(new DbxPath("/DOCS")));
        assertTrue(report.isDescendantOf(DbxPath.ROOT));
        assertFalse(new DbxPath("/docsx/a").isDescendantOf(new DbxPath("/docs")));
        assertFalse(report.isDescendantOf(report));
        assertTrue(report.isSameOrDescendantOf(new DbxPath("/docs/report.txt")));

        assertTrue(new DbxPath("/a").compareTo(new DbxPath("/B")) < 0);
        assertEquals(0, new DbxPath("/B").compareTo(new DbxPath("/b")));

        String log = report.log();
        assertFalse(log.toLowerCase().contains("docs") || log.toLowerCase().contains("report"));
        assertEquals(log, new DbxPath("/docs/REPORT.txt").log());
        assertEquals(2, log.split("/").length - 1);
    }

    @Test
    public void malformedPathsAreRefused() {
        String[] bad = {"relative", "", "/a/../b", "/a/./b", "/a\\b", "/a\u0001b"};
        for (String path : bad) {
            try {
                new DbxPath(path);
                fail("Accepted " + path);
            } catch (DbxPath.InvalidPathException expected) {
            }
        }
        try {
            new DbxPath(DbxPath.ROOT, "..");
            fail("Accepted a '..' child");
        } catch (DbxPath.InvalidPathException expected) {
        }
    }
}
