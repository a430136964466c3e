// Runs the app as Android does, under Robolectric (the start command and the tests use it): launches the activity
// that the manifest's launcher intent names and drives the main looper while the app's worker threads run.
package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppRunner {
    private AppRunner() {
    }

    /** Starts the launcher activity through the launcher intent of the app's package. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds; false after the timeout. The looper's clock moves on as fast as
     * the real one, so that delayed work runs too.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step(20);
            if (condition.getAsBoolean())
                return true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the screen's texts stay the same for quietMs (at most timeoutMs). */
    public static void settle(Activity activity, long quietMs, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            step(50);
            List<String> now = visibleTexts(activity.getWindow().getDecorView());
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > quietMs) {
                return;
            }
        }
    }

    /** The texts of the shown TextViews, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void step(long ms) {
        long real = System.currentTimeMillis(), clock = SystemClock.uptimeMillis();
        sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // each frame that the views ask for moves the looper's clock on by itself (an animation by a few hundred ms
        // at once): the real clock catches up, so that work timed by both clocks (a search's typing pause) runs
        sleep(SystemClock.uptimeMillis() - clock - (System.currentTimeMillis() - real));
    }

    private static void sleep(long ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
