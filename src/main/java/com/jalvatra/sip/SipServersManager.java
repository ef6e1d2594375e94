/*
 * Keeps the SIP login host and TURN server in step with a server list fetched over HTTP. init
 * either loads the cached JSON file, or goes through doServersCheckIfNeeded to start a
 * ServersUpdateThread. That thread requests the balancing path, parses the response into
 * SipServersStorage and mTurnDomain, and caches it to a private file. The thread's result callback
 * then runs checkServerAfterUpdate, which writes the TURN settings and reopens or updates the SIP
 * manager when the TURN or SIP server changed. The isSyncing flag drops a new check while one is
 * still running, and mServersCounter is reset once an update is applied.
 */
package com.jalvatra.sip;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.IResultSetter;
import unique.packagename.http.ThreadWithResult;
import unique.packagename.settings.SettingsEditor;

public class SipServersManager {

    private static final String TAG = "SipServersManager";
    private static SipServersManager sInstance;
    private SipServersStorage mStorage = new SipServersStorage();
    /**
     * TURN host with ":3490" appended, or empty when the last parsed response had no turn entry;
     * hasTurn and putTurnIntoSettings both read it.
     */
    private String mTurnDomain = "";

    /**
     * Counts check requests since the last applied update; doServersCheckIfNeeded increments it
     * before comparing with MAX_SERVER_COUNT, and checkServerAfterUpdate resets it to 0.
     */
    private int mServersCounter = 0;
    private static final String serversLink = "/balancing.ashx";
    /**
     * Name of the app-private file holding the last parsed server JSON, read by init(true) and as
     * the fallback for a too-short HTTP response.
     */
    private static final String serversFile = "vservlist";

    /**
     * value before next server check should perform in this case - 0, that means startup
     */
    private static final int MAX_SERVER_COUNT = 0;
    private static final String TURN_PORT = "3490";
    private Boolean mServersThreadResult;
    /**
     * True while a ServersUpdateThread is running; set in handleServersCheck and cleared in the
     * thread's result callback.
     */
    private Boolean isSyncing = Boolean.FALSE;

    public static SipServersManager getInstance() {
        if (sInstance == null) {
            sInstance = new SipServersManager();
        }
        return sInstance;
    }

    private SipServersManager() {
        mServersCounter = 0;
    }

    /**
     * 
     * @param fromFile - true to init servers from the saved file instead of asking the web server
     */
    public int init(Boolean fromFile) {
        Log.i(TAG, "called init(), serverCounter: " + mServersCounter);
        // A missing or unreadable file yields "", which fails JSON parsing and is only logged; the
        // method returns 0 in every case.
        if (fromFile) {
            String json = readJsonFromFile();
            try {
                parseServersResponseAndPut(json);
            }
            catch (JSONException e) {
                Log.e(TAG, "problem parsing servers for push", e);
            }
        }
        else {
            doServersCheckIfNeeded();
        }
        return 0;
    }

    private synchronized void doServersCheckIfNeeded() {
        mServersCounter ++;
        // With the threshold at 0, the first call raises the counter from 0 to 1, and 1 > 0, so a
        // check runs even when storage is already filled. It is skipped only when the settings
        // disable TURN from the API.
        if (mStorage.isEmpty() || (mServersCounter > MAX_SERVER_COUNT) || (mServersCounter == MAX_SERVER_COUNT)) {
            if (!VippieApplication.getSettings().isTurnFromApiDisabled()) {
                handleServersCheck();
            }            
        }
    }

    private void handleServersCheck() {
        // Checks and sets the flag in one block, so a second caller sees a running sync and
        // returns without starting another thread.
        synchronized (isSyncing) {
            if(isSyncing){
                dropNewSync();
                return;
            }
            isSyncing = Boolean.TRUE;
        }
        IResultSetter resultSetter = new IResultSetter() {
            public void setResult(Boolean result) {
                SipServersManager.this.mServersThreadResult = result;
                // New servers are applied only after a successful fetch and parse; the flag is
                // cleared afterwards in both cases.
                if (mServersThreadResult)
                    checkServerAfterUpdate(); // request form web servers, check if changed, if changed login

                synchronized (isSyncing) {
                    isSyncing = Boolean.FALSE;
                }
            }
        };

        ServersUpdateThread thread = new ServersUpdateThread();
        thread.setResultSetter(resultSetter);

        thread.start();
    }

    private void dropNewSync() {
        Log.e(TAG, "sync in progress droping new request!");
    }

    private synchronized void checkServerAfterUpdate() {
        Settings settings = VippieApplication.getSettings();
        String oldServer = settings.getSipServer();
        String newServer = getHostForLogin(settings.getUserName());
        boolean needReregister = false;
        boolean serverChanged = false;
        // Read before putTurnIntoSettings overwrites the stored TURN server, so the comparison
        // below sees the previous value.
        String oldTurn = settings.getTurnServer();

        putTurnIntoSettings();
        if (!mTurnDomain.equals(oldTurn)) {
            needReregister = true;
        }

        if (!TextUtils.isEmpty(newServer) && !oldServer.equals(newServer)) {
            settings.setSipServer(newServer);
            serverChanged = true;
        }
        // A TURN change needs a full close, open and register, while a changed SIP server alone
        // only updates the account. If open fails, the error is logged and registration is
        // skipped.
        if (needReregister) {
            VippieApplication.getSipManager().close();
            try {
                VippieApplication.getSipManager().open(false);
                VippieApplication.register();
            }
            catch (ISipManager.SipManagerException e) {
                Log.e(TAG, "Problem starting sipManager");
            }
        }
        else if (serverChanged) {
            VippieApplication.getSipManager().createOrModifyAccount();
        }
        mServersCounter = 0;
    }

    private void putTurnIntoSettings() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_enabled_turn").setValue(hasTurn());
        editor.get("settings_key_forced_turn").setValue(hasTurn());
        editor.get("settings_key_turn_server").setValue(mTurnDomain);
        // Stun mode is 1 when there is no TURN domain and 0 when there is one.
        editor.get("settings_key_stun_mode").setValue((!hasTurn()) ? 1 : 0);
        editor.commit();
    }

    private boolean hasTurn() {
        return !TextUtils.isEmpty(mTurnDomain);
    }

    class ServersUpdateThread extends ThreadWithResult {
        private ServersUpdateThread() {
            super();
        }

        @Override
        public void run() {
            Boolean result = getServersRequest();
            setter.setResult(result);
        }
    }

    /**
     * Uses the host matched for the login's prefix in the storage, and falls back to the
     * configured SIP server when nothing matches.
     */
    String getHostForLogin(String login) {
        Settings settings = VippieApplication.getSettings();
        if (isLocalDialingPlanEnabled(login, settings)) {
            String host = mStorage.getMatchedHost(login);
            // If we didn't find dynamic server => we use default
            if (TextUtils.isEmpty(host)) {
                return settings.getSipServer();
            }
            else {
                return host;
            }
        }
        else {
            return settings.getSipServer();
        }
    }

    private static boolean isForcingLocalServerEnabled(String login, Settings settings) {
        return settings.isForcingRegServerEnabled() && login.equals(settings.getUserName());
    }

    private static boolean isForcingCustomServerEnabled(String login, Settings settings) {
        return settings.isForceCallServerEnabled() && !login.equals(settings.getUserName());
    }

    private static boolean isLocalDialingPlanEnabled(String login, Settings settings) {
        return true;
    }

    private boolean getServersRequest() {
        Log.i(TAG, "reading servers from webserver");

        FastPostHttp http = new FastPostHttp();

        String response;
        String uri;

        try {
            uri = VippieApplication.getWAServersProvider().createUri(serversLink);
            response = http.request(null, uri);
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }

        // A response under 10 characters is treated as unusable and replaced by the cached file
        // contents, which are then parsed and written back to the same file.
        if (response.length() < 10) {
            response = readJsonFromFile();
        }

        try {
            parseServersResponseAndPut(response);
        }
        catch (JSONException e) {
            Log.e(TAG, "", e);
            return false;
        }

        saveJsonToFile(response);

        Log.i(TAG, "reading servers from webserver done");

        return true;
    }

    private void parseServersResponseAndPut(String response) throws JSONException {
        JSONObject responseObject = new JSONObject(response);
        String servers = responseObject.getString("servers");
        mStorage.setServers(servers);
        mTurnDomain = parseTurnResponse(response);
    }

    /**
     * Returns "" when the "turn" key is absent; otherwise a value such as "host" becomes
     * "host:3490".
     */
    private String parseTurnResponse(String response) {
        String turn = "";
        try {
            JSONObject json = new JSONObject(response);
            turn = json.getString("turn");
            turn += ":" + TURN_PORT;
        }
        catch (JSONException e) {
            // no turn server in the response
        }
        return turn;
    }

    private int saveJsonToFile(String json) {
        try (FileOutputStream fos = VippieApplication.getContext().openFileOutput(serversFile, Context.MODE_PRIVATE)) {
            fos.write(json.getBytes());
        }
        catch (IOException e) {
            Log.e(TAG, "", e);
        }
        return 0;
    }

    private String readJsonFromFile() {
        String json = "";
        try (FileInputStream fis = VippieApplication.getContext().openFileInput(serversFile);
                InputStreamReader isr = new InputStreamReader(fis)) {
            // The buffer is sized from available() on the byte stream and filled by one read. Any
            // IOException, including a missing file, returns "".
            char[] inputBuffer = new char[fis.available()];
            isr.read(inputBuffer);
            json = new String(inputBuffer);
        }
        catch (IOException e) {
            Log.e(TAG, "", e);
        }
        return json;
    }

    /**
     * Resets the in-memory TURN domain and the stored prefix list; the cached file is left
     * unchanged.
     */
    public void clearServersList() {
        mTurnDomain = "";
        mStorage.clear();
    }

}
