package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.melvevex.stickersvk.adapters.AdapterStickerSets;
import com.melvevex.stickersvk.entities.StickerSet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the server replacements, on a copy of stubs/data that a test may change.
 * Robolectric gives each test a new application, but the app's own singletons outlive it: they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedAppTest {
    protected Path data;

    /**
     * Runs before each test. The app's static state is cleared first, so no test sees singletons,
     * tokens or views left by the test before it.
     */
    @Before
    public void startServers() throws Exception {
        reset("com.melvevex.stickersvk.db.DBHelper", "Instance", null);
        reset("com.melvevex.stickersvk.api.Categories", "mInstance", null);
        reset("com.melvevex.stickersvk.vk.VkApi", "isTokenValidated", false);
        reset("com.melvevex.stickersvk.vk.VkApi", "mSelfId", "");
        reset("com.melvevex.stickersvk.vk.VkApi", "permissions", 0);
        reset("com.melvevex.stickersvk.api.Firebase", "mActiveHost", null);
        reset("com.melvevex.stickersvk.CommonUtils", "stickersDir", null);
        reset("com.melvevex.stickersvk.MainActivity", "instance", null);
        reset("com.melvevex.stickersvk.fragments.FragmentStickerSets", "instance", null);
        reset("com.melvevex.stickersvk.utils.CustomStickersLoader", "mInstance", null);
        reset("com.melvevex.stickersvk.services.ServiceFloatingButton", "IS_STARTED", false);
        reset("com.melvevex.stickersvk.services.ServiceFloatingButton", "imgButton", null);
        // Each test gets its own copy of stubs/data, so files a test rewrites never reach the next
        // test or the source tree.
        data = StubServers.copy(Paths.get("stubs/data"));
        StubServers.start(data);
    }

    @After
    public void stopServers() {
        StubServers.stop();
    }

    /**
     * Only static fields can be reset here: the value is set with a null target.
     */
    private static void reset(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Answers the image picker or chooser that the screen has just started with a file of the data server's tree. */
    protected void pickImage(Activity screen, String webFile) {
        // The started intent is taken off the shadow's queue. The screen must have started an
        // activity for result first, or this line fails.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(web(webFile).toFile())));
    }

    /** A file of the data server's tree, e.g. web("stickers-data.example/vkstickers/stickers.json"). */
    protected Path web(String path) {
        return data.resolve("web").resolve(path);
    }

    protected static void await(String what, java.util.function.BooleanSupplier condition) {
        // Fails the test after 20000 ms, that is 20 seconds, with the description in the message.
        assertTrue("timed out waiting: " + what, AppRunner.waitFor(condition, 20000));
    }

    protected static List<String> texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The English titles of the sets that the catalogue's adapter holds. */
    protected static List<String> setTitles(AdapterStickerSets adapter) {
        List<String> titles = new ArrayList<>();
        // Items of any other type in the adapter's list are skipped.
        for (Object item : adapter.getList())
            if (item instanceof StickerSet)
                titles.add(((StickerSet) item).getTitle());
        return titles;
    }

    protected static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Searches depth first and returns the first match in child order, or null. contentEquals
     * compares characters, so styled text matches as well.
     */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
