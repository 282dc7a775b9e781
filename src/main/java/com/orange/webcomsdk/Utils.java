package com.orange.webcomsdk;

import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Utils provides some utility functions to escape and to unescape strings corresponding to UNC name for a Webcombase child sub-tree.<br>
 *<p>
 * - The following characters are not accepted in Webcombase UNC child sub-tree name: forward slash (/), period (.), hash (#), dollar ($), and square brackets ([]).<br>
 * The name is URL encoded and the remaining forbidden characters are replaced by substitute Unicode characters.<br>
 *<p>
 * - For example, the string "example.hashtag" contains the period (.) character and therefore must be escaped, ie. "example\u03c0hashtag".
 *
 */
public class Utils {

    /**
     * TAG used for log info
     */
    private static final String TAG = "Utils";

    /**
     * application instance id generated only once during a session
     */
    private static String sAppInstanceId = null;

    /**
     * Return unique identifier for the instance of the application generated only once during a session
     */
    public static String appInstanceId() {
        try {
            // Created on the first call and kept in a static field, so every later call in the
            // same process returns the same UUID.
            if (sAppInstanceId == null) {
                sAppInstanceId = UUID.randomUUID().toString();
	        }
        } catch(Exception e) { Log.e(TAG, "appInstanceId[Exception]=", e); }
        return sAppInstanceId;
    }

    /**
     * escape special character in child sub-tree name before using it to create a new Webcombase
     */
    public static String escapeChildPath(String path) {
        String escapedPath = path;
        try {
            // Trimming runs before encoding, so leading and trailing spaces are lost and not
            // restored on unescape. A null path fails here and null is returned.
            escapedPath = escapedPath.trim();
            escapedPath = URLEncoder.encode(escapedPath, "UTF-8");
            escapedPath = escapedPath.replace(".","\u03c0");
            escapedPath = escapedPath.replace("#","|");
            escapedPath = escapedPath.replace("$","\u20ac");
            escapedPath = escapedPath.replace("[","\u221e");
            escapedPath = escapedPath.replace("]","\u00a3");
        } catch(Exception e) { Log.e(TAG,"escapeChildPath[Exception]=", e);}
        return escapedPath;
    }

    /**
     * un-escape special character in child sub-tree name to get correct path name 
     */
    public static String unEscapeChildPath(String escapedpath) {
        String escapedPath = escapedpath;
        try {
            // The substitutions are reversed before decoding, so that decoded characters are
            // left as they are. A malformed %-sequence throws, and the name is returned with the
            // substitutions reversed but not decoded.
            escapedPath = escapedPath.replace("\u03c0",".");
            escapedPath = escapedPath.replace("|","#");
            escapedPath = escapedPath.replace("\u20ac","$");
            escapedPath = escapedPath.replace("\u221e","[");
            escapedPath = escapedPath.replace("\u00a3","]");
            escapedPath = URLDecoder.decode(escapedPath, "UTF-8");
        } catch(Exception e) { Log.e(TAG,"unEscapeChildPath[Exception]=", e);}
        return escapedPath;
    }
}
