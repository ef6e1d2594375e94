/*
 * Static bridge to the native PJSIP layer. Java code calls the native methods to set up the stack
 * and to manage accounts, calls, presence, messages and tunnel addresses. The private static
 * callbacks relay stack events to one static PJSIPListener. Events that arrive while no listener
 * is set are dropped; presenceNoteCallback is the exception, since it reads the user profile
 * directly and returns a value.
 */
package com.jalvatra.pjsipwrapper;

import com.jalvatra.util.Log;

import unique.packagename.features.profile.UserProfileProvider;

public class PJSIPWrapper {
	
	// note that this variable is static
	private static PJSIPListener sListener;
	
	// empty private constructor to get rid of public constructor
	private PJSIPWrapper() {
		// empty
	}
	
	/**
	 * Sets listener for pjsip events.
	 *
	 * @param listener listener implementation
	 */
	public static void setListener(PJSIPListener listener) {
		// Replaces any earlier listener. Passing null stops event delivery, because each
		// forwarding callback checks for null first.
		PJSIPWrapper.sListener = listener;
	}
	
	/**
	 * These return int codes or ids that this class passes back to the caller without inspecting.
	 */
	public static native int create();

	public static native int init(Object nameResolver, int logLevel, String version,
			boolean if_1, boolean if_2, boolean if_3);
	
	public static native int createTransports(int port);
	
	public static native int destroyTransports();
	
	public static native int main();
	
	public static native int release();
	
	public static native void setUserAgent(String aus);
	
	public static native void setOutboundProxy(String outboundProxy);

	public static native void setStunServer(String server);

	public static native void setIceEnabled(boolean enable);

	public static native void setTurnServer(boolean hasStun, String stunServer, 
                                            String turnServer, String username, 
                                            String password);

	public static native void setCodecPriority(String codecId, int priority, int if_1);

	public static native void setTransportSecurity(int transport, int mode, String value);

    public static native void wywolanie();

    public static native int setPresencePublish(boolean publish);

	public static native int createOrModifyAccount(String enable, String sipDomain, String sipUsername,
			String sipPassword, String displayname, String outboundProxy, boolean isActive,
			boolean register, boolean tls, String transport, int publish);
	
	public static native int[] getCalls();
	
	public static native int getCurrentCall();
	
	public static native int[] getAccounts();
	
	public static native int registerAccount(int accountId);
	
	public static native int removeAccount(int accountId);
	
	public static native int unregisterAccount(int accountId);
	
	public static native int unregisterAccount2(int accountId);
	
	public static native int makeCall(int accountId, String outgoingCall , boolean hasVideo, boolean multiCall);
	
	public static native int makeCallToParking(int accoundId, String outgoingCall, 
			boolean multiCall, String parkingId);

	public static native int hangupCall(int callID);
	
	public static native int setCallHold(int callID,boolean isHold);
	
	public static native int setCallReInvite(int id);
	
	public static native int answerCall(int callID, int statusCode, boolean hasVideo);
	
	public static native void onLocalAnswerReady(int callID);
	
	public static native String getCallInfo(int callID);
	
	public static native String getCallLocalSDP(int callID);
	
	public static native String getCallRemoteSDP(int callID);
	
	public static native void setTunnelIP(String SERVER_IP);
	
    public static native void setTunnelPort(int SERVER_PORT);
    
    public static native void setTunnelAddresses(String BOSHserverIP, int BOSHserverPort, String BOSHServerPath, int XMPPServerPort, String XMPPdomain, int preferredPort);
	
	public static native int publishMyPresence(int accountID, int status, String status_text);
	
	public static native int subscribeForPresence(String contact, boolean enabled);
	
	public static native int sendPresenceSubscribeRequestResponse(int accoundId, String contact, boolean enable);

	public static native int sendSMS(int accoundId, String fromUri, String toUri, String text,
			String GUID, String if_5, String extras);
	
	public static native int transferCall(int id, String uri);
	
	public static native void addToConference(int callID);
	
	public static native void removeFromConference(int callID);
	
	public static native int dialDTMF(int id, String dtmf, int omit);
	
	public static native int sendInfo(int callID, String body, String if_1, String if_2, String if_3, String if_4);

	public static native int transferCalls(int id, int prevId);

	public static native int networkChanged(int newAccountId);
	
	public static native int rlmiSubscribeToList(int accountId, String to);

    public static native int rlmiUnsubscribeFromList(int accountId, String to);

	// PJSIP callbacks

	private static void regstateCallback(int accountID, int regState, String reason) {
		// Logs before the listener check, so registration changes show in the log even when no
		// listener is set.
		Log.d("PJSIPWrapper: regstateCallback: accountId=" + accountID + " regstate=" + regState);
		if ( sListener != null ) {
			sListener.onRregState(accountID, regState, reason);
		}
	}

	private static void callstateCallback(int call, int callState, int statusCode, String reason) {
		Log.d("PJSIPWrapper: callstateCallback: callId=" + call + " callstate=" + callState + " status=" + statusCode);
		if ( sListener != null ) {
			sListener.onCallState(call, callState, statusCode, reason);
		}
	}

	/**
	 * The listener's third argument is the callback's hasVideo flag.
	 */
	private static void callIncomingCallback(int accountID, String name, boolean hasVideo) {
		if ( sListener != null ) {
			sListener.onIncomingCall(accountID, name, hasVideo);
		}
	}

	private static void messageReceivedCallback(String from, String to, String contact, String body) {
		if ( sListener != null ) {
			sListener.onPager(from, to, contact, body);
		}
	}

	/**
	 * Decodes the byte array as UTF-8 before checking for a listener and passes the result as
	 * onPager's contact argument. If decoding throws, the event is dropped with no log and no
	 * listener call.
	 */
	private static void messageBytesReceivedCallback(String from, String to, byte[] contact, String body) {
		String bodyS = null;
		try {
			bodyS = new String(contact,"UTF-8");
		} catch ( Exception e ) {
			return;
		}

		if ( sListener != null ) {
			sListener.onPager(from, to, bodyS, body);
		}
	}

	/**
	 * Only sender, recipient and status reach the listener; reason and contact are not passed on.
	 */
	private static void messageSendStatusReceivedCallback(String from, String to, int status, String reason, String contact) {
		if ( sListener != null ) {
			sListener.onPagerStatus(from, to, status);
		}
	}

	private static void audioMediaStateCallback(int callId, int mediaIndex) {
		if ( sListener != null ) {
			sListener.onCallAudioMediaState(callId, mediaIndex);
		}
	}

	private static void videoMediaStateCallback(int callId, int mediaIndex) {
		if ( sListener != null ) {
			sListener.onCallVideoMediaState(callId, mediaIndex);
		}
	}
	
	private static void callRemoteVideoOfferCallback(int callId) {
		if ( sListener != null ) {
			sListener.onCallRemoteVideoOfferCallback(callId);
		}
	}

	/**
	 * The from argument is not forwarded; the listener receives only the account id and body.
	 */
	private static void mwiCallback(int accountId, String from, String body) {
		if ( sListener != null ) {
			sListener.onMWI(accountId, body);
		}
	}

	private static void presenceCallback(String identity, int type, String entity) {
		if ( sListener != null ) {
			sListener.onPresence(identity, type, entity);
		}
	}
	
	/**
	 * Returns the current profile's presence text to its caller after logging it. It does not
	 * depend on sListener.
	 */
	private static String presenceNoteCallback() {
		String publishedNote = UserProfileProvider.getMyProfile().getPresenceText();
		Log.d("PJSIPWrapper.presenceNoteCallback(): note: " + publishedNote);
		return publishedNote;
	}

	private static void presenceSubscriptionRequestCallback(String from) {
		if ( sListener != null ) {
			sListener.onPresenceSubscriptionRequest(from);
		}
	}

	/**
	 * Decodes only when a listener is set. A failed UTF-8 conversion is logged, and the
	 * notification is dropped.
	 */
	private static void rlmiNotifyCallback(String from, byte[] rlmiBody) {
		if ( sListener != null ) {
			try {
				String rlmiString = new String(rlmiBody, "UTF-8");
				sListener.onRlmiNotifyCallback(from, rlmiString);
			} catch ( Exception e ) {
				Log.e("rlmiNotifyCallback Invalid conversion to UTF-8", e);
			}
		}
	}

	private static void infoCallback(String reason, String body) {
		Log.d("INfo body: callback! " + body);
		if ( sListener != null ) {
			sListener.onInfoCallback(reason, body);
		}
	}
	
        /**
         * Carries no data; its only effect besides the log line is onAccountSet on the listener.
         */
        private static void accountsCallback(){
                Log.d("Accounts: callback! ");
                if ( sListener != null ) {
                        sListener.onAccountSet();
                }
        }

	/**
	 * Receives every forwarded stack event. Each method runs synchronously on the thread that
	 * entered the matching callback, so slow work in it delays the callback's return.
	 */
	public interface PJSIPListener {

		void onIncomingCall(int id, String number, boolean hadHiddenNumber);

		void onRregState(int who, int state, String reason);

	    void onCallState(int call, int callState, int statusCode, String reason);

	    void onPager(String from, String to, String contact, String body);
	    
	    /**
	     * messageSendStatusReceivedCallback fills the first two arguments with the message sender
	     * and recipient.
	     */
	    void onPagerStatus(String to, String body, int statusCode);
	    
	    void onCallAudioMediaState(int callId, int mediaIndex);
	    
	    void onCallVideoMediaState(int callId, int mediaIndex);

	    void onCallRemoteVideoOfferCallback(int callId);

	    void onMWI(int accountId, String body);

	    void onPresence(String identity, int type, String entity);

	    void onPresenceSubscriptionRequest(String from);
	    
	    void onInfoCallback(String id, String info_text);
	    
	    void onRlmiNotifyCallback(String from, String rlmiBody);
	    
      	void onAccountSet();

	}

	
	
}
