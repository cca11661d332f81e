/*
 * Android runtime permission handling for image storage and the camera, all through static methods
 * and static state. A single permission is requested through requestCameraPermission or
 * requestStoragePermission: the code stores the kind in pendingType, may show a custom rationale
 * dialog, and then requests with code 33. requestAppPermissions gathers the missing permissions
 * into pendingPermissions and requests them together with code 34. The results reach listeners
 * only when the activity passes its permission callback to onRequestPermissionsResult, which reads
 * the stored state. The SdkLevel checks choose between media-images, read-storage and
 * write-storage permissions.
 */
package galsavio.funny_photo_editor.marshmallow;

import sdk.SdkLevel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class MyMarshmallow {

    /**
     * Each request and check method sets this from Build.VERSION.SDK_INT before reading it.
     */
    private static boolean marshmallowOrLater;
    /**
     * This list is null until requestAppPermissions first runs. Its order matches the array sent
     * with request code 34, so result index i maps back to entry i.
     */
    private static ArrayList<Permission> pendingPermissions;
    /**
     * Kind of the last single-permission request, read when a code 33 result arrives: 0 is write
     * storage, 1 is read external storage, 5 is media images and 7 is camera.
     */
    private static int pendingType;
    /**
     * The default name is used in the three initializers below, which run once when the class
     * loads. requestAppPermissions replaces the name, and updateRationaleMessages then rebuilds
     * the messages.
     */
    private static String appName="Funny Photo Editor";
    private static String writeStorageRationale = "To Use this feature, please allow " + appName + " to Access Storage";
    private static String readStorageRationale = "To Use this feature, please allow " + appName + " to Access Storage";
    private static String cameraRationale ="To Use this feature, please allow " + appName + " to Access your camera";

    /**
     * READ_13 stands for READ_MEDIA_IMAGES, as toPermission and requestPermissions map it.
     */
    public enum Permission {
        WRITE, READ,READ_13,CAMERA
    }


    /**
     * The listener runs at once only below API 23 or when the camera is already granted. Otherwise
     * pendingType becomes 7 and the outcome arrives later, through onRequestPermissionsResult, as
     * onCameraAllowed.
     */
    public static void requestCameraPermission(Activity activity, PermissionGrantedListener listener ) {
        marshmallowOrLater = (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M);
        if (marshmallowOrLater && ContextCompat.checkSelfPermission(activity, Manifest. permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingType = 7;
            showRationale(activity, 7, cameraRationale);
        } else {
            // Permission already granted or not needed
            listener.onGranted();
        }
    }



    /**
     * The branches are tried in order: media images, then read external storage, then write
     * storage. Only the write branch treats an API level below 23 as granted. When the permission
     * is missing, the listener is not called here; the result goes through the code 33 path.
     */
    public static void requestStoragePermission(Activity activity, PermissionGrantedListener listener) {

        try {

                marshmallowOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

                if (SdkLevel.usesMediaImagesPermission())
                {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                    {
                        pendingType = 5;
                        showRationale(activity, 5, readStorageRationale);
                    } else
                        {
                        listener.onGranted();
                    }
                }

                else if (SdkLevel.usesReadStoragePermission())
                {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        pendingType = 1;
                        showRationale(activity, 1, readStorageRationale);
                    } else
                        {
                        listener.onGranted();
                    }
                }

                else {
                    if ((marshmallowOrLater && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        pendingType = 0;
                        showRationale(activity, 0, writeStorageRationale);
                    } else {
                        listener.onGranted();
                    }
                }
        } catch (Exception e) {
            listener.onGranted();
            e.printStackTrace();
        }
    }


    /**
     * Sets the app name and rebuilds the messages before any dialog can use them, then requests
     * every missing permission in one code 34 request. It asks for at most one storage permission,
     * chosen by SdkLevel, followed by the camera.
     */
    public static void requestAppPermissions(final Activity activity, String appName) {
        MyMarshmallow.appName = appName;
        updateRationaleMessages();
        marshmallowOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        pendingPermissions = new ArrayList<Permission>();

        // Below API 23 the list stays empty and nothing is requested; the first-time flag is also
        // left untouched.
        if (!marshmallowOrLater) {
            // Nothing to do here. Traditional permission request.
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Missing means true, so the first run asks for every missing permission without checking
        // for a rationale.
        boolean isFirstTime = prefs.getBoolean("first_time", true);

        if (SdkLevel.usesMediaImagesPermission()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // After the first run, a missing permission is asked for again only when
                // shouldShowRequestPermissionRationale is true. That is the case after a plain
                // denial, not after the user has blocked further prompts.
                boolean canShowRationale = !isFirstTime
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES);
                if (canShowRationale || isFirstTime) {
                    pendingPermissions.add(Permission.READ_13);
                }
            }
        }
        else if (SdkLevel.usesReadStoragePermission()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                boolean canShowRationale = !isFirstTime
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (canShowRationale || isFirstTime) {
                    pendingPermissions.add(Permission.READ);
                }
            }
        }
        else {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                boolean canShowRationale = !isFirstTime
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (canShowRationale || isFirstTime) {
                    pendingPermissions.add(Permission.WRITE);
                }
            }
        }


        // The camera is checked apart from the storage branch and is always added last. The list
        // therefore holds at most two entries, storage then camera, which the two-result fallback
        // in onRequestPermissionsResult expects.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            boolean canShowCameraRationale = !isFirstTime
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
            if (canShowCameraRationale || isFirstTime) {
                pendingPermissions.add(Permission.CAMERA);
            }
        }

        if (pendingPermissions.size() > 0) {
            requestPermissions(activity, pendingPermissions);
        }

        // The flag is cleared once the request has been sent, whatever the user answers.
        if (isFirstTime) {
            prefs.edit().putBoolean("first_time", false).apply();
        }
    }

    /**
     * marshmallowOrLater is set from the running SDK level before checking, so this works before
     * any request method has run.
     */
    public static boolean hasStoragePermission(Activity activity) {
            // Uses the same three-way SdkLevel selection as requestStoragePermission. In the write
            // branch, any level below API 23 returns true.
            marshmallowOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

            if (SdkLevel.usesMediaImagesPermission()) {
                return !marshmallowOrLater || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            }
            else if (SdkLevel.usesReadStoragePermission()) {
                return !marshmallowOrLater || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        else {
            return !marshmallowOrLater || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Handler for the "Not Now" button: it closes the rationale dialog and shows the message for
     * that permission kind, without requesting anything.
     */
    private static void dismissAndToast(Dialog dlg, Activity activity, String msg, View v) {
        dlg.dismiss();
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handler for "Continue". The request is posted in finally, so it is scheduled even if dismiss
     * throws. It runs 100 ms later on the main looper, after the dialog has been dismissed.
     */
    private static void dismissAndRequest(Dialog dlg, Activity activity, String permission, View v) {
        try {
            dlg.dismiss();
        } finally {
            new Handler(Looper.getMainLooper()).postDelayed(() -> requestPermission(activity, permission), 100);
        }
    }

    private static void requestPermission(Activity activity, String permission) {
        // Request code 33 sends the result to the single-permission branch, which uses
        // pendingType.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 33);
    }

    private static void openSettingsOnOk(Activity activity, DialogInterface dialog, int which) {
        openAppSettings(activity);
    }

    /**
     * Rebuilds all three rationale texts from the current appName. It is called only from
     * requestAppPermissions, so earlier requests show the default name.
     */
    private static void updateRationaleMessages() {
        writeStorageRationale = "To use this feature, please allow " + appName + " to Access storage";
        readStorageRationale = "To use this feature, please allow " + appName + " to Access storage";
        cameraRationale = "To use this feature, please allow " + appName + " to Access your camera";
    }

    /**
     * An empty grantResults array, as with an interrupted request, is ignored. Only grants are
     * reported to the listener for code 34; denials there produce no callback.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionResultListener listener) {
        if (grantResults.length == 0) {
            return;
        }

        if (requestCode == 34) {
            try {
                for (int i = 0; i < permissions.length; i++) {
                    // When pendingPermissions exists, the enum is taken by position. Otherwise
                    // toPermission maps it from the permission name.
                    Permission p = pendingPermissions != null ? pendingPermissions.get(i) : toPermission(permissions[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        listener.onPermissionAllowed(p);
                    }
                }
            }
            catch (IndexOutOfBoundsException ex){
                ex.printStackTrace();
                if (grantResults.length==1){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (SdkLevel.usesMediaImagesPermission())
                        {
                            listener.onPermissionAllowed(Permission.READ_13);
                        }
                        else if (SdkLevel.usesReadStoragePermission())
                        {
                            listener.onPermissionAllowed(Permission.READ);
                        }
                        else {
                            listener.onPermissionAllowed(Permission.WRITE);
                        }
                    }
                }
                else if (grantResults.length==2){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (SdkLevel.usesMediaImagesPermission())
                        {
                            listener.onPermissionAllowed(Permission.READ_13);
                        }
                        else if (SdkLevel.usesReadStoragePermission())
                        {
                            listener.onPermissionAllowed(Permission.READ);
                        }
                        else {
                            listener.onPermissionAllowed(Permission.WRITE);
                        }
                    }
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        listener.onPermissionAllowed(Permission.CAMERA);

                    }
                }

            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        } else if (requestCode == 33) {
            // Code 33 requests always ask for one permission, so only index 0 is read.
            String msg = null;

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Types 1 and 5 both mean read access, so both lead to onReadAllowed.
                if (pendingType == 1 || pendingType == 5) {
                    listener.onReadAllowed();
                } else if (pendingType == 0) {
                    listener.onWriteAllowed();
                }
                else if(pendingType==7){
                    listener.onCameraAllowed();
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // After a denial with the rationale still allowed, the user is only shown a toast.
                // If the system will no longer prompt, the else branch opens the settings dialog
                // instead. For example, a camera denial (pendingType 7) with no rationale shows
                // the camera settings dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    switch (pendingType) {
                        case 1:
                        case 5:
                            msg = "Sorry..please allow storage permission in app settings";
                            break;
                        case 0:
                            msg = "Sorry..please allow storage permission in app settings";
                            break;
                        case 7:
                            msg = "Sorry..please allow camera permission in app settings";
                            break;
                    }
                    if (msg != null) {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }


                } else {
                    switch (pendingType) {
                        case 0:
                            msg = "You need to allow Access to Storage to use this feature";
                            showSettingsDialog(activity, msg);
                            break;
                        case 1:
                        case 5:
                            msg = "You need to allow Access to Storage to use this feature in this App";
                            showSettingsDialog(activity, msg);
                            break;
                        case 7:
                            msg = "You need to allow Access to your phone camera to use this feature ";
                            showSettingsDialog(activity, msg);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Any name it does not recognise maps to WRITE.
     */
    private static Permission toPermission(String name) {
        if (Manifest.permission.CAMERA.equals(name)) return Permission.CAMERA;
        if (Manifest.permission.READ_MEDIA_IMAGES.equals(name)) return Permission.READ_13;
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(name)) return Permission.READ;
        return Permission.WRITE;
    }

    /**
     * Turns the enum list into permission names in the same order and sends them with code 34. An
     * empty list sends nothing.
     */
    private static void requestPermissions(Activity activity, ArrayList<Permission> permissions) {
        if (permissions.size() > 0) {
            String[] perms = new String[permissions.size()];
            for (int i = 0, c = perms.length; i < c; i++) {
                Permission p = permissions.get(i);
                if (p == Permission.WRITE) {
                    perms[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                } else if (p == Permission.READ) {
                    perms[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                else if(p==Permission.READ_13){
                    perms[i] = Manifest.permission.READ_MEDIA_IMAGES;

                }
                else if (p == Permission.CAMERA) {
                    perms[i] = Manifest.permission.CAMERA;
                }
            }
            ActivityCompat.requestPermissions(activity, perms, 34);
        }
    }


    /**
     * The context is cast to Activity, so callers must pass an Activity. The type chooses the
     * permission and the "Not Now" message. Type 0 and any unknown type keep write storage; an
     * unknown type also gets an empty message.
     */
    private static void showRationale(Context context, int type, String msg) {
        Activity activity = (Activity) context;
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String errorMsg = "Sorry..please allow storage permission in app settings";

        switch (type) {
            case 0:
                break;
            case 5:
                perm = Manifest.permission.READ_MEDIA_IMAGES;
                break;
            case 1:
                 perm = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case 7:
                perm = Manifest.permission.CAMERA;
                errorMsg = "Sorry..please allow camera permission in app settings";
                break;
            default:
                errorMsg = "";
                break;
        }

        // If the user has denied the permission before and may still be asked, the custom dialog
        // comes first. Otherwise the permission is requested directly with code 33. When prompts
        // are blocked, the system denies at once and the code 33 branch shows the settings dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            // The color int -1 is opaque white (0xFFFFFFFF).
            body.setBackgroundColor(-1);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(-1);
            layout.setPadding(20, 20, 20, 20);

            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp1.setMargins(0, 20, 0, 10);

            TextView text = new TextView(activity);
            text.setLayoutParams(lp1);
            text.setTextColor(Color.BLACK);
            text.setGravity(Gravity.CENTER);
            layout.addView(text);

            LinearLayout bottomLayout = new LinearLayout(activity);
            bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
            bottomLayout.setBackgroundColor(-1);
            // With a weight sum of 2 and each button weighted 1.0 at width 0, each button takes
            // half the row.
            bottomLayout.setWeightSum(2);

            LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp4.setMargins(0, 30, 0, 30);
            bottomLayout.setLayoutParams(lp4);

            TextView notNowButton = new TextView(activity);
            notNowButton.setText("Not Now");
            notNowButton.setTextSize(20);

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            notNowButton.setLayoutParams(lp2);
            notNowButton.setTextColor(Color.parseColor("#009688"));
            notNowButton.setGravity(Gravity.CENTER);
            notNowButton.setTypeface(Typeface.DEFAULT_BOLD);
            bottomLayout.addView(notNowButton);

            TextView continueButton = new TextView(activity);
            continueButton.setText("Continue");
            continueButton.setTextSize(20);
            continueButton.setTypeface(Typeface.DEFAULT_BOLD);
            continueButton.setGravity(Gravity.CENTER);
            continueButton.setTextColor(Color.parseColor("#009688"));

            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            continueButton.setLayoutParams(lp3);
            bottomLayout.addView(continueButton);

            layout.addView(bottomLayout);

            dialog.setContentView(layout);
            
            text.setText(msg);

            // perm and errorMsg are reassigned in the switch, so the lambdas need these
            // effectively final copies.
            String finalErrorMsg = errorMsg;
            notNowButton.setOnClickListener((View v) -> dismissAndToast(dialog, activity, finalErrorMsg, v));
            String finalPerm = perm;
            continueButton.setOnClickListener((View v) -> dismissAndRequest(dialog, activity, finalPerm, v));
            dialog.show();
        } 
        else {
            ActivityCompat.requestPermissions(activity, new String[]{perm}, 33);
        }
    }


    /**
     * OK opens this app's settings page, and Cancel just closes the dialog. The title is the
     * current appName.
     */
    private static void showSettingsDialog(final Activity activity, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setTitle(appName)
                .setPositiveButton("OK", (DialogInterface dialog, int which)->openSettingsOnOk(activity, dialog, which))
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Opens the system details page for this package, using a "package:" URI built from
     * getPackageName. It is started as a new task and kept out of history and recents. The toast
     * then points the user to the Permissions entry.
     */
    private static void openAppSettings(Activity activity) {
        if (null == activity)
            return;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        Toast.makeText(activity, "Click on Permissions", Toast.LENGTH_LONG).show();
    }

    /**
     * Called at once only when no prompt is needed; results that come after a prompt go to
     * PermissionResultListener instead.
     */
    public interface PermissionGrantedListener {
        void onGranted();
    }

    /**
     * onWriteAllowed, onReadAllowed and onCameraAllowed serve code 33 results; onPermissionAllowed
     * serves code 34 results. Denials never reach this interface.
     */
    public interface PermissionResultListener {
        void onWriteAllowed();
        void onReadAllowed();
        void onCameraAllowed();
        void onPermissionAllowed(Permission permission);
    }
}
