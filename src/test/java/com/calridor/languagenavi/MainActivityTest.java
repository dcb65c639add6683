/*
 * Robolectric tests that drive MainActivity through its views and check the outcome in
 * PreferenceStore, started intents, toasts and the accessibility service's overlay windows. The
 * TestApp helpers imported statically set up the target app, the service and its events. The tests
 * share the application's stored settings with the activity, so values written before start() are
 * the ones it loads. After each test the billing store is emptied.
 */
package com.calridor.languagenavi;

import static android.os.Looper.getMainLooper;
import static com.calridor.languagenavi.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calridor.languagenavi.helper.PreferenceStore;
import com.calridor.languagenavi.model.Language;
import com.calridor.languagenavi.services.AccessibilityService;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.fabric.sdk.android.Fabric;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.TextNodeShadow.class)
public class MainActivityTest {
    private final PreferenceStore preferences = new PreferenceStore(RuntimeEnvironment.getApplication());

    @After
    public void unpaid() {
        // Clears any purchase a test placed in the store, so the next test starts unpaid.
        BillingClient.setPurchasesForTest();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work posted during set-up, including the spinners' first selection
        // callbacks.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Selects by visible label, since positions depend on which launcher activities are installed.
     */
    private static void chooseApp(Activity activity, String label) {
        Spinner apps = activity.findViewById(R.id.appSpinner);
        for (int i = 0; i < apps.getCount(); i++) {
            if (apps.getItemAtPosition(i).toString().equals(label)) {
                select(activity, R.id.appSpinner, i);
            }
        }
    }

    @Test
    public void theServiceFollowsTheAppAndPairChosenOnTheScreen() throws Exception {
        installReader();
        preferences.setTranslationServer(SERVER);
        MainActivity activity = start();
        chooseApp(activity, "Reader");
        // Choosing the app by label stores its package as the scan target.
        assertEquals(APP, preferences.getScanPackageName());
        select(activity, R.id.fromLanguageSpinner, Language.SPANISH.ordinal());
        select(activity, R.id.toLanguageSpinner, Language.ENGLISH.ordinal());
        assertTrue(((Switch) activity.findViewById(R.id.ocrSwitch)).isChecked());
        activity.findViewById(R.id.accessibilitySettingsButton).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AccessibilityService service = connectService();
        // The window count is taken before the event, so the check counts only the windows the
        // event adds.
        int windows = windows().size();
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, node(null, "Buenos días", 10, 100, 310, 140));
        assertEquals("overlay and OCR panel", windows + 2, windows().size());
        awaitTranslations(service);
        // With Spanish to English chosen on the screen, the first overlay item shows the
        // translated text.
        assertEquals("Good morning", items(service).get(0).displayText.toString());
    }

    @Test
    public void theOcrSwitchSetsTheAppAndTheDefaultForTheNextApp() {
        installReader();
        preferences.setScanPackageName(APP);
        preferences.setOcrEnabledForApp(APP, true);
        MainActivity activity = start();
        Switch ocr = activity.findViewById(R.id.ocrSwitch);
        assertTrue(ocr.isChecked());
        // The change goes through onCheckedChanged because it differs from the stored value, so
        // both the app's value and the default turn off.
        ocr.setChecked(false);
        assertFalse(preferences.isOcrEnabledForApp(APP));

        // An app without its own setting gets the default the switch left.
        chooseApp(activity, activity.getString(R.string.app_name));
        // The app's own package had no OCR setting, so selecting it copied in the default that the
        // switch just set to off.
        String chosen = preferences.getScanPackageName();
        assertEquals(activity.getPackageName(), chosen);
        assertTrue(preferences.hasOcrSettingForApp(chosen));
        assertFalse(ocr.isChecked());
    }

    @Test
    public void withNoWindowRootForASecondTheServiceStartsTheScreenAsAStub() throws Exception {
        choose(APP, Language.ENGLISH, Language.SPANISH, false);
        AccessibilityService service = connectService();
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, node(null, "Good morning", 10, 100, 310, 140));
        // The real sleep and the looper clock advanced by a second together give the second
        // without a window root that the test's name refers to.
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent stub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), stub.getComponent().getClassName());
        // The stub is started from the service rather than from an activity, which is why it needs
        // a new task.
        assertTrue((stub.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only create() runs, with the stub intent and its extra, so the activity finishes and
        // never sets its content view.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, stub).create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.appSpinner));
    }

    @Test
    public void theNotificationsShutDownEndsTheOverlay() throws Exception {
        choose(APP, Language.ENGLISH, Language.SPANISH, false);
        AccessibilityService service = connectService();
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, node(null, "Good morning", 10, 100, 310, 140));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's first action clears the scan package.
        notification.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNull(preferences.getScanPackageName());

        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, node(null, "Good morning", 10, 100, 310, 140));
        // With no app chosen, a later event opens no window and the foreground state stays
        // stopped.
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theSwitchesReachAnalyticsAndCrashReporting() {
        preferences.setAnalyticsEnabled(false);
        preferences.setCrashReportingEnabled(false);
        MainActivity activity = start();
        assertFalse(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());

        // Each click toggles a switch from off to on, and the listener passes the new value to
        // AnalyticsHelper.
        activity.findViewById(R.id.analyticsSwitch).performClick();
        activity.findViewById(R.id.crashReportingSwitch).performClick();
        assertTrue(preferences.isAnalyticsEnabled());
        assertTrue(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());
        assertTrue(preferences.isCrashReportingEnabled());
        // Turning crash reporting on is seen as a Crashlytics kit registered with Fabric.
        assertNotNull(Fabric.getKit(Crashlytics.class));
    }

    @Test
    public void miuiIsFoundOnceAndItsSettingsAreRecorded() {
        MainActivity activity = start();
        // A fresh run finds no MIUI package, so the MIUI buttons stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.miuiAutoStartButton).getVisibility());
        PackageInfo security = new PackageInfo();
        security.packageName = "com.miui.securitycenter";
        shadowOf(activity.getPackageManager()).installPackage(security);
        // Installing the security center alone changes nothing, because the ROM check already ran
        // and its flag is stored.
        assertFalse(start().findViewById(R.id.miuiAutoStartButton).isShown());

        // Clearing the flag makes the next start run the check again, which now finds MIUI.
        preferences.setMiuiRomChecked(false);
        activity = start();
        assertTrue(preferences.isMiuiModeEnabled());
        ShadowActivity shadow = shadowOf(activity);
        Button autoStart = activity.findViewById(R.id.miuiAutoStartButton);
        autoStart.performClick();
        // A cancelled result still marks auto start as done, because onActivityResult ignores the
        // result code for this request.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Button power = activity.findViewById(R.id.miuiPowerButton);
        power.performClick();
        ShadowActivity.IntentForResult powerSettings = shadow.getNextStartedActivityForResult();
        assertEquals("miui.intent.action.POWER_HIDE_MODE_APP_LIST", powerSettings.intent.getAction());
        shadow.receiveResult(powerSettings.intent, Activity.RESULT_CANCELED, null);

        assertTrue(preferences.isMiuiAutoStartEnabled());
        assertTrue(preferences.isMiuiPowerRestrictionsRemoved());
        assertEquals(activity.getString(R.string.miui_auto_start_done), autoStart.getText().toString());
        assertEquals(activity.getString(R.string.miui_power_done), power.getText().toString());
    }

    @Test
    public void purchasesEndUnpaidUnlessTheStoreHoldsOne() {
        MainActivity activity = start();
        View purchase = activity.findViewById(R.id.purchaseButton);
        assertEquals(View.VISIBLE, purchase.getVisibility());
        purchase.performClick();
        // With an empty store, the click ends unpaid and no toast appears.
        assertNull(ShadowToast.getLatestToast());

        // The store now holds the product the button asks for, so both the thank-you runnable and
        // the hide callback run.
        BillingClient.setPurchasesForTest(new Purchase("full_version", "token"));
        purchase.performClick();
        assertEquals(activity.getString(R.string.purchase_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, purchase.getVisibility());
    }
}
