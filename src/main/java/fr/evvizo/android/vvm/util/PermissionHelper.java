/*
 * Decides whether the runtime permissions of a numbered group are granted and, when they are not,
 * prompts for them through a dialog, the system request or the app settings screen. Each group is
 * a PermissionHelper entry in a static table shared by every instance, which the no-arg
 * constructor fills with the default table. showPermissionDialog records each requested permission
 * as a boolean preference keyed "PERM-" plus the permission name with dots turned into
 * underscores, and uses these keys and the platform rationale flag to choose between an
 * explanation, a pointer to settings or a direct request.
 */
package fr.evvizo.android.vvm.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.log.AppLogger;
import it.iliad.android.vvm.R;

public class PermissionHelper {

    private static final AppLogger LOG = AppLogger.forClass(PermissionHelper.class) ;

    /**
     * An entry pairs a request code with its permission names and the string resource shown as the
     * explanation in showPermissionDialog.
     */
    public int permissionId ;
    public String[] permissions ;
    public int messageResId;

    /**
     * Static, so the table installed by any no-arg construction is the one every method of every
     * instance searches.
     */
    private static PermissionHelper [] permissionsTable ;

    /**
     * One group with id 0 listing fourteen permissions, explained by R.string.perm_startup.
     */
    private static final PermissionHelper [] defaultPermissionsTable = {
        new PermissionHelper(0, new String[] {
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BROADCAST_STICKY,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
        }, R.string.perm_startup)
    } ;

    public PermissionHelper() {
        // Installs the default table; the three-argument constructor leaves the table as it is, so
        // entries built with it are only table rows.
        permissionsTable = defaultPermissionsTable ;
    }

    /**
     * Builds a single table row; permissionsId becomes the request code passed to the permission
     * request.
     */
    public PermissionHelper(int permissionsId, String[] permissions, int messageResId) {
        this.permissionId = permissionsId ;
        this.permissions = permissions ;
        this.messageResId  = messageResId;
    }

    /**
     * Returns the result of areAllPermissionsGranted unchanged; on a denial it also works out from
     * preferences and the rationale flag whether the group was asked for before, and logs that.
     */
    public boolean checkPermission(final Activity activity, int idPermission){

        LOG.debug("[PERMISSIONS] checkPermission activity=" + activity + " id=" + idPermission) ;

        boolean res = areAllPermissionsGranted(activity.getApplicationContext(), idPermission) ;

        LOG.debug("res:" + res) ;
        if(!res) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext().getApplicationContext());
            LOG.debug("checkAlreadyAsked " + idPermission) ;
            boolean alreadyAsked = false ;
            // alreadyAsked turns true only when every stored key of a matching entry is true; one
            // missing or false key leaves it false.
            for (int i = 0 ; i < permissionsTable.length ; i++) {
                if (permissionsTable[i].permissionId == idPermission) {
                    boolean ok = true ;
                    for (int j = 0 ; j < permissionsTable[i].permissions.length ; j++) {
                        // For example, android.permission.SEND_SMS is read from the key
                        // PERM-android_permission_SEND_SMS.
                        String id = "PERM-" + permissionsTable[i].permissions[j].replace(".", "_") ;
                        boolean perm = preferences.getBoolean(id, false) ;
                        LOG.debug("LOOP : " + id + " - " + perm);
                        if (!perm) {
                            LOG.debug("PERM FALSE " + id);
                            ok = false ;
                        }
                    }
                    if (ok) {
                        alreadyAsked = true ;
                        break ;
                    }
                }
            }

            boolean rationale = false ;
            // The labelled break leaves both loops at the first permission needing a rationale;
            // below Android M the flag is always false.
            search:
            for (int i = 0 ; i < permissionsTable.length ; i++) {
                if (permissionsTable[i].permissionId == idPermission) {
                    final String[] perms = permissionsTable[i].permissions ;
                    final int id = permissionsTable[i].permissionId ;
                    for (int j = 0; j < permissionsTable[i].permissions.length; j++) {
                        final String perm = perms[j];
                        if (VERSION.SDK_INT >= VERSION_CODES.M ? activity.shouldShowRequestPermissionRationale(perm) : false) {
                            rationale = true ;
                            break search;
                        }
                    }
                }
            }

            LOG.debug("checkPermission : alreadyAsked:" + alreadyAsked + " - rationale:" + rationale);

            if(alreadyAsked && !rationale) {
                LOG.debug("checkPermission 1");
            } else {
                LOG.debug("checkPermission 2");
            }
        }
        return res ;
    }

    /**
     * Walks each entry with the given id and fails on the first denied permission, except for the
     * two tolerated cases below; an id with no matching entry yields true.
     */
    public boolean areAllPermissionsGranted(Context context, int idPermission) {
        LOG.debug("CHECK PERMISSION permissionsTable.length = " + permissionsTable.length);
        for (int i = 0 ; i < permissionsTable.length ; i++) {
                if (permissionsTable[i].permissionId == idPermission) {
                    LOG.debug("CheckPermission for id=" + i + " - Nb permissions = " + permissionsTable[i].permissions.length);
                    for (int j = 0; j < permissionsTable[i].permissions.length; j++) {
                        LOG.debug(j + " - CheckPermission for id=" + i + " - [TEST_PERMISSION] = " + permissionsTable[i].permissions[j]);
                        if (ContextCompat.checkSelfPermission(context, permissionsTable[i].permissions[j]) != PackageManager.PERMISSION_GRANTED) {
                            // On devices matched by isBuggyAndroid6, a denied CHANGE_NETWORK_STATE
                            // is skipped rather than failing the check.
                            if(isBuggyAndroid6() && permissionsTable[i].permissions[j].equals(Manifest.permission.CHANGE_NETWORK_STATE)) {
                                LOG.debug("Android 6.0 CHANGE_NETWORK_STATE bug");
                            } else {
                                LOG.debug("CHECK FALSE : " + permissionsTable[i].permissions[j] + " - " + ContextCompat.checkSelfPermission(context, permissionsTable[i].permissions[j]));
                                if (permissionsTable[i].permissions[j].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    // A denied ACCESS_FINE_LOCATION does not fail the check; it
                                    // turns off the setting written by setBetterEvviZo and the
                                    // loop goes on.
                                    new UserSettings(PreferenceManager.getDefaultSharedPreferences(context), context).setBetterEvviZo(false);
                                } else {
                                    return false;
                                }
                            }
                        } else {
                            LOG.debug("CHECK TRUE : " + permissionsTable[i].permissions[j] + " - " + ContextCompat.checkSelfPermission(context, permissionsTable[i].permissions[j]));
                        }
                    }
                }
        }

        return true ;
    }

    /**
     * True for release "6.0" exactly; for releases such as "6.0.1" only when the lowercased model
     * equals "kiw-l21" or contains "gx8"; any other release gives false.
     */
    public boolean isBuggyAndroid6() {
        if (VERSION.RELEASE.equals("6.0")) {
            // Android 6.0 has the CHANGE_NETWORK_STATE permission bug
            return true;
        } else if (VERSION.RELEASE.startsWith("6.0")) {
            if (Build.MODEL.toLowerCase().equals("kiw-l21")) {
                // Android 6.0 has the CHANGE_NETWORK_STATE permission bug
                return true;
            }
            if (Build.MODEL.toLowerCase().contains("gx8")) {
                // Android 6.0 has the CHANGE_NETWORK_STATE permission bug
                return true;
            }
        }
        return false;
    }

    /**
     * Open the app settings so user can give manually the permissions.
     * @param activity the caller activity
     */
    public void openAppSettings(Activity activity) {
        // Opens the settings page of this app, addressed by a package: URI built from the
        // activity's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // Starts the settings screen in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /*
     * Shows a dialog explaining the permissions of the given id, or a dialog
     * pointing to the app settings when they were already asked for;
     * otherwise requests them directly.
     */
    public void showPermissionDialog(int idPermission, final Activity activity) {
        boolean rationale  = false ;
        boolean alreadyAsked = false ;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        for (int x = 0 ; x < permissionsTable.length ; x++) {
            if (permissionsTable[x].permissionId == idPermission) {
                final int id = permissionsTable[x].permissionId ;
                final String[] perms = permissionsTable[x].permissions ;
                for (int i = 0; i < permissionsTable[x].permissions.length ; i++) {
                    String perm = perms[i];
                    // rationale is set if any permission of the group needs one, and it is never
                    // reset inside the loop.
                    if (VERSION.SDK_INT >= VERSION_CODES.M ? activity.shouldShowRequestPermissionRationale(perm) : false) {
                        rationale = true ;
                    }
                    String id1 = "PERM-" + permissionsTable[x].permissions[i].replace(".", "_");
                    // Unlike checkPermission, a single stored key set to true is enough to count
                    // the group as already asked.
                    if (preferences.getBoolean(id1, false)) {
                        LOG.debug("PERM TRUE  " + id1) ;
                        alreadyAsked = true ;
                    } else {
                        LOG.debug("PERM FALSE " + id1) ;
                    }
                }
                LOG.debug("Rationale     : " + rationale);
                LOG.debug("Already asked : " + alreadyAsked);
                if (rationale) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
                    dialog.setTitle(activity.getString(R.string.permissions_dialog_title));
                    dialog.setMessage(activity.getString(permissionsTable[x].messageResId));
                    dialog.setPositiveButton(activity.getString(R.string.fl_result_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The request is made whenever the dialog closes, by the OK button or
                    // otherwise; this branch is reached only on Android M or later, where the
                    // rationale flag can be true, matching the TargetApi mark.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        @TargetApi(VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            activity.requestPermissions(perms, id);
                        }
                    });
                    dialog.create().show();
                }
                 else if (alreadyAsked) {
                    LOG.debug("showDialog");
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
                    dialog.setTitle(activity.getString(R.string.permissions_dialog_title));
                    dialog.setMessage(activity.getString(R.string.permissions_gosettings));

                    // With no rationale but a previous request, the platform would likely deny
                    // silently, so the user is sent to the settings screen instead.
                    dialog.setOnDismissListener(new DismissListener(this));
                    dialog.setPositiveButton(activity.getString(R.string.permission_to_settings_action), new ActivityClickListener(this, activity));
                    dialog.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DismissOnClickListener(this));

                    dialog.create().show();
                } else {
                    // Keys are written before the request, so the next call for this group takes
                    // the settings branch unless a rationale is due.
                    for (int i = 0 ; i < permissionsTable[x].permissions.length ; i++ ) {
                        String id1 = "PERM-" + permissionsTable[x].permissions[i].replace(".", "_");
                        LOG.debug("WRITE SETTINGS " + id1) ;
                        preferences.edit().putBoolean(id1, true).apply();
                    }
                    // ActivityCompat makes the request; its result goes to the activity with this
                    // group's id as request code.
                    ActivityCompat.requestPermissions(activity, perms, id);
                }
            }
        }
    }
}
