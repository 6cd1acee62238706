/*
 * Robolectric tests that launch MainActivity through its launcher intent and check its permission
 * flow. After a delay it requests the missing permissions under code 4107. A denial with that code
 * shows a non-cancelable dialog whose positive button opens the app's settings page, and resuming
 * keeps or dismisses that dialog depending on the grants. Each test builds a fresh activity in
 * setUp, then advances the main looper with after() and reads the latest permission request.
 */
package in.landavo.app;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.webkit.*;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** The host's part: it has no WebView provider. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Each call returns a new anonymous controller that hands back null settings and
            // ignores any client set on it.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Order matters: asksForWhatIsMissing compares element by element, and denied() pairs each
     * entry with one result.
     */
    private static final String[] ALL = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_MEDIA_IMAGES,
        READ_MEDIA_VISUAL_USER_SELECTED, CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS};
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130";
        // Set before buildActivity, so the activity finds a WebView package during setup.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.landavo.app");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Runs tasks due within the given time, then returns the last recorded request; if nothing new
     * was requested it is the same object as before, which the assertSame checks rely on.
     */
    private PermissionsRequest after(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(controller.get()).getLastRequestedPermission();
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private void denied(int requestCode) {
        // Minus one is PERMISSION_DENIED, and the seven results must line up with the seven
        // entries of ALL.
        controller.get().onRequestPermissionsResult(requestCode, ALL, new int[] {-1, -1, -1, -1, -1, -1, -1});
    }

    @Test
    public void launcherStartsTheBridge() {
        assertEquals(MainActivity.class.getName(), controller.getIntent().getComponent().getClassName());
        assertNotNull(controller.get().getBridge());
        assertEquals("LandaVo", controller.get().getString(R.string.app_name));
    }

    @Test
    public void asksForWhatIsMissing() {
        PermissionsRequest request = after(500);
        assertEquals(4107, request.requestCode);
        assertArrayEquals(ALL, request.requestedPermissions);
    }

    @Test
    public void deniedAccessShowsTheGate() {
        after(500);
        denied(4107);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gate.isShowing());
        assertEquals("Allow access to continue", shadowOf(gate).getTitle());
        assertFalse(shadowOf(gate).isCancelable());
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before the started activity is read.
        after(0);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:in.landavo.app", settings.getDataString());
    }

    @Test
    public void resumeKeepsOrDropsTheGate() {
        PermissionsRequest first = after(500);
        denied(4107);
        controller.pause().resume();
        // Resuming after a denial issues no new request within 300 ms.
        assertSame(first, after(300));
        denied(4107);
        // A second denial leaves a single dialog rather than stacking another.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        grant(ALL);
        controller.pause().resume();
        // With everything granted, resuming closes the dialog and still sends no new request.
        assertSame(first, after(300));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void otherRequestCodesPassBy() {
        PermissionsRequest first = after(500);
        denied(1);
        controller.pause().resume();
        assertSame(first, after(300));
        // Code 1 is not 4107, so the denial raises no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void coarseAndPartialPhotosCountAsAccess() {
        grant(ACCESS_COARSE_LOCATION, READ_MEDIA_VISUAL_USER_SELECTED, CAMERA);
        // Coarse location and partial photo access stand in for fine location and full images,
        // leaving only audio and notifications to request.
        assertArrayEquals(new String[] {RECORD_AUDIO, POST_NOTIFICATIONS}, after(500).requestedPermissions);
    }
}
