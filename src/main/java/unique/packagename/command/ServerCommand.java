/*
 * Carries out a server command. It parses the JSON after the first colon. It then either changes
 * the blocked numbers stored in the settings or hands the command to PhoneBookUpdater.
 */
package unique.packagename.command;

import android.content.Context;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

import unique.packagename.contacts.sync.provider.PhoneBookUpdater;

/**
 * The server's commands: "blocked" and "unblocked" add the number to, or take it from, the blocked
 * numbers in the settings; "phones" changes the phone book.
 */
public class ServerCommand implements ICommand {

    @Override
    public void processCommand(Context context, String number, String data) {
        try {
            // With no colon, indexOf gives -1 and the whole string is parsed as JSON.
            JSONObject json = new JSONObject(data.substring(data.indexOf(':') + 1));
            if (json.has("unblocked") || json.has("blocked")) {
                // A fresh Settings on the given context, reading the same default preferences.
                Settings settings = new Settings(context);
                Set<String> blocked = settings.getBlockedNumbers();
                // When both keys are present, unblocked wins and blocked is ignored.
                if (json.has("unblocked")) {
                    blocked.remove(json.getString("unblocked"));
                } else {
                    blocked.add(json.getString("blocked"));
                }
                // The set from getBlockedNumbers is a copy, so it must be written back for the
                // change to be stored.
                settings.getEditor().get("settings_key_blocked_numbers").setValue(blocked).commit();
            } else if (json.has("phones")) {
                // Passes the whole data string with its prefix, which apply splits at the first
                // colon.
                PhoneBookUpdater.apply(context, data);
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; other exceptions from apply reach the caller.
            Log.e("Cannot process command " + data, e);
        }
    }
}
