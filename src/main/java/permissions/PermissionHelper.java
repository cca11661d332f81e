package permissions;

import android.app.Activity;

import galsavio.funny_photo_editor.marshmallow.MyMarshmallow;

/**
 * The names LauncherActivity and FolderGalleryFragment call; the work is MyMarshmallow's.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public enum PermissionType {
        WRITE, READ, READ_13, CAMERA
    }

    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionTypeGranted(PermissionType permissionType);
        void onAllPermissionsGranted();
        void onCameraPermissionGranted();
    }

    public static void initPermissions(Activity activity, String appName) {
        MyMarshmallow.requestAppPermissions(activity, appName);
    }

    public static boolean hasStoragePermission(Activity activity) {
        return MyMarshmallow.hasStoragePermission(activity);
    }

    // Storage: runs the action now if the permission is held, otherwise asks for it.
    public static void checkPermissionThenAlt(Activity activity, MyMarshmallow.PermissionGrantedListener action) {
        MyMarshmallow.requestStoragePermission(activity, action);
    }

    // Camera: runs the action now if the permission is held, otherwise asks for it.
    public static void checkPermissionThen(Activity activity, MyMarshmallow.PermissionGrantedListener action) {
        MyMarshmallow.requestCameraPermission(activity, action);
    }

    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {
        MyMarshmallow.onRequestPermissionsResult(activity, requestCode, permissions, grantResults, new MyMarshmallow.PermissionResultListener() {
            @Override
            public void onWriteAllowed() {
                callback.onPermissionGranted();
            }

            @Override
            public void onReadAllowed() {
                callback.onAllPermissionsGranted();
            }

            @Override
            public void onCameraAllowed() {
                callback.onCameraPermissionGranted();
            }

            @Override
            public void onPermissionAllowed(MyMarshmallow.Permission permission) {
                callback.onPermissionTypeGranted(PermissionType.valueOf(permission.name()));
            }
        });
    }
}
