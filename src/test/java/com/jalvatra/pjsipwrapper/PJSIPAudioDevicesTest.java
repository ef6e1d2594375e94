/*
 * Checks how the audio configuration is picked from the device model and release. An exact
 * model-and-release entry wins, then a model-only entry, then the defaults, and the lookup must
 * not change with the default locale.
 */
package com.jalvatra.pjsipwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PJSIPAudioDevicesTest {

    private static PJSIPAudioDevices.Configuration configurationFor(String model, String release) {
        ShadowBuild.setModel(model);
        ShadowBuild.setVersionRelease(release);
        // The result is cached in a static field, so it is cleared here to make the next call
        // recompute it from the new Build values.
        ReflectionHelpers.setStaticField(PJSIPAudioDevices.class, "sConfiguration", null);
        return PJSIPAudioDevices.getConfigurationForThisDevice();
    }

    @Test
    public void exactModelAndReleaseWin() {
        PJSIPAudioDevices.Configuration configuration = configurationFor("GT-I9000", "2.3.3");
        assertEquals(0.2f, configuration.getMicLevel(), 0.001f);
        assertEquals(PJSIPAudioDevices.Configuration.AUDIO_MODE_IN_CALL, configuration.getAudioMode());
        assertFalse(configuration.isHackEnabled(PJSIPAudioDevices.Configuration.HACK_TONE));
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(0.2f, configurationFor("GT-I9000", "2.3.3").getMicLevel(), 0.001f);
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void otherReleaseFallsBackToModelThenUnknownToDefault() {
        PJSIPAudioDevices.Configuration model = configurationFor("GT-I9000", "2.3");
        assertTrue(model.isHackEnabled(PJSIPAudioDevices.Configuration.HACK_TONE));
        assertFalse(model.useOpenSL());
        // A model absent from the table gets the defaults: full mic level and OpenSL.
        PJSIPAudioDevices.Configuration unknown = configurationFor("Pixel 9", "15");
        assertEquals(1.0f, unknown.getMicLevel(), 0.001f);
        assertTrue(unknown.useOpenSL());
    }
}
