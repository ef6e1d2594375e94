/*
 * Holds the process-wide state in static fields: the context, the settings, the SIP manager and
 * the web server provider. These are set in onCreate before any of them is used. Lifecycle
 * callbacks count the activities that are started and those that are resumed. The foreground and
 * on-screen checks read these counts. When an account exists, onCreate opens the SIP stack, which
 * reads its settings back through getSettings, and then starts the SIP servers manager.
 */
package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.jalvatra.pjsipwrapper.PJSIPSipManager;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipServersManager;
import com.jalvatra.util.Log;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.http.WAServersProvider;

/**
 * The application: holds the settings, the SIP manager and the web server provider, counts the
 * started and resumed activities, and with a logged-in account opens the SIP stack and asks for the
 * SIP servers at start.
 */
public class VippieApplication extends Application {

    private static Context sContext;
    private static Settings sSettings;
    private static PJSIPSipManager sSipManager;
    private static WAServersProvider sWAServersProvider;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped.
     */
    private static int sStartedActivities;
    /**
     * Raised in onActivityResumed and lowered in onActivityPaused.
     */
    private static int sResumedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // Must come before the SIP stack is opened, because PJSIPSipManager.open reads
        // getSettings().
        sSettings = new Settings(sContext);
        sWAServersProvider = new WAServersProvider();
        sStartedActivities = 0;
        sResumedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
                sStartedActivities++;
            }

            public void onActivityResumed(Activity activity) {
                sResumedActivities++;
            }

            public void onActivityPaused(Activity activity) {
                sResumedActivities--;
            }

            public void onActivityStopped(Activity activity) {
                sStartedActivities--;
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        if (Authenticator.hasAccount(sContext)) {
            try {
                // open(true) also registers the account once the stack runs.
                getSipManager().open(true);
            } catch (ISipManager.SipManagerException e) {
                // The failure is only logged, and onCreate goes on to the servers manager.
                Log.e("Cannot open the SIP stack", e);
            }
            // Runs whether or not the stack opened.
            SipServersManager.getInstance().init(false);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static Settings getSettings() {
        return sSettings;
    }

    /**
     * Created lazily, and synchronized so concurrent callers get one instance; building it loads
     * the native library.
     */
    public static synchronized ISipManager getSipManager() {
        if (sSipManager == null) {
            sSipManager = new PJSIPSipManager();
        }
        return sSipManager;
    }

    /**
     * Registers the account of the open SIP stack.
     */
    public static void register() {
        ((PJSIPSipManager) getSipManager()).register();
    }

    public static WAServersProvider getWAServersProvider() {
        return sWAServersProvider;
    }

    public static boolean isApplicationInForeground() {
        // True while at least one activity is between onStart and onStop.
        return sStartedActivities > 0;
    }

    public static boolean isApplicationOnScreen() {
        // True while at least one activity is between onResume and onPause.
        return sResumedActivities > 0;
    }
}
