/*
 * Bean-style setters that store each value in AppConfig's static lazy parameters; initialize()
 * then has AppConfig build its tree from those stored values.
 */
package amazon.platform.config;

public class AppConfigHelper {
    public void setAppGroup(String appGroup) {
        AppConfig.setAppGroup(appGroup);
    }

    public void setAppName(String appName) {
        AppConfig.setAppName(appName);
    }

    public void setRoot(String root) {
        AppConfig.setRoot(root);
    }

    public void setJARConfigFile(String file) {
        AppConfig.setJARConfigFile(file);
    }

    public void setDomain(String domain) {
        AppConfig.setDomain(domain);
    }

    public void setRealm(String realm) {
        AppConfig.setRealm(realm);
    }

    public void setOverrides(String overrides) {
        AppConfig.setOverrides(overrides);
    }

    /**
     * Throws AppConfigException if appName, realm or domain is unset, or if neither root nor
     * JARConfigFile is set.
     */
    public void initialize() {
        AppConfig.instance();
    }
}
