/*
 * Turns account, registration, pager and incoming-call callbacks into one text line each in a
 * shared list. Every other callback is ignored, so tests can compare exact sequences such as
 * accounts followed by regstate 0 200 OK.
 */
package com.jalvatra.pjsipwrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the native events that reach it, one line each.
 */
public class RecordingListener implements PJSIPWrapper.PJSIPListener {

    /**
     * The list is copy-on-write so a test thread can poll it while callbacks add to it from
     * another thread.
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();

    public void onIncomingCall(int id, String number, boolean hadHiddenNumber) {
        events.add("incoming " + number);
    }

    public void onRregState(int who, int state, String reason) {
        events.add("regstate " + who + " " + state + " " + reason);
    }

    public void onCallState(int call, int callState, int statusCode, String reason) {
    }

    public void onPager(String from, String to, String contact, String body) {
        // The recipient is left out, so a pager from a to b with contact c and body d is recorded
        // as pager a c d.
        events.add("pager " + from + " " + contact + " " + body);
    }

    public void onPagerStatus(String to, String body, int statusCode) {
    }

    public void onCallAudioMediaState(int callId, int mediaIndex) {
    }

    public void onCallVideoMediaState(int callId, int mediaIndex) {
    }

    public void onCallRemoteVideoOfferCallback(int callId) {
    }

    public void onMWI(int accountId, String body) {
    }

    public void onPresence(String identity, int type, String entity) {
    }

    public void onPresenceSubscriptionRequest(String from) {
    }

    public void onInfoCallback(String id, String info_text) {
    }

    public void onRlmiNotifyCallback(String from, String rlmiBody) {
    }

    public void onAccountSet() {
        events.add("accounts");
    }
}
