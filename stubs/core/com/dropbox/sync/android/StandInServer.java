/*
 * Part of the stand-in for the native core (see README): the remote service, kept in a folder on
 * this machine named by the system property sync.server.dir (default:
 * <java.io.tmpdir>/sync-server). The sign-in stand-in (AuthActivity) registers users there:
 * users/<uid>/account.json is the account record and users/<uid>/tokens has one line per token
 * the server accepts.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
final class StandInServer {
    private StandInServer() {
    }

    static File root() {
        return new File(System.getProperty("sync.server.dir",
                new File(System.getProperty("java.io.tmpdir"), "sync-server").getPath()));
    }

    static File userDir(String uid) {
        return new File(root(), "users/" + uid);
    }

    static synchronized boolean accepts(String uid, String tokenLine) {
        return readLines(new File(userDir(uid), "tokens")).contains(tokenLine);
    }

    /** Stops accepting the token. */
    static synchronized void revoke(String uid, String tokenLine) {
        File tokens = new File(userDir(uid), "tokens");
        List<String> lines = readLines(tokens);
        lines.remove(tokenLine);
        try {
            Files.write(tokens.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw NativeHandles.fail(DbxError.SERVER, "revoke", e.toString());
        }
    }

    static synchronized JSONObject account(String uid) {
        try {
            return new JSONObject(new String(Files.readAllBytes(
                    new File(userDir(uid), "account.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw NativeHandles.fail(DbxError.SERVER, "account", e.toString());
        }
    }

    private static List<String> readLines(File f) {
        try {
            return f.exists() ? new ArrayList<String>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                              : new ArrayList<String>();
        } catch (IOException e) {
            throw NativeHandles.fail(DbxError.SERVER, "read", e.toString());
        }
    }
}
