package amazon.platform.config;

import java.util.Properties;

/**
 * The application's configuration: its name, the machine it runs on and its
 * settings. The application calls {@link #initialize} once at start-up;
 * until then {@link #isInitialized()} is false and callers use their own
 * defaults.
 */
public class AppConfig {
    /**
     * All access goes through the class lock, so a caller that sees this true also sees the three
     * fields set with it.
     */
    private static boolean initialized_ = false;
    private static String applicationName_;
    private static String machine_;
    private static Properties config_;

    /**
     * This may be called again. Each call replaces all three values together.
     */
    public static synchronized void initialize(String applicationName, String machine, Properties config) {
        applicationName_ = applicationName;
        machine_ = machine;
        config_ = config;
        initialized_ = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized_;
    }

    public static synchronized String getApplicationName() {
        return applicationName_;
    }

    public static synchronized String getMachine() {
        return machine_;
    }

    /**
     * Returns the setting named by key, or null when it is not set.
     */
    public static synchronized Object findObject(String key) {
        // Call this only after initialize: until then config_ is null.
        return config_.getProperty(key);
    }

    /**
     * Returns the setting named by key read as true or false.
     */
    public static synchronized boolean findBoolean(String key) {
        // Only "true", in any case, gives true. A missing key gives false.
        return Boolean.parseBoolean(config_.getProperty(key));
    }
}
