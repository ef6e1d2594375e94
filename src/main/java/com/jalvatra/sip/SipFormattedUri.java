/*
 * Turns a SipUri into the text shown to the user. A GSM-callable external uri becomes an
 * international number with a leading "+". Any other uri keeps its user part. Special uris prefer
 * their display name.
 */
package com.jalvatra.sip;

import android.text.TextUtils;

/**
 * A SipUri as the user sees it: an external number in international form with "+", e.g.
 * "+48600100200", an internal login as it is.
 */
public class SipFormattedUri {

    private final String mText;
    private final boolean mIsExternal;

    public SipFormattedUri(String user) {
        this(user, false);
    }

    private SipFormattedUri(String text, boolean isExternal) {
        // A null text becomes "", so toString never returns null.
        mText = text == null ? "" : text;
        mIsExternal = isExternal;
    }

    public static SipFormattedUri getFormattedUri(SipUri uri) {
        return getFormattedUri(uri, uri.isExternal());
    }

    public static SipFormattedUri getFormattedUri(SipUri uri, boolean external) {
        // Both conditions must hold; an external uri that is not GSM-callable keeps its user part
        // as it is.
        if (external && uri.isGsmCallable()) {
            // The normalized number is preferred and the user part is the fallback, e.g. a
            // normalized "48600100200" gives "+48600100200".
            String number = TextUtils.isEmpty(uri.getNormalizedNumber()) ? uri.getUser() : uri.getNormalizedNumber();
            // A number that already starts with "+" is kept, so the sign is never doubled.
            return new SipFormattedUri(number.startsWith("+") ? number : "+" + number, true);
        }
        return new SipFormattedUri(uri.getUser(), external);
    }

    /**
     * For constant uris, such as service numbers: the display name when there is one.
     */
    public static SipFormattedUri getSpecialFormattedUri(SipUri uri) {
        // An empty display name falls back to the user part, and the external flag is copied from
        // the uri.
        String text = TextUtils.isEmpty(uri.getDisplayName()) ? uri.getUser() : uri.getDisplayName();
        return new SipFormattedUri(text, uri.isExternal());
    }

    public boolean isExternal() {
        return mIsExternal;
    }

    @Override
    public String toString() {
        return mText;
    }
}
