/*
 * Application subclass holding a shared fixed pool of four worker threads.
 */
package com.zalletor.airsend.android;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeemApplication extends Application {

    ExecutorService executorService = Executors.newFixedThreadPool(4);
}
