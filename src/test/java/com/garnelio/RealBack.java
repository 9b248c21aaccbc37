package com.garnelio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Back as the platform handles it: Robolectric's own Activity shadow only finishes the activity,
 * where Android first pops the fragment back stack. Use with @Config(shadows = RealBack.class).
 */
@Implements(Activity.class)
public class RealBack extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        reflector(Platform.class, activity).onBackPressed();
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        void onBackPressed();
    }
}
