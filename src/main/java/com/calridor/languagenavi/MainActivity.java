/*
 * Settings screen that writes each choice into PreferenceStore as soon as it changes. onCreate
 * fills the app spinner from launcher activities and the language spinners from Language.values(),
 * then attaches this one activity as listener for every spinner, switch and button; the callbacks
 * tell the views apart by id. Buttons open system screens, and onActivityResult records their
 * outcome as preference flags that updateButtons turns into button visibility and text.
 * packageNames and the app labels are filled in step, so one spinner position indexes both. An
 * intent carrying the launchStub extra makes the activity finish before any of this runs.
 */
package com.calridor.languagenavi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.calridor.languagenavi.helper.AnalyticsHelper;
import com.calridor.languagenavi.helper.BillingHelper;
import com.calridor.languagenavi.helper.MiuiHelper;
import com.calridor.languagenavi.helper.PreferenceStore;
import com.calridor.languagenavi.model.Language;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's one screen: the settings the accessibility service reads.
 */
public final class MainActivity extends Activity implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Request codes keep the results of the three screens this activity starts apart in
     * onActivityResult, so each must differ from the others.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_MIUI_AUTO_START = 2;
    private static final int REQUEST_MIUI_POWER = 3;
    /**
     * Product id that the purchase button asks the billing helper for.
     */
    private static final String PRODUCT_SKU = "full_version";

    /**
     * Holds the package for each app spinner position, in the same order as the labels built in
     * onCreate.
     */
    private final ArrayList<String> packageNames = new ArrayList<>();
    private PreferenceStore preferences;
    private Switch ocrSwitch;
    private Button captureConsentButton;
    private Button miuiAutoStartButton;
    private Button miuiPowerButton;
    private Button purchaseButton;
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service's stuck fix only needs an activity of this app to come up.
        if (getIntent().getBooleanExtra("launchStub", false)) {
            // Finishing before setContentView leaves the activity without views or listeners, and
            // none of the set-up below runs.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        preferences = new PreferenceStore(this);
        // Reapplies the stored analytics and crash reporting choices on every start, before the
        // switches show them.
        AnalyticsHelper.setAnalyticsEnabled(this, preferences.isAnalyticsEnabled());
        AnalyticsHelper.setCrashReportingEnabled(this, preferences.isCrashReportingEnabled());
        // The ROM check runs only once. After the flag is stored, MIUI mode keeps its first answer
        // even if the check would now answer differently.
        if (!preferences.isMiuiRomChecked()) {
            preferences.setMiuiModeEnabled(MiuiHelper.isMiuiRom(this));
            preferences.setMiuiRomChecked(true);
        }

        PackageManager packageManager = getPackageManager();
        ArrayList<CharSequence> appNames = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A package with several launcher activities is listed once, under the label of the first
        // activity returned.
        for (ResolveInfo app : packageManager.queryIntentActivities(launcher, 0)) {
            if (!packageNames.contains(app.activityInfo.packageName)) {
                packageNames.add(app.activityInfo.packageName);
                appNames.add(app.loadLabel(packageManager));
            }
        }
        ArrayList<String> languageNames = new ArrayList<>();
        // Labels follow Language.values() order, so a language spinner position equals the enum
        // ordinal; the preselection below and onItemSelected rely on this.
        for (Language language : Language.values()) {
            languageNames.add(new Locale(language.code).getDisplayLanguage());
        }
        // indexOf gives -1 when no package is stored or the stored one is no longer listed, and
        // max(0, ...) then selects the first app.
        setUpSpinner(R.id.appSpinner, appNames, Math.max(0, packageNames.indexOf(preferences.getScanPackageName())));
        setUpSpinner(R.id.fromLanguageSpinner, languageNames, preferences.getFromLanguage().ordinal());
        setUpSpinner(R.id.toLanguageSpinner, languageNames, preferences.getToLanguage().ordinal());

        // Starts unchecked. The app spinner's first selection callback sets it to the chosen app's
        // stored value.
        ocrSwitch = setUpSwitch(R.id.ocrSwitch, false);
        setUpSwitch(R.id.analyticsSwitch, preferences.isAnalyticsEnabled());
        setUpSwitch(R.id.crashReportingSwitch, preferences.isCrashReportingEnabled());
        findViewById(R.id.accessibilitySettingsButton).setOnClickListener(this);
        captureConsentButton = findViewById(R.id.captureConsentButton);
        captureConsentButton.setOnClickListener(this);
        miuiAutoStartButton = findViewById(R.id.miuiAutoStartButton);
        miuiAutoStartButton.setOnClickListener(this);
        miuiPowerButton = findViewById(R.id.miuiPowerButton);
        miuiPowerButton.setOnClickListener(this);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(this);

        // Hides the purchase button once the helper reports a purchase token.
        billingHelper = new BillingHelper(this, new BillingHelper.PurchaseCallback() {
            @Override
            public void onPurchased(String purchaseToken) {
                purchaseButton.setVisibility(View.GONE);
            }
        });
        // Runs only after the callback above exists, so a purchase it reports can hide the button.
        billingHelper.restorePurchases();
    }

    private void setUpSpinner(int id, ArrayList<? extends CharSequence> names, int selection) {
        Spinner spinner = findViewById(id);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * The checked state is set before the listener is attached, so the starting value is not
     * handled as a user change.
     */
    private Switch setUpSwitch(int id, boolean checked) {
        Switch view = findViewById(id);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the consent and MIUI screens close.
        updateButtons();
    }

    private void updateButtons() {
        // The consent button shows only until a capture grant has been recorded.
        captureConsentButton.setVisibility(preferences.hasCapturePermission() ? View.GONE : View.VISIBLE);
        // Both MIUI buttons share one visibility from the mode flag; each button's text switches
        // to its done string once its own flag is set.
        int miuiVisibility = preferences.isMiuiModeEnabled() ? View.VISIBLE : View.GONE;
        miuiAutoStartButton.setVisibility(miuiVisibility);
        miuiAutoStartButton.setText(preferences.isMiuiAutoStartEnabled() ? R.string.miui_auto_start_done : R.string.miui_auto_start);
        miuiPowerButton.setVisibility(miuiVisibility);
        miuiPowerButton.setText(preferences.isMiuiPowerRestrictionsRemoved() ? R.string.miui_power_done : R.string.miui_power);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.appSpinner) {
            // The position indexes packageNames, which is aligned with the labels in the app
            // spinner.
            String packageName = packageNames.get(position);
            preferences.setScanPackageName(packageName);
            // An app without its own OCR setting starts from the default.
            if (!preferences.hasOcrSettingForApp(packageName)) {
                // Seeds the app's setting from the global default, so hasOcrSettingForApp is true
                // from then on.
                preferences.setOcrEnabledForApp(packageName, preferences.isOcrEnabled());
            }
            // setChecked can fire onCheckedChanged, but the value then equals the stored one, so
            // nothing is written back.
            ocrSwitch.setChecked(preferences.isOcrEnabledForApp(packageName));
        } else if (parent.getId() == R.id.fromLanguageSpinner) {
            // The position is the enum ordinal because the labels were built from
            // Language.values() in order.
            preferences.setFromLanguage(Language.values()[position]);
        } else {
            // Any spinner other than the app and from-language spinners is taken to be the
            // to-language spinner.
            preferences.setToLanguage(Language.values()[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button.getId() == R.id.analyticsSwitch) {
            preferences.setAnalyticsEnabled(checked);
            AnalyticsHelper.setAnalyticsEnabled(this, checked);
        } else if (button.getId() == R.id.crashReportingSwitch) {
            preferences.setCrashReportingEnabled(checked);
            AnalyticsHelper.setCrashReportingEnabled(this, checked);
        } else {
            // Any switch other than the analytics and crash reporting switches is taken to be the
            // OCR switch.
            String packageName = preferences.getScanPackageName();
            // Only the user's change counts; choosing an app shows its stored value.
            if (packageName != null && checked != preferences.isOcrEnabledForApp(packageName)) {
                // A user change sets both this app's value and the global default. For example,
                // turning OCR off for one app and then choosing an app with no setting shows the
                // switch off.
                preferences.setOcrEnabledForApp(packageName, checked);
                preferences.setOcrEnabled(checked);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.accessibilitySettingsButton) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } else if (id == R.id.captureConsentButton) {
            MediaProjectionManager projectionManager = getSystemService(MediaProjectionManager.class);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        } else if (id == R.id.miuiAutoStartButton) {
            MiuiHelper.openAutoStartSettings(this, REQUEST_MIUI_AUTO_START);
        } else if (id == R.id.miuiPowerButton) {
            MiuiHelper.openPowerHideSettings(this, REQUEST_MIUI_POWER);
        } else {
            // The runnable shows the thank-you toast; the button itself is hidden through the
            // PurchaseCallback passed in onCreate.
            billingHelper.purchase(PRODUCT_SKU, new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.purchase_thanks, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted consent is forwarded. A cancelled consent dialog leaves the permission
        // flag unset and the button visible.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            // Hands the consent to the service's ScreenCapturer, which reads these extras back.
            Intent permission = new Intent(data).setAction("CAPTURE_PERMISSION").setPackage(getPackageName());
            // RESULT_CODE carries RESULT_OK, and ORIGINAL_ACTION keeps the consent intent's own
            // action, which setAction just replaced.
            permission.putExtra("RESULT_CODE", resultCode).putExtra("ORIGINAL_ACTION", data.getAction());
            sendBroadcast(permission);
            preferences.setHasCapturePermission(true);
        } else if (requestCode == REQUEST_MIUI_AUTO_START) {
            preferences.setMiuiAutoStartEnabled(true);
        } else if (requestCode == REQUEST_MIUI_POWER) {
            preferences.setMiuiPowerRestrictionsRemoved(true);
        }
        // Runs for every request code, so the buttons follow whatever flag just changed.
        updateButtons();
    }
}
