/*
 * The system installer's part in the tests: Robolectric's session declares success as soon as it is
 * committed, without EXTRA_STATUS. This one keeps the status receiver, which the test then sends
 * with the status, as the installer does.
 */
package net.welsalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {

    static volatile IntentSender statusReceiver;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        InstallerSession.statusReceiver = statusReceiver;
    }

    /** Posts the page's commit and waits for it to reach the installer; returns its callbackId. */
    static String commit(Page page) throws Exception {
        statusReceiver = null;
        String id = page.post("commit", "{}");
        for (int i = 0; i < 2000 && statusReceiver == null; i++) Thread.sleep(10);
        return id;
    }

    /** Sends the installer's status for the last committed session. */
    static void says(int status, String message, Intent confirmation) throws Exception {
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
            new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirmation), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
