/*
 * Application subclass holding one OkHttpClient shared app-wide.
 */
package com.melraro.android.aikanbaobei.tv;

import android.app.Application;

import okhttp3.OkHttpClient;

public class TheApp extends Application {
    public static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
}
