package amazon.platform.config;

import java.util.List;
import java.util.Map;

/**
 * ConfigValue class is a container for configuration values. These values can
 * come from the configuration tree or set directly.
 *
 * If type of default value is unsupported, it throws AppConfigException.
 *
 * ConfigValue doesn't assume that AppConfig was initialized yet, it only
 * guarantees to find the value after initialization.
 */
public class ConfigValue {
    // the key where the value is taken from
    private final String key_;
    // ConfigValue can share nodes with the tree
    private BranchNode node_;

    private Object defaultValue_ = null;
    // config tree that the node_ belongs to
    private AppConfigTree confTree_ = null;

    public ConfigValue(AppConfigTree confTree, String key, Object defaultVal) {
        key_ = key;
        confTree_ = confTree;

        // With a null default, getters return null when the key is absent.
        if (defaultVal == null) {
            return;
        }

        // Maps and lists are kept as given. Scalar defaults are stored in string form, e.g.
        // Integer 5 becomes "5", and the getters convert from that string. Any other type throws.
        if ((defaultVal instanceof Map) || (defaultVal instanceof List)) {
            defaultValue_ = defaultVal;
        } else if ((defaultVal instanceof String) ||
                   (defaultVal instanceof Integer) ||
                   (defaultVal instanceof Long) ||
                   (defaultVal instanceof Double) ||
                   (defaultVal instanceof Boolean)) {
            defaultValue_ = defaultVal.toString();
        } else {
            String error = "Unsupported type for default value: " +
                defaultVal.getClass().getName() +
                "(key = " + key + ")";
            throw new AppConfigException(error);
        }
    }

    public ConfigValue(String key, Object defaultVal) {
        this(null, key, defaultVal);
    }

    public ConfigValue(AppConfigTree confTree, String key) {
        this(confTree, key, null);
    }

    public ConfigValue(String key) {
        this(key, null);
    }

    public ConfigValue(String key, double value) {
        this(key, new Double(value));
    }

    public ConfigValue(String key, int value) {
        this(key, new Integer(value));
    }

    public ConfigValue(String key, long value) {
        this(key, new Long(value));
    }

    public ConfigValue(String key, boolean value) {
        this(key, Boolean.valueOf(value));
    }

    public String getStringValue() {
        return Conversions.getString(getObject());
    }
    public Map getMapValue() {
        return Conversions.getMap(getObject());
    }
    public List getListValue() {
        return Conversions.getList(getObject());
    }
    public Double getDoubleValue() {
        return Conversions.getDouble(getObject());
    }
    public Integer getIntegerValue() {
        return Conversions.getInteger(getObject());
    }
    public Boolean getBooleanValue() {
        return Conversions.getBoolean(getObject());
    }

    /**
     * Looks the node up on first use, and again on each call while it is still missing, so a key
     * added later is found. A node whose value is null falls back to the default. Without a tree,
     * the lookup goes through AppConfig.instance(), which throws if AppConfig is not initialized.
     */
    public Object getObject() {
        if (node_ == null) {
            findNode();
        }
        if (node_ != null && node_.getValue() != null) {
            return node_.getValue().value();
        }
        return defaultValue_;
    }

    public String getKey() {
        return key_;
    }

    // Package-level access so that ConfigValues can be built directly from tree nodes.
    ConfigValue(BranchNode node, String key) {
        // No tree is kept here, so if node is null the key is resolved through
        // AppConfig.instance().
        node_ = node;
        key_ = key;
    }

    // looking up the value in the config tree using the key
    private void findNode() {
        if (confTree_ == null) {
            confTree_ = AppConfig.instance();
        }
        // confTree_ can still be null if no tree is available
        if (confTree_ != null) {
            node_ = confTree_.findNode(key_);
        }
    }
}
