/*
 * Runs the process-wide setup. attachBaseContext runs before onCreate, so crash reporting is
 * configured first, reading its host and an opt-out flag from Sets. onCreate then sets up
 * settings, logging, analytics, first-install work, language, emoji and push, and keeps a static
 * reference to the instance for getContext(). Lifecycle callbacks count the resumed activities.
 * When that count drops to zero, a background thread waits, checks again that the app is still in
 * the background, starts the floating button service and destroys the custom sticker loader.
 */
package com.melvevex.stickersvk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.services.ServiceFloatingButton;
import com.melvevex.stickersvk.services.ServiceNewItemsChecker;
import com.melvevex.stickersvk.utils.Analytics;
import com.melvevex.stickersvk.utils.CustomStickersLoader;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;
import com.yandex.metrica.push.YandexMetricaPush;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.LimiterConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class App extends MultiDexApplication {
    
    /**
     * Assigned in onCreate, so getContext() returns null while attachBaseContext and
     * setCrashReporter run.
     */
    private static App mAppInstance;
    /**
     * Set true only on the launch that finds no stored "installed" flag; the backgrounded thread
     * in onStopApp clears it after its extra wait.
     */
    public static boolean isFirstLaunch;
    
    public static App getContext() {
        return mAppInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Sets is initialised before anything else in onCreate because the install check and the
        // crash-report settings read from it.
        Sets.getInstance().init(this);

        MyLog.init("vkstick");
        MyLog.IS_ENABLED = false;
        MyLog.WRITE_TO_FILE = false;
        mAppInstance = this;
        
        Analytics.setup(this);

        // new app Installed!
        if(!Sets.getBoolean("installed", false)) {
            // The flag is stored at once, so this block runs only on the first launch that finds
            // it missing.
            isFirstLaunch = true;
            Sets.set("installed", true);
            ServiceNewItemsChecker.initNotificationTime();
            CommonUtils.registerPushChannel(getBaseContext());
            
            Analytics.sendReport("Installed", getString(R.string.install_source));
        }

        appBackgroundedDetector();

        // crash lib listener
        MyLog.setAcraListener(new MyLog.AcraListener() {
            // Both callbacks report silently, so logged errors are sent without stopping the app;
            // any given text is attached as custom data first so it goes with the report.
            @Override
            public void onErrorWithText(String text, Throwable t) {
                if(text!=null) {
                    ACRA.getErrorReporter().putCustomData("error_text", text);
                }
                ACRA.getErrorReporter().handleSilentException(t);
            }

            @Override
            public void onError(Throwable t) {
                ACRA.getErrorReporter().handleSilentException(t);
            }
        });

        CommonUtils.initializeLanguage(getContext());
        
        // install Emoji lib
        try {
            // A failure to install the emoji provider is reported and swallowed, so the rest of
            // startup still runs.
            EmojiManager.install(new IosEmojiProvider());
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        YandexMetricaPush.init(getApplicationContext());
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Running here, before onCreate, lets the crash reporter catch failures during the rest of
        // startup, including onCreate itself.
        setCrashReporter(base);
    }

    /**
     * Configures ACRA crash reporting
     */
    private void setCrashReporter(Context base) {
        // Sets is initialised here as well because this runs before onCreate; the super call above
        // has already attached the base context that `this` needs.
        Sets.getInstance().init(this);
        final String defUrl = "http://crash-reports.example/reports/crash_report.php";
        String url = defUrl;
        String source = "";
        // If reading the stored host or the string resource throws, the empty catch keeps the
        // built-in host and an empty source.
        try {
            url = Sets.getString("crash_report_host", defUrl);
            source = getString(R.string.install_source);
        } catch (Exception e) {
        }

        // Only a stored true value skips ACRA.init; when the key is missing or false, crash
        // reporting stays on.
        if(Sets.has("disable_acra") && Sets.getBoolean("disable_acra", false))
            return;
        
        // The excluded settings sections and the shared-preference keys named after tokens are
        // left out of every report.
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(base)
                .setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.KEY_VALUE_LIST)
                .setExcludeMatchingSettingsKeys("SETTINGS_SYSTEM", "SETTINGS_SECURE", "DEVICE_FEATURES", "DUMPSYS_MEMINFO")
                .setExcludeMatchingSharedPreferencesKeys("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", "token");

        // The install source goes into a query parameter, so an empty source gives a URI that ends
        // in "?source=".
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
            .setUri(url + "?source=" + source)
            .setHttpMethod(HttpSender.Method.POST)
            .setEnabled(true);

        // Limits reports to three per exception class and three failed sends, and resets these
        // limits after an app update.
        builder.getPluginConfigurationBuilder(LimiterConfigurationBuilder.class)
            .setExceptionClassLimit(3)
            .setFailedReportLimit(3)
            .setResetLimitsOnAppUpdate(true)
            .setEnabled(true);

        // The dialog uses the app's own title, text and theme resources.
        builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class)
            .setResTitle(R.string.crash_dialog_title)
            .setResText(R.string.crash_dialog_text)
            .setResTheme(R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setEnabled(true);

        ACRA.init(this, builder);
    }
    
    /*
     * Detect if App was backgrounded/stoped
     */
    int resumedActivityCount = 0;
    /**
     * Android pauses the old activity before it resumes the next one, so a switch between
     * activities takes the count 1 → 0 → 1. A zero count alone therefore does not mean the app is
     * in the background, and onStopApp checks again after a delay.
     */
    private void appBackgroundedDetector() {

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
            }
            
            @Override
            public void onActivityStarted(Activity activity) {
            }
            
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivityCount++;
            }
            
            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivityCount--;
                // Only the pause that brings the count to zero starts the background check.
                if (resumedActivityCount == 0) {
                    onStopApp();
                }
            }
            
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
            
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });
    }
    
    /**
     * On a background thread, the work waits about 3 s in total before the loader is destroyed, or
     * about 6 s while isFirstLaunch is set. It stops at either check if an activity has been
     * resumed in the meantime.
     */
    private void onStopApp() {
        new Thread() {
            public void run() {
                // This first wait lets a switch between activities finish, so a new activity can
                // resume before the floating button service is started.
                Utils.sleep(1500);
                if (getActivitiesCount() != 0)
                    return;
                ServiceFloatingButton.startOnAppBackgrounded(App.this);
                // A second wait and check, so returning to the app soon after it was backgrounded
                // keeps the sticker loader alive.
                Utils.sleep(1500);
                if (getActivitiesCount() > 0)
                    return;
                if (isFirstLaunch) {
                    // Only the first background check of a fresh install waits the extra 3 s; the
                    // flag is cleared after that wait.
                    Utils.sleep(3000);
                    isFirstLaunch = false;
                }
                MyLog.log("App stopped");
                CustomStickersLoader.destroy();
            };
        }.start();
    }
    
    /**
     * Also read from the onStopApp background thread to decide whether the app is still in the
     * background.
     */
    public int getActivitiesCount() {
        return resumedActivityCount;
    }
}
