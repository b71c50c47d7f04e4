package com.brarano.finmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.AppPreferences;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, from the launcher intent, under Robolectric: prints the texts on the
 * screen and saves a screenshot to target/screenshot.png. Run by the README's start command; the
 * tests use {@link #start} and {@link #follow} to open screens the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * The server is started before JUnit runs, so the "apiRootUrl" property is already set when
     * the app first reads it.
     */
    public static void main(String[] args) throws Exception {
        startServer();
        // JUnitCore runs this class under RobolectricTestRunner because of its @RunWith.
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when every test passed, so the start command can report a
        // failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = start();
        // This is an effectively final copy for the lambda, since activity is reassigned below.
        Activity first = activity;
        // This waits up to 500 rounds (about 5 s); it returns early once the currency box exists.
        idle(() -> first.findViewById(R.id.cb_usd) != null, 500); // the first start's list loads in the background
        print(activity);
        // the first start's quick setup, as a user takes it: a currency, an account and a category, each then Next
        if (activity.findViewById(R.id.cb_usd) != null) {
            // The steps run in this order: currency, account, category. Each box is ticked before
            // Next is pressed.
            for (int choice : new int[]{R.id.cb_usd, R.id.cb_cash, R.id.cb_gifts}) {
                ((CheckBox) activity.findViewById(choice)).setChecked(true);
                // A condition that is always false runs all 100 rounds (about 1 s), giving the
                // background work time to finish.
                idle(() -> false, 100);
                activity.findViewById(R.id.btn_next).performClick();
                idle(() -> false, 100);
            }
            // getNextStartedActivity hands the intent over once, so it is read only here.
            activity = follow(shadowOf(activity).getNextStartedActivity()); // the setup's end opens the app anew
            idle(() -> false, 100);
            print(activity);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /** Idles the main looper until the condition holds, for the given rounds of 10 ms at most. */
    static void idle(BooleanSupplier done, int rounds) throws InterruptedException {
        // The condition is checked before each round, so a condition already true returns without
        // idling. The longest wait is rounds × 10 ms plus the looper work.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            // idle runs what is due on the main looper, and the sleep lets the request threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /** Opens the manifest's launcher intent and follows the activities it starts. */
    public static Activity start() {
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, the intent is null and follow returns
        // null.
        return follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Opens the activity of an intent, then each activity that it starts in turn; returns the last. */
    public static Activity follow(Intent intent) {
        Activity activity = null;
        while (intent != null) {
            try {
                // The intent must name its component, or getComponent() is null and this throws.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Runs what the new activity posted before asking whether it started another one.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop ends once an activity starts nothing. An activity that always starts
            // another would keep it going.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Starts the app past the first-run quick setup and opens a screen from the drawer, by its title. */
    public static Activity openFromDrawer(int titleRes) {
        // Marking the main activity as opened before start skips the quick setup.
        AppPreferences.setMainActivityOpened(true);
        Activity activity = start();
        ListView drawer = activity.findViewById(R.id.drawer);
        String title = activity.getString(titleRes);
        // Every item equal to the title is clicked. With no match nothing is clicked, and the
        // start screen is returned.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(drawer.getItemAtPosition(i))) {
                // No item view is passed, and the position doubles as the id.
                drawer.performItemClick(null, i, i);
            }
        }
        // Runs the click's work so the chosen screen is open on return.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts shown on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Both INVISIBLE and GONE hide the whole subtree, since children are only reached through
        // visible parents.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Only the text is read, never the hint; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The text is shown and the editor, whose own field may hold it too, has closed. */
    static boolean listed(Activity activity, String text) {
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        // The save label still being shown means the editor is open, so a match in its own field
        // doesn't count.
        return texts.contains(text) && !texts.contains(activity.getString(R.string.save));
    }

    /** Starts the stand-in server on a free port and names it beside the app (the "apiRootUrl" preference goes with logout). */
    public static BackendServer startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        BackendServer server = BackendServer.start(0);
        System.setProperty("apiRootUrl", server.getRootUrl());
        return server;
    }
}
