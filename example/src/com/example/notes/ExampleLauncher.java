package com.example.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.sync.android.DbxAuthActivity;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part: Robolectric runs the example activity as Android would, with a fresh stand-in
 * server, lets the sign-in finish, runs the main looper and prints what the activity logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        System.setProperty("sync.server.dir", Files.createTempDirectory("example-server").toString());
        // As the example's AndroidManifest.xml does, declare the sign-in activity.
        ActivityInfo signInInfo = new ActivityInfo();
        signInInfo.packageName = RuntimeEnvironment.getApplication().getPackageName();
        signInInfo.name = AuthActivity.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(signInInfo);

        Activity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        Intent link = shadowOf(notes).getNextStartedActivityForResult().intent;
        Activity linking = Robolectric.buildActivity(DbxAuthActivity.class, link).setup().get();
        Intent signIn = shadowOf(linking).getNextStartedActivityForResult().intent;
        Activity signingIn = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
        shadowOf(linking).receiveResult(signIn, shadowOf(signingIn).getResultCode(), shadowOf(signingIn).getResultIntent());
        shadowOf(notes).receiveResult(link, shadowOf(linking).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NotesActivity.TAG)) {
            System.out.println(item.msg);
        }
    }
}
