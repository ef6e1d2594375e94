/*
 * Holds build-time settings for this dialer: feature switches, web and provisioning endpoints,
 * help and legal pages, feedback prompt thresholds, call prefixes and network ports. The class has
 * no logic; other code only reads these constants.
 */
package unique.packagename.version;

/**
 * Every field is a static final primitive or String initialised with a constant, so the compiler
 * inlines the values into the classes that read them; after changing one, every class that uses it
 * must be recompiled.
 */
public class VParameters {

    /**
     * Switches for optional features; each is read only as true or false, and nothing here
     * enforces dependencies between them.
     */
    public static final boolean ADMOB_ENABLED = false;
    public static final boolean LOGIN_ONLY = false;
    ///////////////// preloaded topup login ////////////////////////////////////
    public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;
    /**
     * Endpoints used to provision the account and to reach the web services.
     */
    public static final String PROVISIONING_PROVIDER = "p1";
    public static final String PROVISIONING_SERVER = "";
    public static final String VIPPIE_WEB_SERVER = "https://voip.dialer.example";
    public static final String QR_LOGIN_SERVER = "https://uk.provider.example/api/Qr";
    public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_GCM_SENDER_ID";
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Pages and RPC endpoints for the account portal, top-up, credit transfer and the shop.
     */
    public static final String WEB_PORTAL = "http://voip2.dialer.example/vup";
    public static final String RECHARGE_URL = "http://voip2.dialer.example/VUP/topup?l=login&ct=currency";
    public static final String TRANSFER_URL = "https://voip2.dialer.example/VUP/webapi.rpc";
    public static final String ACCOUNT_BONUS_GET_MORE = "http://voip2.dialer.example/vup";
    public static final String ONLINE_SHOP_URL = "http://voip2.dialer.example/osand/";
    public static final String REFER_URL = "";
    /**
     * Contact and legal pages shown to the user.
     */
    public static final String SUPPORT_EMAIL = "support@dialer.example";
    public static final String DIALER_WEBISTE = "https://www.dialer.example/";
    public static final String DIALER_EULA = "http://mobileapp.dialer.example/pages/EULA.html";
    public static final String DIALER_PRIVACY = "http://mobileapp.dialer.example/pages/access-to-phone.html";
    public static final String DIALER_GET_VIPPIE = "http://downloadapp.dialer.example";
	public static final String LOGIN_FORGOT_PASSWORD_LINK = "https://myapp.dialer.example/user/forgottenpassword";

    /**
     * Intro pages, shown only when INTRO_ENABLED is true.
     */
    public static final boolean INTRO_ENABLED = false;
    public static final String INTRO_PAGE1 = "https://www.dialer.example/";
    public static final String INTRO_PAGE2 = "https://www.dialer.example/";
    public static final String INTRO_PAGE3 = "https://www.dialer.example/";
    public static final String INTRO_OFFER_LINK = "https://www.dialer.example/";
    public static final boolean WEB_INTRO = true;
    public static final String VIPPIE_AUTHORISATION = "YOUR_AUTHORISATION";
    public static final String INTRO_RATES_LINK = "https://www.dialer.example/";
    /**
     * Declared as a String, unlike the boolean switches around it, so readers must compare text,
     * not test a flag.
     */
    public static final String GROUP_CHAT_ENABLED = "";

    public static final boolean GOOGLE_ANALYTICS_ENABLED = true;
    public static final boolean CRASHLYTICS_ENABLED = true;
    public static final boolean BONUS_ENABLED = false;
    public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.partner.example/access_ani.xml";
    public static final boolean CALL_THROUGH_ENABLE = false;
    // webpayments
    public static final boolean WEB_PAYMENTS_ENABLED = true;
    public static final boolean GOOGLE_IAP_ENABLED = true;
    public static final boolean LOCAL_NUMBER_MODE_DIALPAD = false;

    /**
     * Help pages and feedback prompt settings; SHOW_FEEDBACK_MSG is false here.
     */
    public static final String HELP_LINK_FAQ = "http://mobileapp.dialer.example/pages/faq.html";
    public static final String HELP_LINK_TWITTER = "https://twitter.com/ExampleDialer";
    public static final String HELP_LINK_FACEBOOK = "https://www.facebook.com/ExampleDialerApp";
    public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
    public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;

    public static final boolean SHOW_FEEDBACK_MSG = false;
    /**
     * Prefixes for on-net and off-net numbers.
     */
    public static final String PREFIX_ONNET = "";
    public static final String PREFIX_OFFNET = "int";
    public static final boolean CHECK_NUMBER_FOR_VIPPIE = false;

    public static final int REGISTRATION_TYPE = 1;
    public static final String FACEBOOK_LINK_TO_APP = "www.app.example/gv";
    public static final String FACEBOOK_LINK_TO_ICON = "";
    /**
     * 5060 is the standard SIP signalling port.
     */
    public static final int SIP_PORT = 5060;
    public static final int TURN_PORT = 3490;
    public static final boolean DISABLE_FREE_CALLS = false;
    public static final boolean DISABLE_FREE_MSG = false;
    public static final boolean TRANSFER_ENABLED = true;
    public static final boolean TELL_FRIENDS_ENABLED = true;

    //Access section
    public static final boolean FAVORITES_ENABLED = true;
    public static final boolean DIDS_ENABLED = true;

    public static final String PLAN_TERMS_URI = "https://www.dialer.example/";
    public static final String PLAN_INFO_TERMS_URI = "https://www.dialer.example/";
    public static final boolean PLANS_ENABLED = false;

    //Mobile topup
    public static final boolean MOBILE_TOP_UP_ENABLED = false;

    //DIALER Settings
	public static final String RESELLER_DIALER_NAME = "vippie";
}
