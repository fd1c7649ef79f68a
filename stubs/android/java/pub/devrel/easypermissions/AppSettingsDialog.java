/*
 * Shows an alert with the rationale whose OK button opens the app's settings page.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Stands in for EasyPermissions' (pub.devrel) dialog that sends the user to the app's settings
 * to grant a permission denied for good.
 */
public class AppSettingsDialog {
    private final Activity activity;
    private final String rationale;

    protected AppSettingsDialog(Activity activity, String rationale) {
        this.activity = activity;
        this.rationale = rationale;
    }

    public void show() {
        new AlertDialog.Builder(activity).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Empty unless set, unlike EasyPermissions, which supplies a default text.
         */
        private String rationale = "";

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setRationale(int rationale) {
            this.rationale = activity.getString(rationale);
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity, rationale);
        }
    }
}
