/*
 * Chooses per-handset audio settings for the SIP audio layer. A static table maps a Device
 * (lower-case model plus a platform version or "any") to a Configuration built with chained
 * setters. getConfigurationForThisDevice picks one entry for the running phone and caches it for
 * the life of the process: it tries the exact model and version first, then the model with any
 * version, then a shared default. A Configuration stores raw choices (OpenSL policy, audio mode,
 * mic level, hack bits, source, channel, encoding, rate), and its getters turn them into
 * AudioManager, MediaRecorder and AudioFormat values, probing by reflection where a constant may
 * be absent.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import unique.packagename.util.VersionManager;

public class PJSIPAudioDevices {

    /**
     * Returned when no table entry matches. Like every Configuration, its hack bits start as
     * HACK_SPEAKER on Samsung phones and as empty elsewhere.
     */
    private static final Configuration DEFUALT_CONFIGURATION = new Configuration();
    /**
     * Filled once by the static block below. Device keys compare both model and platform, so one
     * model can have several entries.
     */
    private static HashMap<Device, Configuration> sConfigurations = new HashMap<Device, Configuration>();
    /**
     * Shared by several entries. It has no setters, so the entries using it cannot diverge through
     * it. Its values are noise suppression 40, dereverb level 0.8 and dereverb decay 0.6.
     */
    private static SoundPreprocessingConfig SND_PREPROCESS_REDUCE_NOISE = new SoundPreprocessingConfig(40, 0.8f, 0.6f);
    /**
     * Set on the first call to getConfigurationForThisDevice and null until then. Nothing clears
     * it, so later changes to the table are not seen.
     */
    private static Configuration sConfiguration;

    // Per-device audio overrides, keyed by lower-case model name and optional platform version
    static {
        // Lookup example: a gt-i9000 reporting 2.3.6 hits the exact entry further down. One
        // reporting 2.3.5 has no exact entry, so it falls back to this model-only entry and gets
        // HACK_SGS and HACK_TONE with OpenSL off.
        add(device("gt-i9000"), configuration()
        		.addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE)
        		.openSL(Configuration.OPENSL_DONT_USE));
        add(device("gt-i9000", "2.2"), configuration().addHacks(Configuration.HACK_TONE)
        		.openSL(Configuration.OPENSL_DONT_USE)
        		.audioMode(Configuration.AUDIO_MODE_NORMAL));
        add(device("gt-i9000", "2.2.1"), configuration().
        		addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE)
        		.openSL(Configuration.OPENSL_DONT_USE)
        		.audioMode(Configuration.AUDIO_MODE_IN_CALL)
        		.micLevel(0.8f));
        add(device("gt-i9000", "2.3.3"), configuration().
        		addHacks(Configuration.HACK_SGS)
        		.openSL(Configuration.OPENSL_DONT_USE)
        		.audioMode(Configuration.AUDIO_MODE_IN_CALL)
        		.micLevel(0.2f)
                .sound(SND_PREPROCESS_REDUCE_NOISE)
        		);
        add(device("gt-i9000", "2.3.4"), configuration().
        		addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE)
        		.openSL(Configuration.OPENSL_DONT_USE)
        		.audioMode(Configuration.AUDIO_MODE_IN_CALL).micLevel(0.8f));
        // HACK_SGS is never set by the constructor, so removeHacks here clears nothing. This entry
        // ends with HACK_TONE plus, on Samsung, HACK_SPEAKER.
        add(device("gt-i9000", "2.3.6"),
                configuration()
                        .removeHacks(Configuration.HACK_SGS)
                        .addHacks(Configuration.HACK_TONE)
                        .openSL(Configuration.OPENSL_DONT_USE)
                        .audioMode(Configuration.AUDIO_MODE_NORMAL)
                        .micLevel(0.8f)
                        .sound(SND_PREPROCESS_REDUCE_NOISE));

        add(device("shv-e110"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("shv-e160"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        // AUDIO_SOURCE_MIC, like any value other than AUDIO_SOURCE_AUTO, makes getAudioSource
        // return the plain MIC source instead of probing for VOICE_COMMUNICATION.
        add(device("gt-i9001"), configuration()
        		.addHacks(Configuration.HACK_SGS)
        		.audioMode(Configuration.AUDIO_MODE_NORMAL)
                .audioSource(Configuration.AUDIO_SOURCE_MIC));
        add(device("gt-i9001", "2.3.3"), configuration()
                        .addHacks(Configuration.HACK_SGS)
                        .openSL(Configuration.OPENSL_DONT_USE)
                        .audioMode(Configuration.AUDIO_MODE_NORMAL)
                        .audioSource(Configuration.AUDIO_SOURCE_MIC));
        add(device("gt-i9003"), configuration()
                .addHacks(Configuration.HACK_SGS)
        );
        add(device("gt-i9070"), configuration()
                .setSampleRateFrequency(Configuration.SAMPLE_RATE_16K));
        add(device("gt-i9100"), configuration()
        		.openSL(Configuration.OPENSL_DONT_USE));
        add(device("shv-e110s"), configuration()
        		.openSL(Configuration.OPENSL_DONT_USE)
        		);
        // FORCE_USE turns OpenSL on regardless of API level, unlike the OPENSL_DONT_USE used
        // elsewhere, which turns it off.
        add(device("gt-i9100", "2.3.3"), configuration().openSL(Configuration.OPENSL_FORCE_USE));
        // A mic level above 1.0 is accepted. getMicLevel returns the stored value with no
        // clamping.
        add(device("gt-i9100", "4.0.3"), configuration().openSL(Configuration.OPENSL_DONT_USE).micLevel(2.0f));
       
        add(device("gt-s5300"), configuration()
        		.audioMode(Configuration.AUDIO_MODE_IN_CALL)
        		.setSampleRateFrequency(Configuration.SAMPLE_RATE_44K)
        		);
        add(device("gt-s5360"), configuration()
        		.audioMode(Configuration.AUDIO_MODE_IN_CALL)
        		.setSampleRateFrequency(Configuration.SAMPLE_RATE_44K)
        		);
        add(device("gt-s5361"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
        add(device("gt-s5362"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
        add(device("gt-s5363"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL));
        add(device("gt-s6102"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL));
        add(device("gt-p1000"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("gt-p1010"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("nexus s"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("nexus s 4g"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("desire"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("desire hd", "2.3.3"), configuration().openSL(Configuration.OPENSL_DONT_USE)
                .micLevel(0.4f)
                .sound(SND_PREPROCESS_REDUCE_NOISE)
        );

        // HACK_TONE is not a default bit, so removing it leaves this fresh configuration's hacks
        // unchanged.
        add(device("mb525"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(Configuration.AUDIO_MODE_NORMAL));
        add(device("mb860"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(Configuration.AUDIO_MODE_NORMAL));
        add(device("me860"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(Configuration.AUDIO_MODE_NORMAL));
    	
        add(device("lt26i"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
        add(device("gt-i5800"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL));
        
    	add(device("m18a"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("sch-i510"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("sch-i520"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("adr6400l"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("thunderbolt"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("gt-p7510"), configuration().openSL(Configuration.OPENSL_DONT_USE));
        add(device("htc one x", "4.0.4"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
    }

    private static Device device(String model) {
        return new Device(model);
    }

    private static Device device(String model, String platform) {
        return new Device(model, platform);
    }

    private static Configuration configuration() {
        return new Configuration();
    }

    /**
     * A duplicate key is logged but still stored, so the later add replaces the earlier
     * configuration.
     */
    private static void add(Device d, Configuration c) {
        if (sConfigurations.containsKey(d)) {
            Log.e("PJSIPAudioDevices duplicate configuration detected for " + d);
        }
        sConfigurations.put(d, c);
    }

    /**
     * The key takes the model lower-cased with Locale.ENGLISH, so locale rules such as the Turkish
     * dotless i cannot alter the string, plus the reported platform version. A null model becomes
     * an empty string, which matches no entry and so yields the default.
     */
    public static Configuration getConfigurationForThisDevice() {
        if (sConfiguration == null) {
            String pVersion = VersionManager.getPlatformVersion();
            String model = VersionManager.getModel();
            if (model == null) {
                model = "";
            }
            Device d = new Device(model.toLowerCase(Locale.ENGLISH), pVersion);
            Configuration c = sConfigurations.get(d);

            // The second try keeps the model and swaps the version for PLATFORM_ANY, the platform
            // under which the one-argument device() entries were stored.
            if (c == null) {
                Device dAll = new Device(d.mModel, Device.PLATFORM_ANY);
                c = sConfigurations.get(dAll);
            }
            // Every unmatched phone gets the same shared default instance.
            sConfiguration = (c != null ? c : DEFUALT_CONFIGURATION);
        }
        return sConfiguration;
    }

    /**
     * Map key pairing a model string with a platform string. PLATFORM_ANY marks entries that apply
     * to every version.
     */
    public static class Device {
    	
        private static final String PLATFORM_ANY = "any";
    	
        private String mModel;
        private String mPlatform;

        public Device(String model) {
            this.mModel = model;
            this.mPlatform = PLATFORM_ANY;
        }

        public Device(String model, String platform) {
            this.mModel = model;
            this.mPlatform = platform;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Device)) {
                return false;
            }

            if (o == this) {
                return true;
            }

            Device d = (Device) o;
            return this.mModel.equals(d.mModel) && this.mPlatform.equals(d.mPlatform);
        }

        /**
         * Hashes only the model, which stays consistent with equals because equal devices share a
         * model. The exact key and the any-version key of one model land in the same bucket and
         * are told apart by equals.
         */
        @Override
        public int hashCode() {
            return this.mModel.hashCode();
        }

        @Override
        public String toString() {
            return String.format("Model:%s Platform:%s", this.mModel, this.mPlatform);
        }
    }

    /**
     * Holds three preprocessing values that getSoundPreprocessingConfig hands out. It only stores
     * and returns the numbers.
     */
    public static class SoundPreprocessingConfig {
        private int mNoiseSuppression;
        private float mDereverbLevel;
        private float mDereverbDecay;

        public SoundPreprocessingConfig(int noiseSuppresionLevel, float dereverbLevel,
                                        float dereverbDecay) {
            this.mNoiseSuppression = noiseSuppresionLevel;
            this.mDereverbLevel = dereverbLevel;
            this.mDereverbDecay = dereverbDecay;
        }

        public int getNoiseSuppresion() {
            return mNoiseSuppression;
        }

        public float getDereverbLevel() {
            return mDereverbLevel;
        }

        public float getDereverbDecay() {
            return mDereverbDecay;
        }

        @Override
        public String toString() {
            return String.format("NoiseSuppression:%d DereverbLevel:%f DereverbDecay:%f",
                    this.mNoiseSuppression, this.mDereverbLevel, this.mDereverbDecay);
        }
    }

    /**
     * Builder-style settings object: each setter returns this so table entries can be chained. The
     * getters translate stored choices into Android constants at read time.
     */
    public static class Configuration {
        public static final int ENCODING_DEFAULT = 0;
        public static final int ENCODING_16BIT = 1;

        public static final int REC_CHANNEL_DEFAULT = 0;
        public static final int REC_CHANNEL_MONO = 1;

        public static final int SAMPLE_RATE_DEFAULT = -1;
		public static final int SAMPLE_RATE_8K = 8000;
		public static final int SAMPLE_RATE_16K = 16000;
		public static final int SAMPLE_RATE_32K = 32000;
		public static final int SAMPLE_RATE_44K = 44100;
		public static final int SAMPLE_RATE_48K = 48000;

        /**
         * Hack values are distinct bits (1, 2, 4, 8), so they can be OR-ed together in addHacks
         * and tested singly with isHackEnabled.
         */
        public static final int HACK_SGS = 1;

        public static final int HACK_TONE = 2;

        public static final int HACK_SPEAKER = 4;

        public static final int HACK_SONY = 8;

        /**
         * AUTO makes getAudioMode detect the mode. IN_CALL and NORMAL use the same numbers as
         * AudioManager.MODE_IN_CALL and MODE_NORMAL.
         */
        public static final int AUDIO_MODE_AUTO = -1;
        public static final int AUDIO_MODE_IN_CALL = 2;
        public static final int AUDIO_MODE_NORMAL = 0;

        public static final int AUDIO_SOURCE_AUTO = -1;
        public static final int AUDIO_SOURCE_MIC = 0;

        /**
         * OpenSL policy read by useOpenSL: DONT_USE is always off, USE_IF_AVAIL is on from API
         * level 9, and FORCE_USE is always on.
         */
        public static final int OPENSL_DONT_USE = 0;
        public static final int OPENSL_USE_IF_AVAIL = 1;
        public static final int OPENSL_FORCE_USE = 2;

        private static final int[] SAMPLE_RATES = {
                SAMPLE_RATE_48K,
                SAMPLE_RATE_44K,
                SAMPLE_RATE_32K,
                22050,
                SAMPLE_RATE_16K,
                11025,
                SAMPLE_RATE_8K
        };
        
        private static final float MIPS_HIGH_END_DEVICE_THRESHOLD = 800f;

        private int mAudioMode = AUDIO_MODE_AUTO;
        private int mOpenSL = OPENSL_USE_IF_AVAIL;
        private float mMicLevel = 1.0f;
        /**
         * Evaluated per instance, so each configuration built in the static block starts with
         * HACK_SPEAKER on Samsung phones before its own addHacks or removeHacks run.
         */
        private int mHacks = VersionManager.isSamsung() ? HACK_SPEAKER : 0;
        private int mAudioSource = AUDIO_SOURCE_AUTO;
        private int mRecChannel = REC_CHANNEL_MONO;
        private    int mSampleRateFrequency = SAMPLE_RATE_16K;
        private int mEncoding = ENCODING_16BIT;
        /**
         * Null unless sound() is called, so getSoundPreprocessingConfig returns null for entries
         * without preprocessing.
         */
        private SoundPreprocessingConfig mSndPreprocessingConfig;
        private boolean mAudioFocus = false; 

        public Configuration openSL(int openSL) {
            this.mOpenSL = openSL;
            return this;
        }

        public Configuration audioMode(int mode) {
            this.mAudioMode = mode;
            return this;
        }

        int audioMode() {
            return this.mAudioMode;
        }

        public Configuration micLevel(float micLevel) {
            this.mMicLevel = micLevel;
            return this;
        }

        /**
         * ORs the mask in, so bits already set, including the Samsung default, are kept.
         */
        public Configuration addHacks(int bf) {
            this.mHacks |= bf;
            return this;
        }

        /**
         * Clears each bit of the mask; bits outside the mask are untouched.
         */
        public Configuration removeHacks(int bf) {
            this.mHacks &= ~bf;
            return this;
        }

        public Configuration sound(SoundPreprocessingConfig c) {
            this.mSndPreprocessingConfig = c;
            return this;
        }

        public Configuration audioSource(int source) {
            this.mAudioSource = source;
            return this;
        }

        public Configuration setSampleRateFrequency(int sampleRateFrequency) {
            this.mSampleRateFrequency = sampleRateFrequency;
            return this;
        }
        
        int audioSource() {
            return this.mAudioSource;
        }

        /**
         * IN_CALL and NORMAL pass straight through. AUTO and any other stored value go to
         * detectAudioMode on every call, because the detected mode is not cached.
         */
        public int getAudioMode() {
            switch (this.mAudioMode) {
                case AUDIO_MODE_IN_CALL:
                    return AUDIO_MODE_IN_CALL;
                case AUDIO_MODE_AUTO:
                    return detectAudioMode();
                case AUDIO_MODE_NORMAL:
                    return AUDIO_MODE_NORMAL;
                default:
                    return detectAudioMode();
            }
        }

        public float getMicLevel() {
            return this.mMicLevel;
        }

        /**
         * Example: mHacks 5 (SGS plus SPEAKER) gives true for HACK_SGS (5 & 1 = 1) and false for
         * HACK_TONE (5 & 2 = 0). A mask with several bits returns true if any one of them is set.
         */
        public boolean isHackEnabled(int hack) {
            return (hack & this.mHacks) > 0;
        }

        public boolean supportsOpenSL() {
            return (VersionManager.getApiLevel() >= 9);
        }

        /**
         * FORCE_USE skips the API-level check; DONT_USE fails the second test and returns false.
         */
        public boolean useOpenSL() {
            if (mOpenSL == OPENSL_FORCE_USE) {
                return true;
            } else {
                return (supportsOpenSL() && (mOpenSL == OPENSL_USE_IF_AVAIL));
            }
        }

        int openSL() {
            return mOpenSL;
        }

        public SoundPreprocessingConfig getSoundPreprocessingConfig() {
            return mSndPreprocessingConfig;
        }

        /**
         * Reads AudioManager.MODE_IN_COMMUNICATION by reflection, then MODE_IN_CALL_NETWORK, and
         * uses the first one found. If neither exists, Samsung phones without OpenSL get NORMAL
         * and other makers get IN_CALL. A Samsung phone using OpenSL falls through and returns
         * value still 0, the same number as AUDIO_MODE_NORMAL.
         */
        private int detectAudioMode() {
            int value = 0;
            boolean found = false;

            try {
                value = getModeInCommunicationValue();
                Log.d("PJSIPAudio MODE_IN_COMMUNICATION present");
                found = true;
            } catch (Exception e) {
                Log.w("Error while obtaining MODE_IN_COMMUNICATION: " + e);
            }

            if (!found) {
                try {
                    value = getModeInCallNetworkValue();
                    Log.d("PJSIPAudio MODE_IN_CALL_NETWORK present");
                    found = true;
                } catch (Exception e) {
                    Log.w("Error while obtaining MODE_IN_CALL_NETWORK: " + e);
                }
            }

            if (!found) {
            	if (VersionManager.isSamsung() && !this.useOpenSL()) {
                	return AUDIO_MODE_NORMAL;
                } else if (!VersionManager.isSamsung()) {
                	return AUDIO_MODE_IN_CALL;
                }
            }

            return value;
        }

        /**
         * Reads a static field, so the object passed to getInt is ignored. Any failure, including
         * a missing field, is logged and rethrown wrapped, which lets detectAudioMode move on to
         * its next probe.
         */
        private static int getModeInCommunicationValue() {
            try {
                return android.media.AudioManager.class
                        .getDeclaredField("MODE_IN_COMMUNICATION").getInt(AudioManager.class);
            } catch (Exception e) {
                Log.w("PJSIPAudio MODE_IN_COMMUNICATION obtain error: " + e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Same pattern as getModeInCommunicationValue, used for the second probe.
         */
        private static int getModeInCallNetworkValue() {
            try {
                return android.media.AudioManager.class
                        .getDeclaredField("MODE_IN_CALL_NETWORK").getInt(AudioManager.class);
            } catch (Exception e) {
                Log.w("PJSIPAudio MODE_IN_CALL_NETWORK obtain error: " + e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Any explicit source, not only AUDIO_SOURCE_MIC, maps to MediaRecorder's MIC. Only AUTO
         * probes for VOICE_COMMUNICATION.
         */
        public int getAudioSource() {
            if (mAudioSource != AUDIO_SOURCE_AUTO) {
                return MediaRecorder.AudioSource.MIC;
            } else {
                return getVoiceCommunicationAudioSourceIfAvailable();
            }
        }

        public Configuration recChannel(int channel) {
            this.mRecChannel = channel;
            return this;
        }

        int recChannel() {
            return this.mRecChannel;
        }

        /**
         * Only REC_CHANNEL_MONO maps to CHANNEL_IN_MONO; REC_CHANNEL_DEFAULT and any other value
         * give CHANNEL_IN_DEFAULT.
         */
        public int getRecChannel() {
            switch (mRecChannel) {
                case REC_CHANNEL_MONO:
                    return AudioFormat.CHANNEL_IN_MONO;
                default:
                    return AudioFormat.CHANNEL_IN_DEFAULT;
            }
        }

        public Configuration encoding(int channel) {
            this.mEncoding = channel;
            return this;
        }
        
        /**
         * Only ENCODING_16BIT maps to PCM 16-bit; any other stored value gives
         * AudioFormat.ENCODING_DEFAULT.
         */
        public int getEncoding() {
            switch (mEncoding) {
                case ENCODING_16BIT:
                    return AudioFormat.ENCODING_PCM_16BIT;
                default:
                    return AudioFormat.ENCODING_DEFAULT;
            }
        }

        public Configuration audioFocus(boolean enable) {
            this.mAudioFocus = enable;
            return this;
        }

        public boolean isAudioFocusEnabled() {
            return mAudioFocus;
        }

        /**
         * Reads MediaRecorder.AudioSource.VOICE_COMMUNICATION by reflection. When the field cannot
         * be read it falls back to MIC, so this method always returns a source instead of
         * throwing.
         */
        private static int getVoiceCommunicationAudioSourceIfAvailable() {
            final Field f;
            try {
                f = MediaRecorder.AudioSource.class.getDeclaredField("VOICE_COMMUNICATION");
                return f.getInt(MediaRecorder.AudioSource.class);
            } catch (Exception e) {
                Log.d("PJSIPAudio " + "VOICE_COMMUNICATION feature are not present. Use default." + " Reason:" + e.getMessage());
                return MediaRecorder.AudioSource.MIC;
            }
        }

        /**
         * Returns the stored rate untouched: 16000 unless an entry set another value.
         * SAMPLE_RATE_DEFAULT (-1) is not translated here.
         */
        public int getSampleRateFrequency() {
            return mSampleRateFrequency;
        }
        
        /**
         * Calls getAudioMode, so printing an AUTO configuration runs the reflection probes and
         * their logging.
         */
        @Override
        public String toString() {
            return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f",
                    this.getAudioMode(), this.supportsOpenSL(), this.mOpenSL, this.mHacks, this.mMicLevel);
        }
    }

}
