package com.orange.webcom_communication_sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
