/*
 * Keeps constructors and calls that need Android 8 or 9 behind @TargetApi, so callers must check
 * the version first. For example, AccessScreen checks SDK_INT >= P before building a biometric
 * prompt.
 */
package com.zalmetro.mycalendar;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import java.util.concurrent.Executor;

public final class PlatformApi {
    private PlatformApi() {}

    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static BiometricPrompt.Builder biometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static Executor mainExecutor(MainActivity activity) {
        return activity.getMainExecutor();
    }
}
