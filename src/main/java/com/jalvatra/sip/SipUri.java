package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.jalvatra.contacts.Phone;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.SipNumberConverter;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

/**
 * SIP address made of display name, scheme, user, host, port and params. Equality looks only at
 * scheme and user. The parcel format is fixed by writeToParcel.
 */
public class SipUri implements Parcelable, Cloneable {

    /**
     * Sip default scheme
     */
    public static final String SIP_SCHEME = "sip";

    /**
     * Sip default uri params for number
     */
    public static final String TEL_PARAMS = "";

    /**
     * Sip default uri params for real sip account
     */
    public static final String SIP_PARAMS = "";

    @SerializedName("mScheme")
    private String mScheme = SIP_SCHEME;

    @SerializedName("mDisplayName")
    private String mDisplayName = "";

    @SerializedName("mUser")
    private String mUser = "";

    @SerializedName("mHost")
    private String mHost = "";

    /**
     * 5060 is the default SIP port. The full URI string omits the port when it equals this.
     */
    @SerializedName("mPort")
    private int mPort = 5060;

    @SerializedName("mParams")
    private String mParams = "";

    @SerializedName("mIsExternal")
    private boolean mIsExternal = false;

    @SerializedName("mNormalizedNumber")
    protected String mNormalizedNumber;

    protected SipFormattedUri mFormattedUri;

    /**
     * Groups: 1 quoted display name, 2 scheme, 3 user, 4 host, 5 port digits, 6 params from the
     * first ';' up to a closing '>'. E.g. "sip:100@h:5070;x=1" gives sip, 100, h, 5070, ";x=1".
     */
    private static final Pattern URI_PATTERN = Pattern
            .compile("^(?:\\\"([^\\\"]+)\\\")? ?<?(?:(\\w+):)?([^@]+)@?([^:;>]+)?:?(\\d+)?>?(;[^>]*)?");
    /**
     * Any user character outside this set is removed during parsing.
     */
    private static final Pattern FORBIDDEN_CHARS_PATTERN = Pattern.compile("[^A-Za-z0-9_#?@+_.,*]");

    /**
     * Empty uri, filled by {@link #parse(String)}
     */
    private SipUri() {
    }

    /**
     * Create sip uri from user name
     * 
     * @param user user name
     */
    public SipUri(String user) {
        this(user, null, null, null);
    }

    /**
     * Create sip uri from user name and uri params
     * 
     * @param user user name
     * @param params uri params
     */
    public SipUri(String user, String params) {
        this(user, null, null, params);
    }

    /**
     * Create sip uri from user name, host and uri params
     * 
     * @param user user name
     * @param host uri host
     * @param params uri params
     */
    public SipUri(String user, String host, String params) {
        this(user, host, null, params);
    }

    /**
     * Create sip uri with default port
     * 
     * @param user user name
     * @param host uri host
     * @param displayName uri display name
     * @param params uri params
     */
    public SipUri(String user, String host, String displayName, String params) {
        this(user, host, 5060, displayName, params);
    }

    public SipUri(String user, String host, int port, String displayName, String params) {
        setUser(user);
        setNormalizedNumber(user);
        setHost(host);
        setPort(port);

        // A null display name or params is stored as "".
        mDisplayName = displayName == null ? "" : displayName;
        mParams = params == null ? "" : params;
    }

    /**
     * Fields are copied through the getters. The external flag is not passed, so the copy starts
     * as not external.
     */
    public SipUri(SipUri uri) {
        this(uri.getUser(), uri.getHost(), uri.getPort(), uri.getDisplayName(), uri.getParams());
    }

    /**
     * The normalized number is the raw user. The empty host is resolved later by getFullUriString.
     */
    public SipUri(String user, boolean isExternal) {
        setUser(user);
        mNormalizedNumber = user;
        mIsExternal = isExternal;
        setHost("");
        setPort(5060);
        mDisplayName = "";
        mParams = "";
    }

    // constructor for constant uri
    public SipUri(String user, String host, int port, String displayName, boolean isExternal) {
        setUser(user);
        setExternal(isExternal);
        mNormalizedNumber = user;
        setHost(host);
        setPort(port);

        mDisplayName = displayName == null ? "" : displayName;
        mParams = "";

        // Built last, after every field it reads has been set.
        mFormattedUri = SipFormattedUri.getSpecialFormattedUri(this);
    }

    /**
     * @return sip uri parsed from the given string
     */
    public static SipUri parse(String uri) {
        SipUri sipUri = new SipUri();
        sipUri.parseFromStr(uri);
        return sipUri;
    }

    /**
     * Set sip user name, null or empty user name is stored as empty string.
     * 
     * @param user user user name
     */
    public void setUser(String user) {
        if (TextUtils.isEmpty(user)) {
            mUser = "";
        }
        else {
            mUser = user;
        }
    }

    /**
     * Falls back to the normalized number when user is empty. After parse of an empty string both
     * are unset, so this returns the empty user.
     */
    public String getUser() {
        if (TextUtils.isEmpty(mUser) && mNormalizedNumber != null) {
            return mNormalizedNumber;
        }
        else {
            return mUser;
        }
    }

    public void setScheme(String scheme) {
        mScheme = scheme;
    }

    private void setHost(String host) {
        if (TextUtils.isEmpty(host)) {
            mHost = "";
        }
        else {
            // Hosts are stored in lower case, and null or empty becomes "".
            mHost = host.toLowerCase(Locale.ENGLISH);
        }
    }

    public String getHost() {
        return mHost;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public int getPort() {
        return mPort;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    private void setNormalizedNumber(String user) {
        // Only external users made of dial characters are normalized, using the country code from
        // settings.
        if (isGsmCallable(user) && isExternal()) {
            String countryCode = VippieApplication.getSettings().getCoutryCode();
            mNormalizedNumber = PhoneNumberVippie.normalizeNumber(user, countryCode);
        }
        else {
            mNormalizedNumber = user;
        }
    }

    public String getNormalizedNumber() {
        return mNormalizedNumber;
    }

    public String getScheme() {
        return mScheme;
    }

    public String getParams() {
        return mParams;
    }

    public void setParams(String params) {
        this.mParams = params;
    }

    /**
     * @return true if all required fields are not empty and have at least one non space characters
     */
    @Deprecated
    public boolean isValid() {
        return !StringUtils.isNullOrEmptyWhenTrimmed(mUser)
                && !StringUtils.isNullOrEmptyWhenTrimmed(mHost);
    }

    /**
     * @deprecated does nothing, kept for backward compatibility
     */
    @Deprecated
    public void validate() {
    }

    /**
     * @deprecated use {@link #getFullUriString()}.
     * @return user name
     */
    @Deprecated
    public String getUriString() {
        return mUser;
    }

    public String getFullUriString() {
        return getFullUriString(false);
    }

    public String getFullUriWithPrefix() {
        return getFullUriString(true);
    }

    /**
     * Format and return uri in full sip string. Empty host is taken from the servers manager.
     * 
     * @return full sip uri string in format "name" <scheme:user@host:port;params>
     */
    private String getFullUriString(boolean isWithPrefix) {
        String uriWithPrefixes = getUserWithPrefixes();
        String finalUri;
        if (isWithPrefix)
            finalUri = uriWithPrefixes;
        else
            finalUri = getUser();

        if (TextUtils.isEmpty(mHost)) {
            mHost = SipServersManager.getInstance().getHostForLogin(
                uriWithPrefixes);
        }
        String userWithDomain;
        if (mPort == 5060) {
            userWithDomain = mHost;
        }
        else {
            userWithDomain = mHost + ":" + mPort;
        }
        if (TextUtils.isEmpty(mDisplayName)) {
            return String.format("%s:%s@%s%s", getScheme(), finalUri, userWithDomain, mParams);
        }
        else {
            return String.format("\"%s\" <%s:%s@%s%s>", mDisplayName, getScheme(), finalUri,
                userWithDomain, mParams);
        }
    }

    /**
     * Starts from the normalized number, or the user when that is empty. Values that start with a
     * protected prefix are returned unchanged. External ones get "int", e.g. "48123" becomes
     * "int48123".
     */
    public String getUserWithPrefixes() {
        String uriWithPrefixes = getNormalizedNumber();
        if (TextUtils.isEmpty(uriWithPrefixes)) {
             uriWithPrefixes = getUser();
        }
        for (String prefix : VersionManager.PREFIXES_TO_AVOID_MODIFY) {
            if (uriWithPrefixes.startsWith(prefix))
                return uriWithPrefixes;
        }
        if (isExternal()) {
            uriWithPrefixes = "int" + uriWithPrefixes;
        }
        else {
            uriWithPrefixes = String.valueOf(uriWithPrefixes);
        }
        return uriWithPrefixes;
    }

    @Override
    public String toString() {
        return getFullUriString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null) return false;

        if (getClass() != o.getClass() && !(o instanceof SipUri)) return false;

        SipUri u2 = (SipUri) o;

        // Host, port, display name and params are ignored, so hashCode on mUser stays consistent
        // with equals.
        if (mScheme != null ? !mScheme.equals(u2.mScheme) : u2.mScheme != null) return false;
        if (this.mUser != null) {
            return this.mUser.equals(u2.mUser);
        }
        else {
            //both null
            return u2.mUser == null;
        }
    }

    @Override
    public int hashCode() {
        return mUser.hashCode();
    }

    /**
     * Empty input keeps the defaults. Port and params are only overwritten when present. The
     * normalized number is not set here.
     */
    private void parseFromStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }

        Matcher m = URI_PATTERN.matcher(str.trim());

        if (m.find()) {
            if (!TextUtils.isEmpty(m.group(1))) {
                mDisplayName = m.group(1);
            }

            if (!TextUtils.isEmpty(m.group(2))) {
                mScheme = m.group(2);
            }

            String userFromUri = m.group(3);
            // The external flag is decided on the raw user, before forbidden characters and
            // prefixes are removed.
            mIsExternal = SipNumberConverter.isExternal(userFromUri);
            setUser(SipNumberConverter.truncatePrefixesFromNumber(FORBIDDEN_CHARS_PATTERN.matcher(
                userFromUri).replaceAll("")));
            setHost(m.group(4));

            if (!TextUtils.isEmpty(m.group(5))) {
                mPort = Integer.parseInt(m.group(5));
            }

            if (!TextUtils.isEmpty(m.group(6))) {
                mParams = m.group(6);
            }
        }
    }

    protected SipUri(Parcel parcel) {
        // Read order must match writeToParcel exactly. On an exception the remaining fields keep
        // their defaults. The formatted URI is not parcelled.
        try {
            // ATTENTION!!! ORDER OF MEMBERS MUSTE BE EQUAL TO WRITE
            mScheme = parcel.readString();
            mDisplayName = parcel.readString();
            mUser = parcel.readString();
            mNormalizedNumber=parcel.readString();
            mHost = parcel.readString();
            mPort = parcel.readInt();
            mParams = parcel.readString();
            mIsExternal = parcel.readInt() == 1;
        }
        catch (Exception e) {
            Log.e("SipUri", "", e);
        }
    }

    public static final Parcelable.Creator<SipUri> CREATOR = new Creator<SipUri>() {
        public final SipUri createFromParcel(Parcel sourceParcel) {
            return new SipUri(sourceParcel);
        }

        public final SipUri[] newArray(int i) {
            return new SipUri[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        try {
            // ATTENTION!!! ORDER OF MEMBERS MUST BE EQUAL TO READ!!!!
            dest.writeString(mScheme);
            dest.writeString(mDisplayName);
            dest.writeString(mUser);
            dest.writeString(mNormalizedNumber);
            dest.writeString(mHost);
            dest.writeInt(mPort);
            dest.writeString(mParams);
            // The boolean travels as 1 or 0.
            dest.writeInt(mIsExternal ? 1 : 0);
        }
        catch (Exception e) {
            Log.e("SipUri", "", e);
        }
    }

    public boolean isExternal() {
        return mIsExternal;
    }

    /**
     * @return 1 if uri is external, 0 otherwise
     */
    public int getExternal() {
        return isExternal() ? 1 : 0;
    }

    public void setExternal(boolean isExternal) {
        mIsExternal = isExternal;
    }
    
    /**
     * Returns a reference for a phone number in its normalized mode.
     * ( used when creating a new contact to search for a similar existing one )
     */
    public String getSearchContactReference() {
        //only normalize external mobile numbers
        if (isExternal() && PhoneNumberVippie.isMobileNumberValid(getUser())) {
            String countryCode = PhoneNumberVippie.getCountryCodeFromNumber(getUser());
            //number already in normalized mode
            if (!TextUtils.isEmpty(countryCode)) {
                return PhoneNumberVippie.normalizeNumber(getUser(), countryCode);
            }
            else {
                //number not in normalized mode, try to normalized locally
                countryCode = VippieApplication.getSettings().getCoutryCode();
                return PhoneNumberVippie.normalizeNumber(getUser(), countryCode);
            }
        }
        else {
            //return the same user
            return getUser();
        }
        
    }
    
    /**
     * Returns a reference for a phone number in its normalized mode.
     * ( used when creating a new conversation with a contact to add the
     * respective event in it )
     */
    public String getSearchEventReference() {
        //only normalize external mobile numbers
        if (isExternal() && PhoneNumberVippie.isMobileNumberValid(getUser())) {
            String countryCode = PhoneNumberVippie.getCountryCodeFromNumber(getUser());
            //number already in normalized mode
            if (!TextUtils.isEmpty(countryCode)) {
                return PhoneNumberVippie.normalizeNumber(getUser(), countryCode);
            }
            else {
                //number not in normalized mode, try to normalized locally
                countryCode = VippieApplication.getSettings().getCoutryCode();
                return PhoneNumberVippie.normalizeNumber(getUser(), countryCode);
            }
        }
        else if (this instanceof Phone) {
            Phone phone = (Phone) this;
            if (TextUtils.isEmpty(phone.getLogin())) {
                return getUser();
            } else {
                return phone.getLogin();
            }
            
        } else {
            //return the same user
            return getUser();
        }
    }

    /**
     * Returns user field, used in group chat id creation
     */
    public String getGroupChatId() {
        return getUser();
    }

    /**
     * as {@link #buildFormattedUri()} returns {@link SipFormattedUri} representation of this uri,
     * built with the given fromCallLog flag
     */
    public SipFormattedUri buildFormattedUri(boolean fromCallLog) {
        mFormattedUri = SipFormattedUri.getFormattedUri(this, fromCallLog);
        return mFormattedUri;
    }

    /**
     * Create {@link SipFormattedUri} representation of this uri, overwrites mFormattedUri and return the instance
     * @return {@link SipFormattedUri} of this {@link SipUri}
     */
    public SipFormattedUri buildFormattedUri() {
        mFormattedUri = SipFormattedUri.getFormattedUri(this);
        return mFormattedUri;
    }

    public boolean isGsmCallable() {
        return isGsmCallable(getUser());
    }

    private boolean isGsmCallable(String givenNumber) {
        // Digits, * # + ( ) space and hyphen only. The empty string matches, null does not.
        return givenNumber != null && givenNumber.matches("[0-9*#+() -]*");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public SipFormattedUri getFormattedUri() {
        // possible change of is external
        mFormattedUri = SipFormattedUri.getFormattedUri(this, isExternal());
        return mFormattedUri;
    }

    public SipFormattedUri buildSpecialFormatedUri() {
        // The cached instance is reused unless it is missing or its external flag differs from
        // this URI's.
        if (mFormattedUri == null || mFormattedUri.isExternal() != isExternal()) {
            mFormattedUri = new SipFormattedUri(getUser());
        }
        return mFormattedUri;
    }

}
