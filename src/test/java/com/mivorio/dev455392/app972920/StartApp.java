/*
 * Runs as a single Robolectric test that starts the stub server and opens the home activity from
 * the package's launch intent. It can follow one home list entry to another activity, then prints
 * that screen's visible texts to standard output and saves its drawn pixels as a PNG. The server
 * is stopped in a finally block whether launch succeeds or throws. The AppServices held in the
 * static field is settled after each activity is set up, before the screen is read.
 */
package com.mivorio.dev455392.app972920;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import com.mivorio.stubs.MediaStoreStub;
import com.mivorio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-ins under stubs/ (the stream and file server on
 * -Dstub.port, the media provider), launches the home page, taps the page named by -Dpage if one
 * is given, prints the texts on the screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Static so the static idle helper can reach it. launch assigns it before idle is first
     * called.
     */
    private static AppServices services;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            launch();
        } finally {
            server.stop();
        }
    }

    private void launch() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStoreStub.AUTHORITIES);
        // A device with its shared storage mounted, where downloads and sounds go
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's services run as on a device
        services = new AppServices();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through create, start and resume, so its views exist before the
        // list is searched.
        Activity activity = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        idle();

        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            // A page given without a dot is taken as a class in the app package, so "X" becomes
            // the package name plus ".X". The full name must appear in home_page_classes, and its
            // position there is also the list row that is clicked.
            String name = page.contains(".") ? page : activity.getPackageName() + "." + page;
            int position = Arrays.asList(activity.getResources().getStringArray(R.array.home_page_classes)).indexOf(name);
            if (position < 0) {
                throw new IllegalArgumentException("The home page lists no page " + page);
            }
            // The first child of the content frame is taken as the home list; getChildAt(position)
            // is the row view only while rows up to that position are laid out on screen.
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            list.performItemClick(list.getChildAt(position), position, position);
            // The click only records the intent it starts. The target activity is built from that
            // intent's component class name and set up here.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            services.settle();
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size; native graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        File png = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void idle() {
        services.settle();
    }

    /**
     * Walks the view tree depth first, skips any view that is not VISIBLE together with all its
     * children, and prints each non-empty TextView text indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
