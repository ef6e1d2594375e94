/*
 * Declares the lifecycle of the SIP stack: open it, set up the account from the settings, close
 * it. A failure to start is reported as the checked SipManagerException.
 */
package com.jalvatra.sip;

/**
 * Control of the SIP stack.
 */
public interface ISipManager {

    /**
     * Starts the stack and sets up the account from the settings.
     *
     * @param register true to register the account at once
     */
    void open(boolean register) throws SipManagerException;

    /**
     * Stops the stack and drops the account; in PJSIPSipManager a call while closed does nothing.
     */
    void close();

    /**
     * Creates the account from the settings, or changes the existing one.
     */
    void createOrModifyAccount();

    /**
     * Thrown by open when the stack cannot start or run.
     */
    class SipManagerException extends Exception {
        public SipManagerException(String message) {
            super(message);
        }
    }
}
