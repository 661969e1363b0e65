package amazon.platform.config;

/**
 * Told when a config value it was registered for changes. See AppConfig.addUpdateListener.
 */
public interface IAppConfigUpdateListener {
    /**
     * Called after the value under key was set, appended to or given defaults.
     *
     * @param key the key the listener was registered for, without domain and realm
     * @param newValue the value now found under key
     */
    void configUpdated(String key, Object newValue);
}
