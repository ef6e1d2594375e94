/*
 * Holds the prefix-to-host table used to pick a SIP server for a number. The table is a PrefixTree
 * built from a JSON array of objects with "prefix" and "dns" keys. setServers stores that JSON in
 * the Android account's user data when an account exists, then rebuilds the tree. getMatchedHost
 * rebuilds the tree lazily from the account data whenever it is null.
 */
package com.jalvatra.sip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.jalvatra.util.Log;
import com.jalvatra.util.PrefixTree;

import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

class SipServersStorage {
    private static final String ACC_SERVER_LIST = "sip.serverList";
    /**
     * Null means not loaded, which isEmpty reports; it is null until first loaded and again after
     * clear.
     */
    private PrefixTree prefixTree;

    public boolean isEmpty() {
        return prefixTree == null;
    }

    String getMatchedHost(String number) {
        // prefix tree of <prefix, dns>
        if (prefixTree == null) {
            Context ctx = VippieApplication.getContext();
            if (Authenticator.hasAccount(ctx)) {
                String serverList = AccountManager.get(ctx).getUserData(Authenticator.getAccount(ctx), ACC_SERVER_LIST);
                loadServers(serverList);
            }
            else {
                // Without an account an empty tree is created, so later calls skip the account
                // lookup.
                prefixTree = new PrefixTree();
            }
        }
        return prefixTree.searchObject(number);
    }

    private void loadServers(String serverList) {
        prefixTree = new PrefixTree();
        if (!TextUtils.isEmpty(serverList)) {
            try {
                JSONArray array = new JSONArray(serverList);
                for (int i = 0; i < array.length(); i++) {
                    String key = array.getJSONObject(i).getString("prefix");
                    String value = array.getJSONObject(i).getString("dns");
                    prefixTree.insert(key, value);
                }
            }
            catch (JSONException e) {
                Log.e("Cannot parse servers from json", e);
            }
        }
    }

    public void setServers(String servers) {
        Context ctx = VippieApplication.getContext();
        if (Authenticator.hasAccount(ctx)) {
            Account account = Authenticator.getAccount(ctx);
            AccountManager accountManager = AccountManager.get(ctx);
            accountManager.setUserData(account, ACC_SERVER_LIST, servers);
        }
        loadServers(servers);
    }

    public void clear() {
        prefixTree = null;
        Context ctx = VippieApplication.getContext();
        if (Authenticator.hasAccount(ctx)) {
            Account account = Authenticator.getAccount(ctx);
            AccountManager accountManager = AccountManager.get(ctx);
            // Stores an empty list, so the next getMatchedHost builds an empty tree instead of
            // reloading old entries.
            accountManager.setUserData(account, ACC_SERVER_LIST, "");
        }
    }
    
}
