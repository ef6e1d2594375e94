/*
 * Creates the app's account in the account manager and writes the matching user name, password,
 * SIP server and web server into settings in one commit. It returns the account that sync calls
 * need.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.RuntimeEnvironment;

import unique.packagename.contacts.auth.Authenticator;

/**
 * Logs a user in the way the app keeps a login: the app's account and the settings.
 */
public final class TestSupport {

    public static Account logIn(String user, String sipServer, String webServer) {
        Account account = new Account(user, Authenticator.ACCOUNT_TYPE);
        // The account gets the same password that goes into settings, and no user data.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "secret", null);
        VippieApplication.getSettings().getEditor()
                .get("settings_key_user_name").setValue(user)
                .get("settings_key_password").setValue("secret")
                .get("settings_key_sip_server").setValue(sipServer)
                .get("settings_key_web_server").setValue(webServer)
                .commit();
        return account;
    }
}
