/*
 * Checks SIP URI parsing, formatting, parceling, prefix handling, cleanup of the user part and
 * equality, plus two Phone search references.
 */
package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.jalvatra.contacts.Phone;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipUriTest {

    @Test
    public void parseFormatAndParcel() {
        // The int prefix marks the URI as external and is removed from the user and the full
        // string. The host is lowercased, and the display name and port are kept.
        SipUri uri = SipUri.parse("\"Anna\" <sip:int48600100200@Host.example:5070>");
        assertTrue(uri.isExternal());
        assertEquals("48600100200", uri.getUser());
        assertEquals("host.example", uri.getHost());
        assertEquals("\"Anna\" <sip:48600100200@host.example:5070>", uri.getFullUriString());
        // getFullUriWithPrefix keeps both the int prefix and the URI parameters.
        assertEquals("sip:int48123@h;transport=udp", SipUri.parse("sip:int48123@h;transport=udp").getFullUriWithPrefix());
        assertEquals("\"B\" <sip:bob@h;x=1>", SipUri.parse("\"B\" <sip:bob@h;x=1>").getFullUriString());
        assertEquals("+48600100200", uri.getFormattedUri().toString());

        Parcel parcel = Parcel.obtain();
        uri.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SipUri copy = SipUri.CREATOR.createFromParcel(parcel);
        // The parceled copy must be equal, format the same way and keep the external flag.
        assertEquals(uri, copy);
        assertEquals(uri.getFullUriString(), copy.getFullUriString());
        assertTrue(copy.isExternal());
    }

    @Test
    public void prefixesNormalizationAndEquality() {
        // A star code gets no int prefix, but a plain external number does.
        assertEquals("*100", new SipUri("*100", true).getUserWithPrefixes());
        assertEquals("int48123", new SipUri("48123", true).getUserWithPrefixes());
        // Spaces and ! are removed from the user part.
        assertEquals("bob", SipUri.parse("sip:b o!b@h").getUser());
        // Equality ignores host and port but not the scheme.
        assertEquals(SipUri.parse("sip:bob@a"), SipUri.parse("sip:bob@b:5070"));
        assertNotEquals(SipUri.parse("sip:bob@a"), SipUri.parse("tel:bob@a"));
        assertEquals("48600100200", new Phone("+48600100200", "anna").getSearchContactReference().replace("+", ""));
        assertEquals("anna", new Phone("bob", "anna").getSearchEventReference());
        assertFalse(new SipUri("bob").isGsmCallable());
        // A null user and a user made only of removed characters both format as sip:@h.
        assertEquals("sip:@h", new SipUri(null, "h", null).toString());
        assertEquals("sip:@h", SipUri.parse("sip:!!!@h").toString());
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("sip.example", SipUri.parse("sip:bob@SIP.EXAMPLE").getHost());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
