/*
 * Part of the stand-in for the native core (see README): the files side of the stand-in server.
 * Each user's tree is an index, users/<uid>/files.json, from each canonical path to its original
 * path, kind, revision, size and mtime, and the file contents, users/<uid>/blobs/<rev>. The server
 * makes share links and thumbnails (javax.imageio) for the user's files.
 */
package com.dropbox.sync.android;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Answers each request at once from local files, with each new revision a random id, where the
 * Dropbox service would be reached over the network and would issue the revision itself.
 */
@DoNotInstrument
final class FileServer {
    /** Thumbnail boxes for the FILE_OPEN_THUMB_* sizes XS, S, M, L and XL. */
    private static final int[][] THUMB_BOXES = {{32, 32}, {64, 64}, {128, 128}, {640, 480}, {1024, 768}};

    private FileServer() {
    }

    /** A file or folder as the server lists it. */
    static final class Entry {
        final String path;
        final boolean folder;
        final String rev;
        final long size;
        final long mtime;

        Entry(String path, boolean folder, String rev, long size, long mtime) {
            this.path = path;
            this.folder = folder;
            this.rev = rev;
            this.size = size;
            this.mtime = mtime;
        }
    }

    static String canon(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return (slash <= 0) ? "/" : path.substring(0, slash);
    }

    static boolean isUnder(String canonPath, String canonFolder) {
        return canonFolder.equals("/") ? !canonPath.equals("/") : canonPath.startsWith(canonFolder + "/");
    }

    private static File indexFile(String uid) {
        return new File(StandInServer.userDir(uid), "files.json");
    }

    static File blob(String uid, String rev) {
        return new File(StandInServer.userDir(uid), "blobs/" + rev);
    }

    /** The user's tree, keyed by canonical path; the root is not listed. */
    static TreeMap<String, Entry> index(String uid) {
        TreeMap<String, Entry> entries = new TreeMap<String, Entry>();
        File f = indexFile(uid);
        if (!f.exists()) return entries;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject e = json.getJSONObject(key);
                entries.put(key, new Entry(e.getString("path"), e.getBoolean("folder"), e.optString("rev", null),
                        e.getLong("size"), e.getLong("mtime")));
            }
        } catch (IOException | JSONException e) {
            throw NativeHandles.fail(DbxError.RESPONSE, "index", e.toString());
        }
        return entries;
    }

    private static void writeIndex(String uid, TreeMap<String, Entry> entries) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry v = e.getValue();
                json.put(e.getKey(), new JSONObject().put("path", v.path).put("folder", v.folder)
                        .put("rev", v.rev).put("size", v.size).put("mtime", v.mtime));
            }
            File f = indexFile(uid);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw NativeHandles.fail(DbxError.SERVER, "index", e.toString());
        }
    }

    /** Adds the folder and its missing ancestors; a file in the way fails with PARENT. */
    private static void addFolders(TreeMap<String, Entry> entries, String path, long now) {
        if (path.equals("/")) return;
        addFolders(entries, parent(path), now);
        Entry e = entries.get(canon(path));
        if (null == e) {
            entries.put(canon(path), new Entry(path, true, null, 0, now));
        } else if (!e.folder) {
            throw NativeHandles.fail(DbxError.PARENT, "server", "A file is in the way: " + path);
        }
    }

    /** Stores new contents for the file at the path and returns their revision. */
    static String upload(String uid, String path, File contents) {
        TreeMap<String, Entry> entries = index(uid);
        long now = System.currentTimeMillis();
        addFolders(entries, parent(path), now);
        Entry old = entries.get(canon(path));
        if (null != old && old.folder) {
            throw NativeHandles.fail(DbxError.EXISTS, "upload", "A folder is at " + path);
        }
        String rev = DatastoreCore.newId(12);
        File blob = blob(uid, rev);
        blob.getParentFile().mkdirs();
        try {
            Files.copy(contents.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw NativeHandles.fail(DbxError.SERVER, "upload", e.toString());
        }
        entries.put(canon(path), new Entry(path, false, rev, blob.length(), now));
        writeIndex(uid, entries);
        return rev;
    }

    static void createFolder(String uid, String path) {
        TreeMap<String, Entry> entries = index(uid);
        addFolders(entries, path, System.currentTimeMillis());
        writeIndex(uid, entries);
    }

    static void delete(String uid, String path) {
        TreeMap<String, Entry> entries = index(uid);
        String c = canon(path);
        entries.keySet().removeIf(k -> k.equals(c) || isUnder(k, c));
        writeIndex(uid, entries);
    }

    /** Moves what is at src, if anything is, to dst. */
    static void move(String uid, String src, String dst) {
        TreeMap<String, Entry> entries = index(uid);
        String c = canon(src);
        TreeMap<String, Entry> moved = new TreeMap<String, Entry>();
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Entry> e = it.next();
            if (e.getKey().equals(c) || isUnder(e.getKey(), c)) {
                Entry v = e.getValue();
                String path = dst + v.path.substring(src.length());
                moved.put(canon(path), new Entry(path, v.folder, v.rev, v.size, v.mtime));
                it.remove();
            }
        }
        if (moved.isEmpty()) return;
        addFolders(entries, parent(dst), System.currentTimeMillis());
        entries.putAll(moved);
        writeIndex(uid, entries);
    }

    /** The same path always gets the same link; the short form is shorter. */
    static String shareLink(String uid, String host, String path, boolean shorten) {
        // The link is computed here from a SHA-256 hash of the user id and canonical path, rather
        // than requested from the Dropbox service.
        String hash = sha256(uid + ":" + canon(path));
        if (shorten) return "https://" + host + "/" + hash.substring(0, 8);
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            return "https://" + host + "/s/" + hash.substring(0, 24) + "/" + URLEncoder.encode(name, "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The image at the revision scaled to fit the size's box, as PNG or JPEG; null if the file
     * is no image.
     */
    static byte[] thumbnail(String uid, String rev, int sizeIndex, boolean png) {
        try {
            // Thumbnails are drawn locally with ImageIO, so only formats ImageIO can read get one
            // and any other file gives null, whereas the Dropbox service makes thumbnails on its
            // own side.
            BufferedImage image = ImageIO.read(blob(uid, rev));
            if (null == image) return null;
            double scale = Math.min(1.0, Math.min((double) THUMB_BOXES[sizeIndex][0] / image.getWidth(),
                    (double) THUMB_BOXES[sizeIndex][1] / image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, png ? "png" : "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
