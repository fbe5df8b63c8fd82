package com.mivorio.dev455392.app972920;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The platform's managed dialogs (prepared at each showing, dismissed when removed, restored
 * after a rotation), which Robolectric's ShadowActivity replaces with its own. A sandbox keeps the
 * shadow it first made for an activity class, so a test class using this one runs in a sandbox of
 * its own (an instrumented package of its own in its @Config).
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
