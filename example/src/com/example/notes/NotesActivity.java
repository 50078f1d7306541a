package com.example.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxFields;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.dropbox.sync.android.DbxTable;

import java.io.IOException;

/**
 * Links an account, then writes, lists and reads a file, and keeps two tasks in a datastore,
 * logging each result.
 */
public class NotesActivity extends Activity {
    static final String TAG = "NotesActivity";
    private static final String APP_KEY = "exampleappkey";
    private static final String APP_SECRET = "exampleappsecret";
    private static final int LINK_REQUEST = 1;

    private DbxAccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = DbxAccountManager.getInstance(getApplicationContext(), APP_KEY, APP_SECRET);
        if (mAccountManager.hasLinkedAccount()) {
            useAccount(mAccountManager.getLinkedAccount());
        } else {
            mAccountManager.startLink(this, LINK_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LINK_REQUEST != requestCode) {
            return;
        }
        if (RESULT_OK == resultCode) {
            useAccount(mAccountManager.getLinkedAccount());
        } else {
            Log.i(TAG, "Linking was cancelled.");
        }
    }

    private void useAccount(DbxAccount account) {
        try {
            Log.i(TAG, "Linked user " + account.getUserId() + ", " + account.getAccountInfo().displayName + ".");

            DbxFileSystem fileSystem = DbxFileSystem.forAccount(account);
            DbxPath path = new DbxPath("/hello.txt");
            DbxFile file = fileSystem.exists(path) ? fileSystem.open(path) : fileSystem.create(path);
            file.writeString("Hello from the notes example.");
            file.close();
            Log.i(TAG, "Wrote " + path + ".");
            for (DbxFileInfo info : fileSystem.listFolder(DbxPath.ROOT)) {
                Log.i(TAG, "The root folder holds " + info.path + " (" + info.size + " bytes).");
            }
            file = fileSystem.open(path);
            Log.i(TAG, "Read back: " + file.readString());
            file.close();

            DbxDatastore datastore = DbxDatastore.openDefault(account);
            DbxTable tasks = datastore.getTable("tasks");
            tasks.insert(new DbxFields().set("title", "Buy milk").set("done", false));
            tasks.insert(new DbxFields().set("title", "Write the example").set("done", true));
            datastore.sync();
            Log.i(TAG, "The tasks table holds " + tasks.query().count() + " records.");
            for (DbxRecord task : tasks.query(new DbxFields().set("done", true))) {
                Log.i(TAG, "Done: " + task.getString("title") + ".");
            }
            datastore.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed: " + e);
        }
    }
}
