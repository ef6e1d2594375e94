/*
 * Drives the native SIP stack through static PJSIPWrapper calls. open starts the stack, applies
 * the ICE and TURN values from Settings, runs it, then sets up the single account and registers it
 * if asked. close unregisters, tears down the transports and releases the stack. The open flag and
 * the account id are shared state, read and written only inside synchronized methods. Account
 * setup does nothing until open has succeeded.
 */
package com.jalvatra.pjsipwrapper;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;

import unique.packagename.VippieApplication;
import unique.packagename.version.VParameters;

/**
 * The SIP manager on PJSIPWrapper's natives: it starts the stack with the TURN settings and keeps
 * one account made from the server, user and password in the settings.
 */
public class PJSIPSipManager implements ISipManager {

    /**
     * True only between a successful open and the next close; it makes a repeated open or close a
     * no-op.
     */
    private boolean mOpen;
    /**
     * -1 means no account; register and close use the id only when it is 0 or more.
     */
    private int mAccountId = -1;

    public PJSIPSipManager() {
        // Loads the native library once per instance, before any PJSIPWrapper call.
        System.loadLibrary("pjsip");
    }

    @Override
    public synchronized void open(boolean register) throws SipManagerException {
        if (mOpen) {
            return;
        }
        // Each step runs only if the one before returned 0; the first non-zero status throws and
        // leaves mOpen false.
        if (PJSIPWrapper.create() != 0
                || PJSIPWrapper.init(null, 3, VParameters.RESELLER_DIALER_NAME, false, false, false) != 0
                || PJSIPWrapper.createTransports(VParameters.SIP_PORT) != 0) {
            throw new SipManagerException("cannot start the SIP stack");
        }
        Settings settings = VippieApplication.getSettings();
        PJSIPWrapper.setIceEnabled(settings.isTurnEnabled());
        // Stun mode 1, the Settings default, is passed as true and any other mode as false.
        PJSIPWrapper.setTurnServer(settings.getStunMode() == 1, settings.getSipServer(),
                settings.getTurnServer(), settings.getUserName(), settings.getPassword());
        if (PJSIPWrapper.main() != 0) {
            throw new SipManagerException("cannot run the SIP stack");
        }
        // Must be set before createOrModifyAccount, which does nothing while mOpen is false.
        mOpen = true;
        createOrModifyAccount();
        if (register) {
            register();
        }
    }

    @Override
    public synchronized void close() {
        if (mOpen) {
            if (mAccountId >= 0) {
                PJSIPWrapper.unregisterAccount(mAccountId);
            }
            PJSIPWrapper.destroyTransports();
            PJSIPWrapper.release();
            mOpen = false;
            // Reset so that register does nothing until a later open creates the account again.
            mAccountId = -1;
        }
    }

    @Override
    public synchronized void createOrModifyAccount() {
        if (mOpen) {
            Settings settings = VippieApplication.getSettings();
            // The returned id is kept as it is, so a negative result leaves register with nothing
            // to do.
            mAccountId = PJSIPWrapper.createOrModifyAccount("1", settings.getSipServer(),
                    settings.getUserName(), settings.getPassword(), settings.getUserName(), "",
                    true, false, false, "udp", 0);
        }
    }

    public synchronized void register() {
        if (mAccountId >= 0) {
            PJSIPWrapper.registerAccount(mAccountId);
        }
    }
}
