package com.garnelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The host's part in a run: what a user and the device do to start the app from its manifest. */
public final class AppRun {

    private AppRun() {
    }

    /** Grants every permission the manifest asks for and the overlay, as the user would. */
    public static void grantAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the launcher activity and runs the main looper until it hands on to HomeActivity. */
    public static ActivityController<WelcomeActivity> welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup();
    }

    public static ActivityController<HomeActivity> home() throws Exception {
        grantAll();
        ActivityController<WelcomeActivity> welcome = welcome();
        idle(2000);
        return next(welcome.get(), HomeActivity.class);
    }

    /** Builds the activity that {@code from} started last, as the system would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(100);
        return controller;
    }

    /** Plays the far end: the engine's up-call, exactly as the native side makes it. */
    public static int engine(String signal, Object... args) throws Exception {
        java.lang.reflect.Method callBack = com.garnelio.connect.PhoneJNI.class.getDeclaredMethod("guiCallBack", String.class, Object[].class);
        callBack.setAccessible(true);
        int result = (Integer) callBack.invoke(com.garnelio.connect.PhoneJNI.instance(), signal, args);
        idle(100);
        return result;
    }

    /** A user's tap: a pause first, so the app's double-click guards let it through. */
    public static void click(View view) {
        idle(1000);
        view.performClick();
        idle(100);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Writes a PNG of what the activity shows under target/screens/. */
    public static void shot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
