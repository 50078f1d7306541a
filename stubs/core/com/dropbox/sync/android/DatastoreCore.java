/*
 * Part of the stand-in for the native core (see README): the datastores. A manager keeps its
 * datastores in the file the Java side names (datastoresv0.db), as JSON: for each datastore its
 * local contents and the contents as of its last sync (the base). The server keeps each user's
 * datastores in users/<uid>/datastores/<id>.json with a revision. sync() merges base, local and
 * server contents field by field; a field changed on both sides is settled by the table's
 * resolution rule for it (REMOTE by default). Sizes follow the BASE_* constants and limits of the
 * Java classes, read when each change is made.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
final class DatastoreCore {
    private static final SecureRandom sRandom = new SecureRandom();
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private DatastoreCore() {
    }

    /** One copy of a datastore's contents: title and tables of records of fields. */
    static final class Data {
        String title;
        final TreeMap<String, TreeMap<String, TreeMap<String, DbxValue>>> tables =
                new TreeMap<String, TreeMap<String, TreeMap<String, DbxValue>>>();

        Data copy() {
            Data d = new Data();
            d.title = title;
            for (Map.Entry<String, TreeMap<String, TreeMap<String, DbxValue>>> t : tables.entrySet()) {
                TreeMap<String, TreeMap<String, DbxValue>> records = new TreeMap<String, TreeMap<String, DbxValue>>();
                for (Map.Entry<String, TreeMap<String, DbxValue>> r : t.getValue().entrySet()) {
                    records.put(r.getKey(), new TreeMap<String, DbxValue>(r.getValue()));
                }
                d.tables.put(t.getKey(), records);
            }
            return d;
        }

        TreeMap<String, DbxValue> record(String table, String id) {
            TreeMap<String, TreeMap<String, DbxValue>> records = tables.get(table);
            return (null == records) ? null : records.get(id);
        }

        void putRecord(String table, String id, TreeMap<String, DbxValue> fields) {
            TreeMap<String, TreeMap<String, DbxValue>> records = tables.get(table);
            if (null == records) {
                records = new TreeMap<String, TreeMap<String, DbxValue>>();
                tables.put(table, records);
            }
            records.put(id, fields);
        }

        void removeRecord(String table, String id) {
            TreeMap<String, TreeMap<String, DbxValue>> records = tables.get(table);
            if (null != records) {
                records.remove(id);
                if (records.isEmpty()) tables.remove(table);
            }
        }

        long recordCount() {
            long n = 0;
            for (TreeMap<String, TreeMap<String, DbxValue>> records : tables.values()) n += records.size();
            return n;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Data) && Objects.equals(title, ((Data) o).title) && tables.equals(((Data) o).tables);
        }

        @Override
        public int hashCode() {
            return tables.hashCode();
        }
    }

    /** A datastore cached by a manager. */
    static final class Ds {
        final String id;
        Data local;
        Data base;
        long baseRev;
        long mtime;
        Opened opened;
        boolean incoming;
        boolean syncing;
        int downErr;
        String downMsg = "";
        int upErr;
        String upMsg = "";
        int lastStatus = -1;
        final Map<String, Map<String, DbxTable.ResolutionRule>> rules =
                new HashMap<String, Map<String, DbxTable.ResolutionRule>>();

        Ds(String id, Data base, long baseRev) {
            this.id = id;
            this.base = base;
            this.local = base.copy();
            this.baseRev = baseRev;
        }

        boolean hasUnsynced() {
            return !local.equals(base);
        }
    }

    /** A datastore as one open call opened it; closing it makes its tables and records unusable. */
    static final class Opened {
        final Manager mgr;
        final Ds ds;
        boolean open = true;
        NativeDatastore javaDs;

        Opened(Manager mgr, Ds ds) {
            this.mgr = mgr;
            this.ds = ds;
        }

        /** Checks the datastore can be used, under the manager's lock. */
        Ds use(String context) {
            mgr.checkLive(context);
            if (!open) throw NativeHandles.fail(DbxError.CLOSED, context, "Datastore " + ds.id + " is closed.");
            return ds;
        }
    }

    static final class TableRef {
        final Opened opened;
        final String table;

        TableRef(Opened opened, String table) {
            this.opened = opened;
            this.table = table;
        }
    }

    static final class RecordRef {
        final Opened opened;
        final String table;
        final String id;

        RecordRef(Opened opened, String table, String id) {
            this.opened = opened;
            this.table = table;
            this.id = id;
        }

        /** The record's fields now; fails if the record is deleted. */
        TreeMap<String, DbxValue> fields(String context) {
            TreeMap<String, DbxValue> fields = opened.use(context).local.record(table, id);
            if (null == fields) throw NativeHandles.fail(DbxError.DELETED, context, "Record " + id + " is deleted.");
            return fields;
        }
    }

    /** A datastore manager: a user's (with an app) or the local one (without). */
    static final class Manager {
        final File file;
        final ShadowNativeApp.App app;
        final ShadowNativeEnv.Env env;
        final NativeDatastoreManager javaMgr;
        final TreeMap<String, Ds> datastores = new TreeMap<String, Ds>();
        boolean live = true;
        boolean listCallback;
        int lastFlags = -1;
        String lastList;

        Manager(File file, ShadowNativeApp.App app, ShadowNativeEnv.Env env, NativeDatastoreManager javaMgr) {
            this.file = file;
            this.app = app;
            this.env = env;
            this.javaMgr = javaMgr;
            file.getParentFile().mkdirs();
            load();
        }

        void checkLive(String context) {
            if (!live) throw NativeHandles.fail(DbxError.SHUTDOWN, context, "Datastore manager is shut down.");
        }

        boolean online() {
            return null != app && env.isOnline();
        }

        File serverFile(String id) {
            return new File(StandInServer.userDir(app.userId), "datastores/" + id + ".json");
        }

        private void load() {
            if (!file.exists()) return;
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONObject j = json.getJSONObject(id);
                    Ds ds = new Ds(id, decode(j.getJSONObject("base")), j.getLong("baseRev"));
                    ds.local = decode(j.getJSONObject("local"));
                    ds.mtime = j.getLong("mtime");
                    datastores.put(id, ds);
                }
            } catch (IOException | JSONException e) {
                throw NativeHandles.fail(DbxError.CACHE, "load", "Unreadable " + file + ": " + e);
            }
        }

        void save() {
            try {
                JSONObject json = new JSONObject();
                for (Ds ds : datastores.values()) {
                    json.put(ds.id, new JSONObject().put("baseRev", ds.baseRev).put("mtime", ds.mtime)
                            .put("base", encode(ds.base)).put("local", encode(ds.local)));
                }
                Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw NativeHandles.fail(DbxError.CACHE, "save", "Can't write " + file + ": " + e);
            }
        }

        /** The server's copy of a datastore (revision and contents), or null. */
        Object[] readServer(String id) {
            File f = serverFile(id);
            if (!f.exists()) return null;
            try {
                JSONObject j = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                return new Object[] {j.getLong("rev"), decode(j.getJSONObject("data"))};
            } catch (IOException | JSONException e) {
                throw NativeHandles.fail(DbxError.RESPONSE, "readServer", e.toString());
            }
        }

        void writeServer(String id, long rev, Data data) {
            File f = serverFile(id);
            f.getParentFile().mkdirs();
            try {
                Files.write(f.toPath(), new JSONObject().put("rev", rev).put("data", encode(data)).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw NativeHandles.fail(DbxError.SERVER, "writeServer", e.toString());
            }
        }

        /** The ids of the user's datastores on the server. */
        List<String> serverIds() {
            List<String> ids = new ArrayList<String>();
            String[] names = new File(StandInServer.userDir(app.userId), "datastores").list();
            if (null != names) {
                for (String name : names) {
                    if (name.endsWith(".json")) ids.add(name.substring(0, name.length() - 5));
                }
            }
            return ids;
        }
    }

    // ---- opening and listing

    static Opened open(Manager mgr, String id, boolean create) {
        Ds ds;
        synchronized (mgr) {
            mgr.checkLive("openDatastore");
            if (null == id) {
                id = newId(16);
                create = true;
            }
            ds = mgr.datastores.get(id);
            if (null == ds && mgr.online()) {
                synchronized (StandInServer.class) {
                    mgr.app.checkServer("openDatastore");
                    Object[] srv = mgr.readServer(id);
                    if (null != srv) ds = new Ds(id, (Data) srv[1], (Long) srv[0]);
                }
            }
            if (null == ds) {
                if (!create) throw NativeHandles.fail(DbxError.NOT_FOUND, "openDatastore", "No datastore " + id + ".");
                ds = new Ds(id, new Data(), 0);
            }
            if (null != ds.opened && ds.opened.open) {
                throw NativeHandles.fail(DbxError.ALREADY_OPEN, "openDatastore", "Datastore " + id + " is open.");
            }
            mgr.datastores.put(id, ds);
            ds.opened = new Opened(mgr, ds);
            mgr.save();
        }
        return ds.opened;
    }

    static void delete(Manager mgr, String id, boolean fromServer) {
        synchronized (mgr) {
            mgr.checkLive("deleteDatastore");
            Ds ds = mgr.datastores.get(id);
            if (null != ds && null != ds.opened && ds.opened.open) {
                throw NativeHandles.fail(DbxError.ALREADY_OPEN, "deleteDatastore", "Datastore " + id + " is open.");
            }
            boolean found = null != ds;
            if (fromServer && null != mgr.app) {
                synchronized (StandInServer.class) {
                    mgr.app.checkServer("deleteDatastore");
                    found |= mgr.serverFile(id).delete();
                }
            }
            if (!found) throw NativeHandles.fail(DbxError.NOT_FOUND, "deleteDatastore", "No datastore " + id + ".");
            mgr.datastores.remove(id);
            mgr.save();
        }
    }

    /** Each datastore's id, title and revision: those cached, and, online, those on the server. */
    static TreeMap<String, Object[]> list(Manager mgr) {
        TreeMap<String, Object[]> out = new TreeMap<String, Object[]>();
        synchronized (mgr) {
            mgr.checkLive("listDatastores");
            if (mgr.online()) {
                synchronized (StandInServer.class) {
                    mgr.app.checkServer("listDatastores");
                    for (String id : mgr.serverIds()) {
                        Object[] srv = mgr.readServer(id);
                        out.put(id, new Object[] {((Data) srv[1]).title, srv[0]});
                    }
                }
            }
            for (Ds ds : mgr.datastores.values()) {
                if (!out.containsKey(ds.id)) out.put(ds.id, new Object[] {ds.local.title, ds.baseRev});
            }
        }
        return out;
    }

    // ---- changes

    /** A change to a datastore's local contents; limits are checked before it is kept. */
    interface Change {
        void apply(Data data);
    }

    static void change(Opened opened, String context, Change change) {
        Manager mgr = opened.mgr;
        synchronized (mgr) {
            Ds ds = opened.use(context);
            Data data = ds.local.copy();
            change.apply(data);
            checkLimits(data, ds.base, context);
            ds.local = data;
            ds.mtime = System.currentTimeMillis();
            mgr.save();
        }
    }

    private static void checkLimits(Data data, Data base, String context) {
        for (TreeMap<String, TreeMap<String, DbxValue>> records : data.tables.values()) {
            for (TreeMap<String, DbxValue> fields : records.values()) {
                if (recordSize(fields) > DbxRecord.RECORD_SIZE_LIMIT) {
                    throw NativeHandles.fail(DbxError.SIZE_LIMIT, context, "Record too large.");
                }
            }
        }
        if (datastoreSize(data) > DbxDatastore.DATASTORE_SIZE_LIMIT) {
            throw NativeHandles.fail(DbxError.SIZE_LIMIT, context, "Datastore too large.");
        }
        if (data.recordCount() > DbxDatastore.RECORD_COUNT_LIMIT) {
            throw NativeHandles.fail(DbxError.SIZE_LIMIT, context, "Too many records.");
        }
        if (unsyncedSize(data, base) > DbxDatastore.UNSYNCED_CHANGES_SIZE_LIMIT) {
            throw NativeHandles.fail(DbxError.SIZE_LIMIT, context, "Too many unsynced changes.");
        }
    }

    static String newId(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(ID_CHARS.charAt(sRandom.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    // ---- sizes

    private static long valueSize(DbxValue v) {
        switch (v.valueType) {
            case STRING:
                return v.asString().getBytes(StandardCharsets.UTF_8).length;
            case BYTES:
                return v.asBytes().length;
            case LIST:
                long size = 0;
                for (DbxAtom atom : v.asList()) size += DbxList.BASE_ITEM_SIZE + valueSize(atom);
                return size;
            default:
                return 0;
        }
    }

    static long recordSize(Map<String, DbxValue> fields) {
        long size = DbxRecord.BASE_RECORD_SIZE;
        for (DbxValue v : fields.values()) size += DbxFields.BASE_FIELD_SIZE + valueSize(v);
        return size;
    }

    static long datastoreSize(Data data) {
        long size = DbxDatastore.BASE_DATASTORE_SIZE;
        for (TreeMap<String, TreeMap<String, DbxValue>> records : data.tables.values()) {
            for (TreeMap<String, DbxValue> fields : records.values()) size += recordSize(fields);
        }
        return size;
    }

    /** 0 with nothing unsynced; otherwise the base size plus each changed record's change. */
    static long unsyncedSize(Data local, Data base) {
        if (local.equals(base)) return 0;
        long size = DbxDatastore.BASE_UNSYNCED_CHANGES_SIZE;
        TreeSet<String> tables = new TreeSet<String>(local.tables.keySet());
        tables.addAll(base.tables.keySet());
        for (String t : tables) {
            for (String r : recordIds(t, local, base)) {
                Map<String, DbxValue> l = local.record(t, r);
                Map<String, DbxValue> b = base.record(t, r);
                if (Objects.equals(l, b)) continue;
                size += DbxDatastore.BASE_CHANGE_SIZE;
                if (null == l) continue;
                for (Map.Entry<String, DbxValue> f : l.entrySet()) {
                    if (null == b || !f.getValue().equals(b.get(f.getKey()))) {
                        size += DbxFields.BASE_FIELD_SIZE + valueSize(f.getValue());
                    }
                }
            }
        }
        return size;
    }

    private static TreeSet<String> recordIds(String table, Data... copies) {
        TreeSet<String> ids = new TreeSet<String>();
        for (Data d : copies) {
            if (d.tables.containsKey(table)) ids.addAll(d.tables.get(table).keySet());
        }
        return ids;
    }

    // ---- sync

    /**
     * Sends the local changes and brings in the server's, returning the table and record ids of
     * the records the server's changes touched. Offline it does nothing and keeps the error for
     * the status.
     */
    static List<String[]> sync(Opened opened) {
        Manager mgr = opened.mgr;
        List<String[]> touched = new ArrayList<String[]>();
        synchronized (mgr) {
            Ds ds = opened.use("sync");
            if (null == mgr.app) return touched;
            if (!mgr.env.isOnline()) {
                ds.upErr = ds.downErr = DbxError.CONNECTION.getNativeCode();
                ds.upMsg = ds.downMsg = "No network connection.";
                return touched;
            }
            ds.syncing = true;
            try {
                // The upload and download both happen here, inside sync() and under the server
                // lock, before it returns. The real core uploads in the background: its sync()
                // commits local changes and applies only the incoming changes already downloaded.
                synchronized (StandInServer.class) {
                    mgr.app.checkServer("sync");
                    Object[] srv = mgr.readServer(ds.id);
                    long rev = (null == srv) ? 0 : (Long) srv[0];
                    Data remote = (null == srv) ? new Data() : (Data) srv[1];
                    Data merged = merge(ds.base, ds.local, remote, ds.rules);
                    if (null == srv || !merged.equals(remote)) {
                        rev++;
                        mgr.writeServer(ds.id, rev, merged);
                    }
                    TreeSet<String> tables = new TreeSet<String>(merged.tables.keySet());
                    tables.addAll(ds.local.tables.keySet());
                    for (String t : tables) {
                        for (String r : recordIds(t, merged, ds.local)) {
                            if (!Objects.equals(merged.record(t, r), ds.local.record(t, r))) {
                                touched.add(new String[] {t, r});
                            }
                        }
                    }
                    if (!touched.isEmpty() || !Objects.equals(merged.title, ds.local.title)) {
                        ds.mtime = System.currentTimeMillis();
                    }
                    ds.local = merged;
                    ds.base = merged.copy();
                    ds.baseRev = rev;
                    ds.incoming = false;
                    ds.upErr = ds.downErr = 0;
                    ds.upMsg = ds.downMsg = "";
                }
                mgr.save();
            } finally {
                ds.syncing = false;
            }
        }
        return touched;
    }

    static Data merge(Data base, Data local, Data remote, Map<String, Map<String, DbxTable.ResolutionRule>> rules) {
        Data out = new Data();
        out.title = pick(base.title, local.title, remote.title);
        TreeSet<String> tables = new TreeSet<String>(local.tables.keySet());
        tables.addAll(remote.tables.keySet());
        tables.addAll(base.tables.keySet());
        for (String t : tables) {
            Map<String, DbxTable.ResolutionRule> tableRules = rules.get(t);
            for (String r : recordIds(t, base, local, remote)) {
                TreeMap<String, DbxValue> b = base.record(t, r);
                TreeMap<String, DbxValue> l = local.record(t, r);
                TreeMap<String, DbxValue> x = remote.record(t, r);
                if (!pick(null != b, null != l, null != x)) continue;
                TreeMap<String, DbxValue> fields = new TreeMap<String, DbxValue>();
                TreeSet<String> names = new TreeSet<String>();
                for (Map<String, DbxValue> m : new Map[] {b, l, x}) {
                    if (null != m) names.addAll(m.keySet());
                }
                for (String f : names) {
                    DbxValue v = mergeField(get(b, f), get(l, f), get(x, f),
                            (null == tableRules) ? null : tableRules.get(f));
                    if (null != v) fields.put(f, v);
                }
                out.putRecord(t, r, fields);
            }
        }
        return out;
    }

    private static DbxValue get(Map<String, DbxValue> fields, String name) {
        return (null == fields) ? null : fields.get(name);
    }

    /** Three-way choice: a side that left the base alone takes the other side's value. */
    private static <T> T pick(T base, T local, T remote) {
        return Objects.equals(local, base) ? remote : local;
    }

    static DbxValue mergeField(DbxValue b, DbxValue l, DbxValue x, DbxTable.ResolutionRule rule) {
        if (Objects.equals(l, b) || Objects.equals(l, x)) return x;
        if (Objects.equals(x, b)) return l;
        if (null == rule || null == l || null == x) return x;
        switch (rule) {
            case LOCAL:
                return l;
            case MAX:
                return l.compareTo(x) >= 0 ? l : x;
            case MIN:
                return l.compareTo(x) <= 0 ? l : x;
            case SUM:
                if (isNumber(l) && isNumber(x) && (null == b || isNumber(b))) {
                    if (l instanceof DbxLongValue && x instanceof DbxLongValue && (null == b || b instanceof DbxLongValue)) {
                        return DbxValue.create(l.asLong() + x.asLong() - (null == b ? 0 : b.asLong()));
                    }
                    return DbxValue.create(l.asDouble() + x.asDouble() - (null == b ? 0 : b.asDouble()));
                }
                return x;
            default:
                return x;
        }
    }

    private static boolean isNumber(DbxValue v) {
        return v instanceof DbxLongValue || v instanceof DbxDoubleValue;
    }

    // ---- status and the background loop

    static int status(Ds ds, Manager mgr) {
        int flags = 0;
        if (mgr.online()) flags |= NativeDatastore.SYNC_CONNECTED;
        if (ds.hasUnsynced()) flags |= NativeDatastore.SYNC_OUTGOING;
        if (ds.incoming) flags |= NativeDatastore.SYNC_INCOMING;
        if (ds.syncing) flags |= NativeDatastore.SYNC_UPLOADING | NativeDatastore.SYNC_DOWNLOADING;
        return flags;
    }

    /** The status as the background loop compares it: a download error counts as a change too. */
    static int reportedStatus(Ds ds, Manager mgr) {
        return status(ds, mgr) | (ds.downErr != 0 ? 0x100 : 0);
    }

    /** Active while a datastore is open; connected while active and online. */
    static int managerStatus(Manager mgr) {
        int flags = 0;
        for (Ds ds : mgr.datastores.values()) {
            if (null != ds.opened && ds.opened.open) {
                if (null != mgr.app) flags |= NativeDatastore.SYNC_ACTIVE;
                if (mgr.online()) flags |= NativeDatastore.SYNC_CONNECTED;
                flags |= status(ds, mgr) & (NativeDatastore.SYNC_INCOMING | NativeDatastore.SYNC_UPLOADING);
            }
            if (ds.hasUnsynced()) flags |= NativeDatastore.SYNC_OUTGOING;
        }
        return flags;
    }

    static final ShadowNativeThreads.RunFuncs RUN_FUNCS = new ShadowNativeThreads.RunFuncs() {
        @Override
        public String[] threadNames() {
            return new String[] {"DatastoreSync"};
        }

        @Override
        public int priority(int threadIndex) {
            return -1;
        }

        @Override
        public void run(long clientHandle, int threadIndex) throws InterruptedException {
            Manager mgr = NativeHandles.get(clientHandle, Manager.class);
            while (true) {
                synchronized (mgr) {
                    if (!mgr.live) return;
                }
                poll(mgr);
                // Reads the server folder again every 20 ms. The real core learns of server
                // changes by long polling over the network.
                Thread.sleep(20);
            }
        }
    };

    /**
     * Looks at the server for incoming changes, then tells the Java side of each status or list
     * change since the last look. Offline, or once the token is refused, there is no news from
     * the server.
     */
    static void poll(Manager mgr) {
        List<Object> statusChanged = new ArrayList<Object>();
        boolean listChanged = false;
        synchronized (mgr) {
            if (!mgr.live) return;
            for (Ds ds : mgr.datastores.values()) {
                if (null == ds.opened || !ds.opened.open) continue;
                if (mgr.online()) {
                    try {
                        synchronized (StandInServer.class) {
                            mgr.app.checkServer("poll");
                            Object[] srv = mgr.readServer(ds.id);
                            ds.incoming = null != srv && (Long) srv[0] > ds.baseRev;
                        }
                    } catch (Exception e) {
                        // No news from the server this time.
                    }
                }
                int status = reportedStatus(ds, mgr);
                if (status != ds.lastStatus) {
                    ds.lastStatus = status;
                    if (null != ds.opened.javaDs) statusChanged.add(ds.opened.javaDs);
                }
            }
            int flags = managerStatus(mgr);
            if (flags != mgr.lastFlags) {
                mgr.lastFlags = flags;
                statusChanged.add(mgr.javaMgr);
            }
            if (mgr.listCallback) {
                String listing = listing(mgr);
                listChanged = null != listing && null != mgr.lastList && !listing.equals(mgr.lastList);
                if (null != listing) mgr.lastList = listing;
            }
        }
        for (Object o : statusChanged) ReflectionHelpers.callInstanceMethod(o, "statusCallback");
        if (listChanged) ReflectionHelpers.callInstanceMethod(mgr.javaMgr, "listCallback");
    }

    /** The list of datastores as a string to compare, or null if it can't be read now. */
    static String listing(Manager mgr) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object[]> e : list(mgr).entrySet()) {
                sb.append(e.getKey()).append(' ').append(e.getValue()[0]).append(' ').append(e.getValue()[1]).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- JSON form of contents

    static JSONObject encode(Data data) throws JSONException {
        JSONObject tables = new JSONObject();
        for (Map.Entry<String, TreeMap<String, TreeMap<String, DbxValue>>> t : data.tables.entrySet()) {
            JSONObject records = new JSONObject();
            for (Map.Entry<String, TreeMap<String, DbxValue>> r : t.getValue().entrySet()) {
                JSONObject fields = new JSONObject();
                for (Map.Entry<String, DbxValue> f : r.getValue().entrySet()) {
                    fields.put(f.getKey(), encode(f.getValue()));
                }
                records.put(r.getKey(), fields);
            }
            tables.put(t.getKey(), records);
        }
        JSONObject json = new JSONObject().put("tables", tables);
        if (null != data.title) json.put("title", data.title);
        return json;
    }

    static Data decode(JSONObject json) throws JSONException {
        Data data = new Data();
        data.title = json.has("title") ? json.getString("title") : null;
        JSONObject tables = json.getJSONObject("tables");
        for (Iterator<String> ti = tables.keys(); ti.hasNext(); ) {
            String t = ti.next();
            JSONObject records = tables.getJSONObject(t);
            for (Iterator<String> ri = records.keys(); ri.hasNext(); ) {
                String r = ri.next();
                JSONObject fields = records.getJSONObject(r);
                TreeMap<String, DbxValue> values = new TreeMap<String, DbxValue>();
                for (Iterator<String> fi = fields.keys(); fi.hasNext(); ) {
                    String f = fi.next();
                    values.put(f, decodeValue(fields.getJSONObject(f)));
                }
                data.putRecord(t, r, values);
            }
        }
        return data;
    }

    private static JSONObject encode(DbxValue v) throws JSONException {
        JSONObject j = new JSONObject();
        switch (v.valueType) {
            case BOOLEAN: return j.put("b", v.asBoolean());
            case LONG: return j.put("i", Long.toString(v.asLong()));
            case DOUBLE: return j.put("d", Double.toString(v.asDouble()));
            case STRING: return j.put("s", v.asString());
            case BYTES: return j.put("y", Base64.getEncoder().encodeToString(v.asBytes()));
            case DATE: return j.put("t", v.asDate().getTime());
            default:
                JSONArray items = new JSONArray();
                for (DbxAtom atom : v.asList()) items.put(encode(atom));
                return j.put("l", items);
        }
    }

    private static DbxValue decodeValue(JSONObject j) throws JSONException {
        if (j.has("b")) return DbxAtom.create(j.getBoolean("b"));
        if (j.has("i")) return DbxAtom.create(Long.parseLong(j.getString("i")));
        if (j.has("d")) return DbxAtom.create(Double.parseDouble(j.getString("d")));
        if (j.has("s")) return DbxAtom.create(j.getString("s"));
        if (j.has("y")) return DbxAtom.create(Base64.getDecoder().decode(j.getString("y")));
        if (j.has("t")) return new DbxDateValue(j.getLong("t"));
        JSONArray items = j.getJSONArray("l");
        List<DbxAtom> atoms = new ArrayList<DbxAtom>();
        for (int i = 0; i < items.length(); i++) atoms.add((DbxAtom) decodeValue(items.getJSONObject(i)));
        return new DbxListValue(atoms);
    }
}
