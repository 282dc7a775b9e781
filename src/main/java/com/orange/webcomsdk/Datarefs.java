package com.orange.webcomsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.firebase.client.Webcombase;
import com.orange.webcomsdk.settings.SettingsUtils;

/**
 * Datarefs is a Singleton class of Webcom SDK to Handle Connection parameters for Webcom.<br>
 * <p>
 * Datarefs getInstance(context) to create a new instance if there is none.<br>
 * Datarefs getInstance() return current instance or null is there is none.
 *
 */
public class Datarefs {

    /**
     * TAG used for log info
     */
    private static final String TAG = "Datarefs";

    /**
     * instance Singleton
     */
    private static Datarefs sInstance;

    /**
     * The base path for WebcomBase
     */
    private Webcombase mDatastore;

    /**
     * The mAuthServer string
     */
    private String mAuthServer;

    /**
     * The rooms path
     */
    private Webcombase mRooms;

    /**
     * The reach path
     */
    private Webcombase mReach;

    /**
     * The webrtc path
     */
    private Webcombase mWebrtc;

    /**
     * The sipPhoneNumbers path
     */
    private Webcombase mSipPhoneNumbers;

    /**
     * Callback interface to notify connection status.
     */
    public interface ConnectionCallback {
        /**
         * it's used to notify connection status
         * @param connected true is connected, false otherwise
         */
        public void onConnectationStatusChange(boolean connected);
    }

    /**
     * private constructor
     * @param context Android Context required by WebcomBase
     */
    private Datarefs(Context context) {
        // A null context is rejected here because the permission check below would swallow the
        // failure and report it as a missing permission.
        if (context == null) {
            throw new IllegalArgumentException("The context is null");
        }
        /*
         * Internet permission is mandatory for using WebcomBase
         */
        if (!isInternetPermissionGranted(context)) {
            // Thrown from the constructor, so no instance is stored and a later
            // getInstance(context) runs the check again.
            throw new SecurityException("Internet permission is not granted in the manifest!\n Please add the following line in your manifest:\n<uses-permission android:name=\"android.permission.INTERNET\" />");
        }
        init(context);
    }

    /**
     * get or create Singleton instance of Datarefs
     * @param context Android Context required by WebcomBase
     * @return Current instance or new instance if null
     */
    public static Datarefs getInstance(final Context context) {
        // The first context passed wins: later calls return the stored instance and ignore their
        // context until close() clears it.
        if (sInstance == null) {
            sInstance = new Datarefs(context);
        }
        return(sInstance);
    }

    /**
     * get Singleton instance of Datarefs
     * @return current instance
     */
    public static Datarefs getInstance() {
        // Null before the first getInstance(context) call and after close().
        return(sInstance);
    }

    /**
     * init base URL with Context
     */
    private void init(final Context context) {
        // A failure here is only logged. If it happens before mDatastore is set, initChildren
        // meets a null base and every child path stays null.
        try {
            // Each setting falls back to its built-in default only when it returns null.
            if (SettingsUtils.getWebcombaseUrl(context) != null) {
                Log.d(TAG, "(Datarefs::init)set mDatastore:" + SettingsUtils.getWebcombaseUrl(context));
                mDatastore  = new Webcombase(SettingsUtils.getWebcombaseUrl(context).toString());
            }
            else {
                Log.d(TAG, "(Datarefs::init)set mDatastore:" + "https://datastore.example/base/sandbox");
                mDatastore  = new Webcombase("https://datastore.example/base/sandbox");
            }
            if (SettingsUtils.getAuthUrl(context) != null) {
                mAuthServer = SettingsUtils.getAuthUrl(context);
            }
            else {
                mAuthServer = "https://datastore.example";
            }
            Log.d(TAG, "(Datarefs::init)set mAuthServer=" + mAuthServer);
        } catch(Exception e){Log.e(TAG,"Datarefs::init():: exception = "+e);}    
        // Runs outside the try, so the children are still derived when reading the auth URL failed
        // after the base was set.
        initChildren();
    }

    /**
     * init children path<br>
     * mDatastore must be set before
     */
    private void initChildren() {
        try {
            // All four children derive from mDatastore. Any setter that replaces the base rebuilds
            // them here, discarding paths set through setRooms, setReach, setWebrtc or
            // setSipPhoneNumbers.
            this.mRooms         = this.mDatastore.child("roomsList");
            this.mReach         = this.mDatastore.child("reach");
            this.mWebrtc        = this.mDatastore.child("webrtc");
            this.mSipPhoneNumbers  = this.mDatastore.child("sipPhoneNumbers");
       }catch(Exception e){Log.e(TAG,"Datarefs::initChildren():: exception = "+e);}    
    }

    /**
     * set base URL with String
     * @param url The base URL for WebcomBase
     * @return current Webcombase for the base path
     */
    private Webcombase _setWebcombaseUrl(String url) {
        try {
            Log.d(TAG, "Datarefs::setWebcombaseUrl()" + "url= " +  url);
            // If the new reference cannot be built, mDatastore and the children keep their
            // previous values and the old base is returned.
            this.mDatastore  = new Webcombase(url);
            initChildren();
        } catch(Exception e) { Log.e(TAG,"Datarefs::setWebcombaseUrl():: exception = "+e);}
        return mDatastore;
    }

    /**
     * get base URL with String
     * @return URL of the base path
     */
    private String _getWebcombaseUrl() {
        // Stays null when no base is set, e.g. after close().
        String webcombaseUrl = null;
        try {
            Log.d(TAG, "Datarefs::getWebcombaseUrl()");
            if (this.mDatastore != null) {
                webcombaseUrl = this.mDatastore.toString();
            }
        } catch(Exception e){ Log.e(TAG,"Datarefs::getWebcombaseUrl():: exception = "+e);}
        return webcombaseUrl;
    }

    /**
     * set base path with Webcombase
     * @param datastore The base path for WebcomBase 
     */
    private Webcombase _setDatastore(Webcombase datastore) {
        try {
            // A null datastore is stored as is. initChildren then fails on it, so the children
            // keep their previous references.
            this.mDatastore = datastore;
            initChildren();
        } catch(Exception e) { Log.e(TAG,"Datarefs::setDatastore():: exception="+e);}
        return this.mDatastore;
    }

    /**
     * get base URL with Webcombase
     * @return Webcombase for the base path
     */
    private Webcombase _getDatastore() {
        return this.mDatastore;
    }

    /**
     * set Authentication URL
     * @param mAuthServer URL of the Authentication server
     */
    private void _setAuthUrl(String mAuthServer) {
        this.mAuthServer = mAuthServer;
    }

    /**
     * get Authentication URL
     * @return the URL of Authentication server
     */
    private String _getAuthUrl() {
        return this.mAuthServer;
    }

    /**
     * set mRooms
     * @param mRooms mRooms
     */
    private void _setRooms(Webcombase mRooms) {
        this.mRooms = mRooms;
    }
    /**
     * get mRooms URL
     * @return mRooms
     */
    private Webcombase _getRooms() {
        return this.mRooms;
    }

    /**
     * set mReach
     * @param mReach mReach
     */
    private void _setReach(Webcombase mReach) {
        this.mReach = mReach;
    }

    /**
     * get mReach URL
     * @return mReach
     */
    private Webcombase _getReach() {
        return this.mReach;
    }

    /**
     * set mWebrtc
     * @param mWebrtc mWebrtc
     */
    private void _setWebrtc(Webcombase mWebrtc) {
        this.mWebrtc = mWebrtc;
    }

    /**
     * get mWebrtc URL
     * @return mWebrtc URL
     */
    private Webcombase _getWebrtc() {
        return this.mWebrtc;
    }

    /**
     * set mSipPhoneNumbers
     * @param mSipPhoneNumbers mSipPhoneNumbers
     */
    private void _setSipPhoneNumbers(Webcombase mSipPhoneNumbers) {
        this.mSipPhoneNumbers = mSipPhoneNumbers;
    }

    /**
     * get mSipPhoneNumbers URL
     * @return mSipPhoneNumbers URL
     */
    private Webcombase _getSipPhoneNumbers() {
        return this.mSipPhoneNumbers;
    }

    /**
     * Check if the "Internet" permission has been added in the manifest
     * 
     * @return true if the permissions is granted, false otherwise
     */
    private boolean isInternetPermissionGranted(Context ctx) {
        boolean perm = false;
        // Any failure of the check counts as not granted, which makes the constructor throw
        // SecurityException.
        try {
            String permission = "android.permission.INTERNET";
            // INTERNET is granted at install time when declared in the manifest, so this reflects
            // the manifest entry.
            int res = ctx.checkCallingOrSelfPermission(permission);
            perm = (res == PackageManager.PERMISSION_GRANTED);
        } catch(Exception e){ Log.e(TAG, "DataRefs::isInternetPermissionGranted():: exception =", e); }
        return perm;
    }

    /**
     * Clean all, and set all references to null
     */
    private void _close() {
        Log.d(TAG, "Connection.close");
        // Each reference is closed only if set, so this also works after an init that left some
        // paths null.
        if (mDatastore != null) {
            mDatastore.close();
        }
        if (mRooms != null) {
            mRooms.close();
        }
        if (mReach != null) {
            mReach.close();
        }
        if (mWebrtc != null) {
            mWebrtc.close();
        }
        if (mSipPhoneNumbers != null) {
            mSipPhoneNumbers.close();
        }
        // References are cleared only after closing. Clearing sInstance lets the next
        // getInstance(context) build a fresh instance, while code still holding this object sees
        // null paths.
        mSipPhoneNumbers = null;
        mWebrtc         = null;
        mReach          = null;
        mRooms       = null;
        mDatastore      = null;
        sInstance       = null;
    }

    /**
     * set base URL with String
     * @param url The base URL for WebcomBase
     * @return current Webcombase for the base path
     */
    public Webcombase setWebcombaseUrl(String url) {
        return this._setWebcombaseUrl(url);
    }

    /**
     * get base URL with String
     * @return URL of the base path
     */
    public String getWebcombaseUrl() {
        return this._getWebcombaseUrl();
    }

    /**
     * set base path with Webcombase
     * @param datastore The base path for WebcomBase 
     */
    public Webcombase setDatastore(Webcombase datastore) {
        return this._setDatastore(datastore);
    }

    /**
     * get base URL with Webcombase
     * @return Webcombase for the base path
     */
    public Webcombase getDatastore() {
        return this._getDatastore();
    }

    /**
     * set Authentication URL
     * @param authServer URL of the authentication server
     */
    public void setAuthUrl(String authServer) {
        this._setAuthUrl(authServer);
    }

    /**
     * get Authentication URL
     * @return the URL of authentication server
     */
    public String getAuthUrl() {
        return this._getAuthUrl();
    }

    /**
     * set rooms
     * @param rooms rooms
     */
    public void setRooms(Webcombase rooms) {
        this._setRooms(rooms);
    }

    /**
     * get rooms URL
     * @return rooms
     */
    public Webcombase getRooms() {
        return this._getRooms();
    }

    /**
     * set mReach
     * @param reach mReach
     */
    public void setReach(Webcombase reach) {
        this._setReach(reach);
    }

    /**
     * get mReach URL
     * @return mReach
     */
    public Webcombase getReach() {
        return this._getReach();
    }

    /*
     * set webrtc path
     * @param mWebrtc webrtc 
     */
    public void setWebrtc(Webcombase mWebrtc) {
        this._setWebrtc(mWebrtc);
    }

    /**
     * get mWebrtc URL
     * @return mWebrtc URL
     */
    public Webcombase getWebrtc() {
        return this._getWebrtc();
    }

    /**
     * set mSipPhoneNumbers
     * @param mSipPhoneNumbers mSipPhoneNumbers
     */
    public void setSipPhoneNumbers(Webcombase mSipPhoneNumbers) {
        this._setSipPhoneNumbers(mSipPhoneNumbers);
    }

    /**
     * get sipPhoneNumbers URL
     * @return sipPhoneNumbers URL
     */
    public Webcombase getSipPhoneNumbers() {
        return this._getSipPhoneNumbers();
    }

    /**
     * Clean all, and set all references to null
     */
    public void close() {
        this._close();
    }
}
