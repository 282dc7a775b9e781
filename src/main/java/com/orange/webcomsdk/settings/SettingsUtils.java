package com.orange.webcomsdk.settings;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

/**
 * 
 * Settings utility class used to store the user configurations.
 * These settings are available for all activities.
 */

public class SettingsUtils {
    /**
     * All accessors share one private preferences file. Getters throw only on a null context and
     * otherwise fall back to a default when reading fails. Setters report the write result through
     * their return value.
     */
    private static final String TAG = SettingsUtils.class.getSimpleName();

    /**
     * Get the Webcombase Url
     * 
     * @param context
     *            provide context
     * @return url of the webcombase
     * 
     */
    public static String getWebcombaseUrl(Context context) {

        // A null context is a caller error and throws, while a failed read is only logged.
        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null");
        }

        String webcombaseUrl = null;
        try {
            // Null is returned both when no URL has been stored yet and when the read throws, so
            // callers must handle null.
            webcombaseUrl = context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).getString(
                    Constants.WEBCOMBASE_URL,
                    null);
        } catch (Exception e) {
            Log.e(TAG, "SettingsUtils::getWebcombaseUrl():: exception = ", e);
        }

        return webcombaseUrl;
    }

    /**
     * Set the Webcombase Url
     *
     * @param context
     *            provide context
     * @param host
     *            set host Url of the webcombase 
     * @return true if the Webcombase was set else false 
     * 
     */

    public static boolean setWebcombaseUrl(Context context, String host) {
        boolean isSuccessful = true;
        // Empty strings are rejected like null, so this setter never stores an empty URL.
        if ((context != null) && (host != null) && (host.length() > 0)) {
            try {
                // commit() writes synchronously and returns whether the change reached storage,
                // which becomes the result.
                isSuccessful = context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).edit()
                        .putString(Constants.WEBCOMBASE_URL, host).commit();
            } catch (Exception e) {
                Log.e(TAG, "SettingsUtils::setWebcombaseUrl():: exception = ", e);
                isSuccessful = false;
            }
        } else {
            throw new IllegalArgumentException("The context and the host cannot be null or empty");
        }
        return isSuccessful;
    }

    /**
     * Get the Authentication Url to open authentication page.
     * 
     * @param context
     *            provide context
     * @return url of the authentication
     */
    public static String getAuthUrl(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null");
        }

        String authUrl = null;
        try {
            // Null when nothing is stored or when the read throws.
            authUrl = context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).getString(
                    Constants.AUTH_URL,
                    null);
        } catch (Exception e) {
            Log.e(TAG, "SettingsUtils::getAuthUrl()::exception = ", e);
        }
        return authUrl;
    }

    /**
     * 
     * Sets the authentication page Url
     * 
     * @param context
     *            provide context
     * @param authPageUrl
     *            set the Url of authentication
     * @return true if Authentication Url was successfully set otherwise false.
     */
    public static boolean setAuthUrl(Context context, String authPageUrl) {
        boolean isSuccessful = true;
        // Same rule as the other URL setters: null or empty input throws instead of being stored.
        if ((context != null) && (authPageUrl != null) && (authPageUrl.length() > 0)) {
            try {
                isSuccessful = context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).edit()
                        .putString(Constants.AUTH_URL, authPageUrl).commit();
            } catch (Exception e) {
                Log.e(TAG, "SettingsUtils::setAuthUrl()::exception = ", e);
                isSuccessful = false;
            }
        } else {
            throw new IllegalArgumentException("The context and auth cannot be null or empty");
        }

        return isSuccessful;
    }

    /**
     * Get the Upload content URL
     * 
     * @param context
     *            provide context
     * @return url of the upload content
     */
    public static String getUploadURL(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null");
        }

        String uploadURL = null;
        try {
            // Null when nothing is stored or when the read throws.
            uploadURL = context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).getString(
                    Constants.UPLOAD_URL,
                    null);
        } catch (Exception e) {
            Log.e(TAG, "SettingsUtils::getUploadURL()::exception = ", e);
        }
        return uploadURL;
    }

    /**
     * Sets the upload content URL
     * 
     * @param context
     *            provide context
     * @param uploadContentUrl
     *            set the Upload URL 
     * @return true if UploadURL was successfully set otherwise false.
     */

    public static boolean setUploadURL(Context context, String uploadContentUrl) {
        boolean isSuccessful = true;
        // Null or empty input throws; nothing is written in that case.
        if ((context != null) && (uploadContentUrl != null) && (uploadContentUrl.length() > 0)) {
            try {
                isSuccessful =
                        context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).edit()
                                .putString(Constants.UPLOAD_URL, uploadContentUrl).commit();
            } catch (Exception e) {
                Log.e(TAG, "SettingsUtils::setAuthUrl()::exception = ", e);
                isSuccessful = false;
            }
        } else {
            throw new IllegalArgumentException("The context and auth cannot be null or empty");
        }

        return isSuccessful;
    }

    /**
     * Get the Camera Module
     * 
     * @param context
     *            provide context
     * @return For default it returns CAMERA_FACING_FRONT
     * Camera.CameraInfo.CAMERA_FACING_FRONT
     */

    @SuppressWarnings("deprecation")

    public static int getCameraFacing(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null");
        }

        // Front camera is the result both when nothing is stored and when the read throws.
        int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            // getInt throws if the key holds a value of another type; the catch then keeps the
            // front camera default.
            cameraFacing =
                    context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).getInt(
                            Constants.SETTINGS_CAMERA_FACING,
                            Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (Exception e) {
            Log.e(TAG, "SettingsUtils::getCameraFacing():: exception = ", e);
        }
        return cameraFacing;
    }

    /**
     * Set the Camera Module
     * @param context
     *            provide context
     * @param cameraFacing
     *            if Camera is Front View or Back View
     * @return true if Camera was successfully set otherwise false.
     */
    
    @SuppressWarnings("deprecation")

    public static boolean setCameraFacing(Context context, int cameraFacing) {
        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null or empty");
        }

        // A value other than front or back returns false rather than throwing, the same result as
        // a failed write.
        boolean isSuccessful = false;
        // Any other value than front or back is rejected without being stored
        if ((cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                || (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
            try {
                isSuccessful =
                        context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).edit()
                                .putInt(Constants.SETTINGS_CAMERA_FACING, cameraFacing).commit();
            } catch (Exception e) {
                Log.e(TAG, "SettingsUtils::setCameraFacing():: exception = ", e);
            }
        }
        return isSuccessful;
    }

    // Mute
    public static boolean isMute(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context cannot be null");
        }

        // Not muted both when nothing is stored and when the read throws.
        boolean isMute = false;
        try {
            isMute =
                    context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).getBoolean(
                            Constants.SETTINGS_MUTE,
                            false);
        } catch (Exception e) {
            Log.e(TAG, "SettingsUtils::isMute():: exception = ", e);
        }
        return isMute;
    }

    /**
     * Mute/UnMute
     * 
     * @param context
     *            provide context
     * @param mute
     *            set the mute/unmute
     * @return true if Mute was Set otherwise false.
     */
    public static boolean setMute(Context context, boolean mute) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "The context cannot be null or empty and cameraFacing should be android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT or android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK");
        }

        boolean isSuccessful = false;
        try {
            // commit() writes synchronously; its result tells the caller whether the flag was
            // saved.
            isSuccessful =
                    context.getSharedPreferences(Constants.SETTINGS_WEBCOM_SDK, Context.MODE_PRIVATE).edit()
                            .putBoolean(Constants.SETTINGS_MUTE, mute).commit();
        } catch (Exception e) {
            Log.e(TAG, "SettignsUtils::setMute():: exception = ", e);
        }
        return isSuccessful;
    }

}
