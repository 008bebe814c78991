package io.lornerex.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start in its host here: Robolectric launches MainActivity through the real classes and
 * this prints what came up. Not a test (the suite leaves it out); run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // The same Host launch as the tests, so the shadows that robolectric.properties names
        // apply.
        MainActivity activity = Host.launch(null);
        Host.Page page = Host.page(activity);
        System.out.println("WebView loaded: " + page.getLastLoadedUrl());
        for (String name : new String[] {"LornerexAudio", "KyrixNative"}) {
            System.out.println("JavaScript interface " + name + ": " + page.getJavascriptInterface(name).getClass().getName());
        }
        // Read before closing, since closeAll destroys the activity.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permissions requested (code " + asked.requestCode + "): " + Arrays.toString(asked.requestedPermissions));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null means no battery dialog came up in this launch.
        System.out.println("Battery dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle()));
        // Closes the activity so LornerexBridge holds none of it when the run ends.
        Host.closeAll();
    }
}
