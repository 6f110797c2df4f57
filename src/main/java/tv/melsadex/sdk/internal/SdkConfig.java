/*
 * Lazily created singleton whose setters write into a WidgetState passed in through setSettings.
 * Every other setter dereferences that state, so setSettings must be called first. setPartnerKey
 * accepts the first non-empty key and sets a static initialized flag, after which later keys are
 * ignored.
 */
package tv.melsadex.sdk.internal;

import com.fentario.OBSDK.OutbrainException;

/**
 * This class holds the global SDK configuration.
 */
public class SdkConfig {
    private static SdkConfig instance;
    /**
     * volatile so that a state set on one thread is seen by setters running on other threads.
     */
    private volatile WidgetState settings;

    /**
     * Static and public, so it can be read without getInstance and describes the single shared
     * configuration.
     */
    public static boolean initialized = false;

    private SdkConfig() {
        // prevent creation of the class outside the class
    }

    public static SdkConfig getInstance() {
        // get the instance of the singleton class
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public void setDebugMode(boolean isTestMode) {
        this.settings.setLoaded(isTestMode);
    }

    public void setUserAgent(String customUserAgent) {
        this.settings.setTitle(customUserAgent);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setSettings(WidgetState settings) {
        this.settings = settings;
    }

    public void setFeatureEnabled(boolean isFeatureEnabled) {
        this.settings.setReady(isFeatureEnabled);
    }

    public void setPartnerKey(String partnerKey) {
        // Once a key is accepted, later calls return silently, whether the new key is different or
        // empty.
        if (initialized) return;

        // An empty key throws OutbrainException; a null key throws a NullPointerException from
        // isEmpty instead.
        if (!partnerKey.isEmpty()) {
            this.settings.subtitle = partnerKey;
            initialized = true;
        } else {
            throw new OutbrainException("Partner key must not be empty");
        }
    }
}
