/*
 * Finds the app's account in the AccountManager by its account type. Whether that account exists
 * decides whether the app treats a user as logged in.
 */
package unique.packagename.contacts.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The app's account in the AccountManager; its presence means a user is logged in.
 */
public class Authenticator {

    public static final String ACCOUNT_TYPE = "com.voip.afrimobile";

    public static boolean hasAccount(Context context) {
        return getAccount(context) != null;
    }

    /**
     * @return the app's account, or null when no user is logged in
     */
    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // When several accounts exist the first is used; with none the result is null.
        return accounts.length > 0 ? accounts[0] : null;
    }
}
