/*
 * Plays Android's part as the host of the app under Robolectric: starts the launcher activity
 * that the manifest names, and builds each activity the app asks for, as Android would.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public final class Host {
    private Host() {
    }

    /** The launcher activity of the manifest, built and resumed. */
    public static Activity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return build(launch);
    }

    /** Runs the main looper until the app asks for an activity, then builds that one. */
    public static Activity next() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return build(intent);
            }
            pause();
        }
        throw new AssertionError("the app started no activity");
    }

    /** Runs what the main looper holds, and what the app's threads post to it meanwhile. */
    public static void idle() {
        // Runs the main looper 21 times, 10 ms apart, and then stops, so work posted later waits
        // for the next call, unlike Android, whose main looper runs continuously.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    public static Activity build(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = intent.getComponent();
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(top));
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of a finished activity to the one that started it for a result. */
    public static void returnResult(Activity parent, Activity finished) {
        // Unlike Android, which delivers a finished activity's result to its parent by itself,
        // nothing is delivered here until a test calls this.
        shadowOf(parent).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }
}
