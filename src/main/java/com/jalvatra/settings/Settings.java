/*
 * Reads the app's settings from the default SharedPreferences. Each getter falls back to a fixed
 * default when its key is absent. Writes go through a SettingsEditor wrapped around a fresh
 * SharedPreferences.Editor. PJSIPSipManager reads the server, user, password and TURN values from
 * here when it starts the stack.
 */
package com.jalvatra.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import unique.packagename.settings.SettingsEditor;
import unique.packagename.version.VParameters;

/**
 * The app's settings, kept in the default SharedPreferences under "settings_key_*" keys. Values are
 * written through {@link #getEditor()}.
 */
public class Settings {

    private final SharedPreferences mPrefs;

    public Settings(Context context) {
        // Every Settings built on the same context reads the same default preferences file, so a
        // Settings made with new and the application's instance see the same values.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SettingsEditor getEditor() {
        // Each call wraps a new Editor, so a change is written only by the commit on that editor.
        return new SettingsEditor(mPrefs.edit());
    }

    public String getUserName() {
        return mPrefs.getString("settings_key_user_name", "");
    }

    public String getPassword() {
        return mPrefs.getString("settings_key_password", "");
    }

    public String getSipServer() {
        return mPrefs.getString("settings_key_sip_server", "");
    }

    public void setSipServer(String server) {
        // Commits at once, so the new server is stored when this returns.
        getEditor().get("settings_key_sip_server").setValue(server).commit();
    }

    public String getWebServer() {
        // With no stored value the built-in web server from VParameters is used.
        return mPrefs.getString("settings_key_web_server", VParameters.VIPPIE_WEB_SERVER);
    }

    public String getTurnServer() {
        return mPrefs.getString("settings_key_turn_server", "");
    }

    public boolean isTurnEnabled() {
        // TURN is off unless it has been stored as true.
        return mPrefs.getBoolean("settings_key_enabled_turn", false);
    }

    public int getStunMode() {
        // Defaults to 1, which PJSIPSipManager passes to setTurnServer as true.
        return mPrefs.getInt("settings_key_stun_mode", 1);
    }

    public boolean isTurnFromApiDisabled() {
        return mPrefs.getBoolean("settings_key_turn_from_api_disabled", false);
    }

    public boolean isForcingRegServerEnabled() {
        return mPrefs.getBoolean("settings_key_forcing_reg_server", false);
    }

    public boolean isForceCallServerEnabled() {
        return mPrefs.getBoolean("settings_key_force_call_server", false);
    }

    public String getCoutryCode() {
        return mPrefs.getString("settings_key_country_code", "");
    }

    public String getPresenceText() {
        return mPrefs.getString("settings_key_presence_text", "");
    }

    /**
     * A copy: change it and write it back under "settings_key_blocked_numbers".
     */
    public Set<String> getBlockedNumbers() {
        // A missing key gives an empty set, never null.
        return new HashSet<String>(mPrefs.getStringSet("settings_key_blocked_numbers", new HashSet<String>()));
    }
}
