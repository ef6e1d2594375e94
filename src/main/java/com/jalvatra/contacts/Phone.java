/*
 * Keeps a number as a SipUri, built by handing the number to the SipUri constructor, plus the
 * login given with it, unchanged.
 */
package com.jalvatra.contacts;

import com.jalvatra.sip.SipUri;

/**
 * A contact's phone number, with the app login that the number belongs to, if any.
 */
public class Phone extends SipUri {

    private final String mLogin;

    public Phone(String number, String login) {
        super(number);
        mLogin = login;
    }

    public String getLogin() {
        return mLogin;
    }
}
