/*
 * Gates the Capacitor bridge activity behind runtime permissions for location, photos, camera,
 * microphone and, from API 33, notifications. Delayed posts after creation and on each resume
 * check access and, if anything is missing, issue one system request for just the missing
 * permissions. If the result still leaves access incomplete, a non-cancellable dialog offers only
 * a jump to the app's settings page. Returning from settings resumes the activity, which rechecks
 * and dismisses the dialog once everything is granted.
 */
package in.landavo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    /**
     * Ties onRequestPermissionsResult back to this class's own request; results with other codes
     * go only to the superclass.
     */
    private static final int REQUIRED_PERMISSIONS_REQUEST = 4107;
    private AlertDialog permissionGate;
    /**
     * Set from the requestPermissions call until its result arrives, so onResume skips its recheck
     * while a system request is pending.
     */
    private boolean permissionRequestOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume also runs at startup, so its 300 ms post usually fires first and this later
        // call returns early on the pending flag.
        getWindow().getDecorView().postDelayed(this::requestRequiredPermissions, 450);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().postDelayed(() -> {
            if (!permissionRequestOpen) requestRequiredPermissions();
        }, 300);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasLocationAccess() {
        // Either fine or coarse counts, so granting only approximate location passes.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean hasPhotoAccess() {
        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34 a partial grant of selected photos also counts as photo access.
            return granted(Manifest.permission.READ_MEDIA_IMAGES) || granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        if (Build.VERSION.SDK_INT >= 33) return granted(Manifest.permission.READ_MEDIA_IMAGES);
        return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean hasNotificationAccess() {
        // Below API 33 notifications need no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS);
    }

    private boolean hasAllRequiredAccess() {
        return hasLocationAccess()
            && hasPhotoAccess()
            && granted(Manifest.permission.CAMERA)
            && granted(Manifest.permission.RECORD_AUDIO)
            && hasNotificationAccess();
    }

    /**
     * Uses the same checks as hasAllRequiredAccess, so only missing groups are asked for. On an
     * API 33 device missing everything it returns six entries: both location permissions,
     * READ_MEDIA_IMAGES, CAMERA, RECORD_AUDIO and POST_NOTIFICATIONS.
     */
    private String[] missingPermissions() {
        List<String> permissions = new ArrayList<>();
        if (!hasLocationAccess()) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!hasPhotoAccess()) {
            if (Build.VERSION.SDK_INT >= 34) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            } else if (Build.VERSION.SDK_INT >= 33) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!granted(Manifest.permission.CAMERA)) permissions.add(Manifest.permission.CAMERA);
        if (!granted(Manifest.permission.RECORD_AUDIO)) permissions.add(Manifest.permission.RECORD_AUDIO);
        if (!hasNotificationAccess()) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        return permissions.toArray(new String[0]);
    }

    private void requestRequiredPermissions() {
        if (hasAllRequiredAccess()) {
            // Closes a gate left from an earlier denial once access was granted in settings.
            if (permissionGate != null) permissionGate.dismiss();
            return;
        }
        // This flag and a showing gate stop the onCreate and onResume posts from stacking requests.
        // Only a result for REQUIRED_PERMISSIONS_REQUEST clears the flag.
        if (permissionRequestOpen || (permissionGate != null && permissionGate.isShowing())) return;
        permissionRequestOpen = true;
        ActivityCompat.requestPermissions(this, missingPermissions(), REQUIRED_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUIRED_PERMISSIONS_REQUEST) return;
        // Cleared before the check so a later resume can request again.
        permissionRequestOpen = false;
        if (hasAllRequiredAccess()) {
            if (permissionGate != null) permissionGate.dismiss();
            return;
        }
        // Reached on any shortfall, so granting everything except the microphone still shows the
        // gate.
        showPermissionGate();
    }

    private void showPermissionGate() {
        // Avoids attaching a dialog to a closing activity and stacking a second gate over a
        // visible one.
        if (isFinishing() || (permissionGate != null && permissionGate.isShowing())) return;
        permissionGate = new AlertDialog.Builder(this)
            .setTitle("Allow access to continue")
            .setMessage("LandaVo requires Location, Photos, Camera, Microphone and Notifications access. Enable every permission in App settings to continue.")
            .setCancelable(false)
            .setPositiveButton("Open App settings", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI selects this app's own details page.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            })
            .create();
        // With setCancelable(false), back presses and outside taps cannot close the gate; only its
        // button or a dismiss after full access does.
        permissionGate.setCanceledOnTouchOutside(false);
        permissionGate.show();
    }
}
