/*
 * Holds the name of the shared preferences file and the keys under which the settings utilities
 * store the URLs, the camera facing and the mute flag.
 */
package com.orange.webcomsdk.settings;

/**
 * This class contain all constants related to settings  
 *
 */
public class Constants {
    /**
     * Used as the preferences file name, not as a key.
     */
    public static final String SETTINGS_WEBCOM_SDK = "SETTINGS_WEBCOM_SDK";
    public static final String WEBCOMBASE_URL = "WEBCOMBASE_URL";
    public static final String AUTH_URL = "SETTINGS_AUTH_URL";
    public static final String UPLOAD_URL = "SETTINGS_UPLOAD_URL";
    public static final String SETTINGS_CAMERA_FACING = "SETTINGS_CAMERA_FACING";
    public static final String SETTINGS_MUTE = "SETTINGS_MUTE";
}
