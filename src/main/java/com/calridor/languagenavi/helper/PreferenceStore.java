/*
 * Stores the app's settings in the context's default SharedPreferences, one fixed string key per
 * setting. OCR choices are stored per app under a key that joins a prefix with the package name.
 * Each call fetches the preferences again, so the only state held is the context. Writes use
 * apply(), so getters in the same process see a new value at once while the disk write finishes in
 * the background. Analytics, crash reporting and OCR default to on; the MIUI flags and the capture
 * permission default to off; languages and the server default to values from Defaults.
 */
package com.calridor.languagenavi.helper;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calridor.languagenavi.Defaults;
import com.calridor.languagenavi.model.Language;

/**
 * Keeps the settings in {@code SharedPreferences}.
 */
public final class PreferenceStore {

    /**
     * These strings are the stored key names. Changing one leaves values saved under the old name
     * unread.
     */
    private static final String SCAN_PACKAGE_NAME = "SCAN_PACKAGE_NAME";
    private static final String FROM = "FROM";
    private static final String TO = "TO";
    /**
     * Used only as a prefix, with the package name appended.
     */
    private static final String OCR_ENABLED_FOR_APP = "OCR_ENABLED_FOR_APP";
    private static final String ANALYTICS_ENABLED = "ANALYTICS_ENABLED";
    private static final String CRASH_REPORTING_ENABLED = "CRASH_REPORTING_ENABLED";
    private static final String MIUI_ROM_CHECKED = "MIUI_ROM_CHECKED";
    private static final String MIUI_MODE_ENABLED = "MIUI_MODE_ENABLED";
    private static final String MIUI_AUTO_START_ENABLED = "MIUI_AUTO_START_ENABLED";
    private static final String MIUI_POWER_RESTRICTIONS_REMOVED = "MIUI_POWER_RESTRICTIONS_REMOVED";
    private static final String HAS_CAPTURE_PERMISSION = "HAS_CAPTURE_PERMISSION";
    private static final String OCR_ENABLED = "OCR_ENABLED";
    private static final String TRANSLATION_SERVER = "TRANSLATION_SERVER";

    private final Context context;

    public PreferenceStore(Context context) {
        if (context == null)
            throw new IllegalArgumentException();
        this.context = context;
    }

    /**
     * Returns the default only when the key is missing; a stored code is passed to
     * Language.fromCode as it is.
     */
    private Language getLanguage(String key, Language defaultLanguage) {
        String code = PreferenceManager.getDefaultSharedPreferences(context).
                getString(key, null);
        if (code == null)
            return defaultLanguage;
        return Language.fromCode(code);
    }

    /**
     * Null until a package name has been saved.
     */
    public String getScanPackageName() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                SCAN_PACKAGE_NAME, null);
    }

    public void setFromLanguage(Language value) {
        // Only the language's code is stored, and getFromLanguage turns it back into a Language. A
        // null value throws NullPointerException on value.code.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString(FROM, value.code).apply();
    }

    public void setScanPackageName(String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString(SCAN_PACKAGE_NAME, value).apply();
    }

    public void setOcrEnabledForApp(String packageName, boolean enabled) {
        // No separator is added: "com.example.app" gives the key
        // "OCR_ENABLED_FOR_APPcom.example.app", and a null package name gives
        // "OCR_ENABLED_FOR_APPnull".
        String key = OCR_ENABLED_FOR_APP + packageName;
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(key, enabled).apply();
    }

    public void setAnalyticsEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(ANALYTICS_ENABLED, enabled).apply();
    }

    public Language getFromLanguage() {
        return getLanguage(FROM, Defaults.FROM_LANGUAGE);
    }

    public void setToLanguage(Language value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString(TO, value.code).apply();
    }

    public void setCrashReportingEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(CRASH_REPORTING_ENABLED, enabled).apply();
    }

    public boolean hasOcrSettingForApp(String packageName) {
        // This tells a stored false apart from a missing key, which isOcrEnabledForApp cannot do
        // because it also returns false for a missing key.
        String key = OCR_ENABLED_FOR_APP + packageName;
        return PreferenceManager.getDefaultSharedPreferences(context).
                contains(key);
    }

    public Language getToLanguage() {
        return getLanguage(TO, Defaults.TO_LANGUAGE);
    }

    public void setMiuiRomChecked(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(MIUI_ROM_CHECKED, value).apply();
    }

    public boolean isOcrEnabledForApp(String packageName) {
        String key = OCR_ENABLED_FOR_APP + packageName;
        // False when nothing was stored for this package.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(key, false);
    }

    public void setMiuiModeEnabled(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(MIUI_MODE_ENABLED, value).apply();
    }

    public boolean isAnalyticsEnabled() {
        // True until the user turns analytics off.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(ANALYTICS_ENABLED, true);
    }

    public void setMiuiAutoStartEnabled(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(MIUI_AUTO_START_ENABLED, value).apply();
    }

    public boolean isCrashReportingEnabled() {
        // True until the user turns crash reporting off.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(CRASH_REPORTING_ENABLED, true);
    }

    public void setMiuiPowerRestrictionsRemoved(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(MIUI_POWER_RESTRICTIONS_REMOVED, value).apply();
    }

    public boolean isMiuiRomChecked() {
        // False until it is set, so the check counts as not done on a fresh install.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(MIUI_ROM_CHECKED, false);
    }

    public void setHasCapturePermission(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(HAS_CAPTURE_PERMISSION, value).apply();
    }

    public boolean isMiuiModeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(MIUI_MODE_ENABLED, false);
    }

    public void setOcrEnabled(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(OCR_ENABLED, value).apply();
    }

    public boolean isMiuiAutoStartEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(MIUI_AUTO_START_ENABLED, false);
    }

    public boolean isMiuiPowerRestrictionsRemoved() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(MIUI_POWER_RESTRICTIONS_REMOVED, false);
    }

    public boolean hasCapturePermission() {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(HAS_CAPTURE_PERMISSION, false);
    }

    public boolean isOcrEnabled() {
        // Unlike the per-app setting, the global OCR switch defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(OCR_ENABLED, true);
    }

    public void setTranslationServer(String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString(TRANSLATION_SERVER, value).apply();
    }

    public String getTranslationServer() {
        // Falls back to Defaults.TRANSLATION_SERVER until a server is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                TRANSLATION_SERVER, Defaults.TRANSLATION_SERVER);
    }
}
