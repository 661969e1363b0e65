package amazon.platform.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;

public class AppConfigTree {
    /**
     * Precedence levels. A value stored at a higher number is never replaced by one at a lower
     * number, and the loaders raise currentPriority_ step by step from GLOBAL to PROGRAMMATIC.
     * DEFAULT is used only by loadDefaultEntries.
     */
    private interface Priority {
        int PROGRAMMATIC =10;
        int COMMANDLINE = 9;
        int ENVIRONMENT = 8;
        int OVERRIDE = 7;
    int USER = 6;
    int MACHINE = 5;
    int APP = 4;
    int APPGROUP = 3;
    int SITE = 2;
        int GLOBAL = 1;
        int DEFAULT = 0;
    }
    
    private static final Logger logger = Logger.getLogger(AppConfigTree.class);
    private final static String PROGRAMMATIC_INSERTION = "programmatic insertion";
    private final static String COMMAND_LINE = "command line";
    private final static String BRAZIL_CONFIG_VAR = "BRAZIL_CONFIG";
    private final static String JAR_CMD_LINE_PARAMETER = "JARConfigFile";
    private final static String CONFIG_DIR_NAME = "brazil-config";
    private final static String CONFIG_SUFFIX = ".cfg";
    
    private final String[] args_;
    private Macros macros_;
    private String insertionMode_;
    private int currentPriority_;
    private Vector overrides_;
    private String configPath_;
    private BranchNode root_;
    private String appName_;
    private String appGroup_;
    private String machine_;
    private String domain_;
    private String user_;
    private String site_;
    private String realm_;
    private Realm realmObject_ = null;
    private String timeInitialized_ = null;
    private String dateInitialized_ = null;
    protected boolean loadingFromJAR = false;
    private Map loadedJARData = new HashMap();
    
    
    /**
     * Get the configured application name.  This
     * value is given at construction time and may be
     * replaced by the 'app' configuration entry.
     *
     * @return name of the application
     */
    public String getApplicationName() {
        return appName_;
    }
    
    /**
     * Get the configured application group name.
     * The application group is a logical grouping
     * of multiple applications.
     *
     * @return the name of the application group
     */
    public String getApplicationGroup() {
        return appGroup_;
    }
    
    /**
     * Get the configured machine.
     *
     * @return the machine name
     */
    public String getMachine() {
        return machine_;
    }
    
    /**
     * Get the configured domain for the application.  At runtime,
     * the domain (e.g. test, prod, master) cannot be changed.
     *
     * @return the current domain for the application
     */
    public String getDomain() {
        return domain_;
        
    }
    
    /**
     * Get the configured user for the  application.  Unless explicitly set
     * when launching the application, this value reflects the unix process owner.
     * In practice, the value for 'user' and 'user.name' system property will
     * be the same.
     */
    public String getUser() {
        return user_;
    }
    
    /**
     * Get the configured realm for the application.  At runtime,
     * the realm cannot be changed.  The realm object is created
     * lazily on first access.
     *
     * @return the application's current realm
     */
    public Realm getRealm() {
        // The realm is cached on the first call. createRealm raises when realm_ is null.
        if (realmObject_ == null) {
            realmObject_ = createRealm(realm_);
        }
        
        return realmObject_;
    }
    
    /**
     * Get an array of the original arguments used to
     * invoke the application.
     *
     * @return An array of all of the arguments used at
     * configuration time
     */
    public String[] getArguments() {
        return args_;
    }
    
    
    /**
     * Create a realm based on its name.  If the name is null, or if validation
     * is enabled and the realm is not valid, an AppConfigException is thrown.
     * This method is invoked by getRealm.
     *
     * @param name the realm name to be created.
     **/
    public Realm createRealm(String name) {
        if (name == null) {
            throw new AppConfigException("Null realm name specified");
        }
        
        if (isValidationEnabled()) {
            Vector validRealms = (Vector) findObject(Realm.VALID_REALMS_KEY);
            
            if ((validRealms == null) || !validRealms.contains(name)) {
                throw new AppConfigException("Invalid realm " + name + " requested");
            }
            
        }

        return Realm.createRealm(name);
    }
    
    
    
    /**
     * A convenience method to determine if the current domain
     * is a production domain.  This method returns true in both
     * 'prod' and 'master' domains.
     *
     * @return true if the current config domain is either prod or master
     */
    public boolean isProduction() {
        // Before initialize, domain_ is "*", so this returns false.
        return domain_.equals("prod") || domain_.equals("master");
    }
    
    
    /**
     * A convenience method to determine if the current domain
     * is a master domain.
     *
     * @return true if the current domain is 'master'
     */
    private boolean isMaster() {
        return domain_.equals("master");
    }
    
    
    /**
     * Find a string value for the specified key in the resolved configuration.
     * If no such value exists, the method returns null. It is up to users to
     * determine when to use the default value as opposed to assuming that null
     * is indeed correct for their purposes.
     *
     * @param key the configuration key to search for
     * @return the string value for the specified key or null if no such entry exists
     */
    public String findString(String key) {
        Object o = findObject(key);
        
        // Map and Vector values give null here rather than a string form.
        if ((o != null) && (o instanceof String)) {
            return (String) o;
        }
        
        return null;
    }
    
    
    /**
     * Find a map value for the specified key in the resolved configuration.
     * If no such value exists, the method returns null. It is up to users to
     * determine when to use the default value as opposed to assuming that null
     * is indeed correct for their purposes.
     *
     * @param key the configuration key to search for
     * @return the map value for the specified key or null if no such entry exists
     */
    public Map findMap(String key) {
        Object o = findObject(key);
        
        if ((o != null) && (o instanceof Map)) {
            return (Map) o;
        }
        
        return null;
    }
    
    
    /**
     * Find a vector value for the specified key in the resolved configuration.
     * If no such value exists, the method returns null. It is up to users to
     * determine when to use the default value (if any) as opposed to assuming that null
     * is indeed correct for their purposes.
     *
     * @param key the configuration key to search for
     * @return the vector value for the specified key or null if no such entry exists
     */
    public Vector findVector(String key) {
        Object o = findObject(key);
        
        if ((o != null) && (o instanceof Vector)) {
            return (Vector) o;
        }
        
        return null;
    }
    
    
    /**
     * Get an integer value for the specified key.  If the lookup
     * fails for any reason, the method returns null.
     *
     * @param key the configuration lookup key to be searched for
     * @return the configuration value for key, or null if the
     *         lookup fails or if the value is not an integer
     * @throws AppConfigException if the coerced value is not well formed
     */
    public Integer findInteger(String key) {
        Object o = findObject(key);
        
        return Conversions.getInteger(o);
    }
    
    
    /**
     * Get an integer value that is within the specified range.  If the
     * value does not fall within the range or if the value itself is
     * not an integer, then an AppConfigException is thrown.
     *
     * If no value is found for the specified key, then a null value is returned.
     *
     * @param key the lookup key
     * @param minValue the lower range domain of the integer;
     * @param maxValue the upper range domain of the integer;
     * @return an integer value satisfying all the specified criteria.
     */
    public Integer findInteger(String key, int minValue, int maxValue) {
        
        // The range is checked first, so a bad range raises even when the key is absent. Both
        // bounds are inclusive.
        if (minValue > maxValue) {
            throw new AppConfigException("Invalid range specified; min greater than max");
        }
        
        Integer value = findInteger(key);
        
        if (value != null) {
            if (value.intValue() < minValue || value.intValue() > maxValue) {
                throw new AppConfigException("Integer value(" + value + ") for key '" + key +
                "' is out of range [" + minValue + "," + maxValue + "]");
            }
        } else {
            return null;
        }
        
        return value;
        
    }
    
    
    /**
     * Get an long value for the specified key.  If the lookup fails
     * for any reason, the method returns null.
     *
     * @param key the configuration lookup key to be searched for
     * @return the configuration value for key, or null if the
     *         lookup fails or if the value is not an long
     * @throws AppConfigException if the coerced value is not well-formed
     */
    public Long findLong(String key) {
        Object o = findObject(key);
        
        return Conversions.getLong(o);
    }
    
    
    /**
     * Get an long value that is within the specified range.  If the value
     * does not fall within the range or if the value itself is not an long,
     * then an AppConfigException is thrown.  If no value
     * is found, return a null value.
     *
     * @param key the lookup key
     * @param minValue the lower range domain of the long;
     * @param maxValue the upper range domain of the long;
     * @return an long value satisfying all the specified criteria.
     */
    public Long findLong(String key, long minValue, long maxValue) {
        
        if (minValue > maxValue) {
            throw new AppConfigException("Invalid range specified; min greater than max");
        }
        
        Long value = findLong(key);
        
        if (value != null) {
            if (value.longValue() < minValue || value.longValue() > maxValue) {
                throw new AppConfigException("Long value(" + value + ") for key '" + key +
                "' is out of range [" + minValue + "," + maxValue + "]");
            }
        } else {
            return null;
        }
        
        return value;
    }
    
    /**
     * Get a double value for the specified key.  If the lookup
     * fails for any reason, the method returns null.
     *
     * @param key the configuration lookup key to be searched for
     * @return the configuration value for key, or null if the
     *         lookup fails or if the value is not an double
     */
    public Double findDouble(String key) {
        Object o = findObject(key);
        
        return Conversions.getDouble(o);
    }
    
    
    /**
     * Get a double value that is within the specified range.  If the
     * value does not fall within the range or if the value itself is
     * not an double, then an AppConfigException is thrown.  If the
     * value is not found, return a null value.
     *
     * @param key the lookup key
     * @param minValue the lower range domain of the double;
     * @param maxValue the upper range domain of the double;
     * @return an double value satisfying all the specified criteria.
     */
    public Double findDouble(String key, double minValue, double maxValue) {
        
        if (minValue > maxValue) {
            throw new AppConfigException("Invalid range specified; min greater than max");
        }
        
        Double value = findDouble(key);
        
        if (value != null) {
            if (value.doubleValue() < minValue || value.doubleValue() > maxValue) {
                throw new AppConfigException("Double value(" + value + ") for key '" + key +
                "' is out of range [" + minValue + "," + maxValue + "]");
            }
        } else {
            return null;
        }
        
        return value;
        
    }
    
    
    /**
     * Get a boolean for the specified key.  If the lookup
     * fails for any reason, the method returns null.
     *
     * @param key the configuration lookup key to be searched for
     * @return the configuration value for key, or null if the
     *         lookup fails or if the value is not an boolean
     */
    public Boolean findBoolean(String key) {
        Object o = findObject(key);
        
        return Conversions.getBoolean(o);
    }
    
    
    /**
     * Find an object value for the specified key in the resolved configuration.
     * If no such value exists, the method returns null. If the configuration entry
     * exists but does not have a value, this method also returns null.
     *
     * @param key the configuration key to search for
     * @return the object value for the specified key or null if no such entry exists
     */
    public Object findObject(String key) {
        // Lookup does not create nodes. A node that exists only to hold listeners has no value and
        // gives null.
        BranchNode node = root_.findNode(key, false);
        ValueNode value = null;
        
        if ((node != null) && ((value = node.getValue()) != null)) {
            return value.value();
        }
        
        return null;
    }
    
    
    /**
     * Find all configuration entries that match the given pattern and that have values.
     *
     * @param key the configuration key pattern to search for (may contain wildcards)
     * @return a mapping of the short forms of the matching configuration keys
     *      to the configuration values (either Strings, Vectors or Maps)
     */
    public Map findObjects(String key) {
        List matchedNodes = root_.findNodes(key);
        Map result = new HashMap();
        
        for (Iterator i = matchedNodes.iterator(); i.hasNext(); ) {
            BranchNode node = (BranchNode) i.next();
            ValueNode value = node.getValue();
            
            if (value != null) {
                // Results are keyed by the stored full key minus domain and realm, so a value
                // created from a "Key+" entry keeps its trailing "+".
                String shortKey = AppConfigTree.separateKey(value.getFullKey())[2];
                
                result.put(shortKey, value.value());
            }
        }
        
        return result;
    }
    
    
    /**
     * Find all configuration entries that begin with the given prefix and that have values.
     *
     * @param keyPrefix the configuration key prefix to search for
     * @return a mapping of the short forms of the matching configuration keys
     *      to the configuration values (either Strings, Vectors or Maps)
     */
    public Map findObjectsByPrefix(String keyPrefix) {
        List valueNodes = findValueNodesByPrefix(keyPrefix);
        Map result = new HashMap();
        
        for (Iterator i = valueNodes.iterator(); i.hasNext(); ) {
            ValueNode value = (ValueNode) i.next();
            String shortKey = AppConfigTree.separateKey(value.getFullKey())[2];
            
            result.put(shortKey, value.value());
        }
        
        return result;
    }
    
    
    /**
     * Find a configuration branch node for the given key.
     *
     * @param key the partial configuration key to search for
     * @return the configuration branch node for the specified key
     */
    BranchNode findNode(String key) {
        // Unlike findObject, this passes true, the flag insertObject uses to get a node for a key
        // not yet present. That lets listeners be registered before the key has a value.
        return root_.findNode(key, true);
    }
    
    
    /**
     * Insert a new string-valued entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the String value of the configuration
     */
    public void insertString(String key, String value) {
        // After initialize this inserts at PROGRAMMATIC priority, above every loaded source. A
        // second insert for the same key replaces the first, since equal domain and realm compare
        // as true.
        insertObject(key, value, insertionMode_, domain_, realm_);
    }
    
    
    /**
     * Insert a new Map entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the Map value of the configuration
     */
    public void insertMap(String key, Map value) {
        insertObject(key, value, insertionMode_, domain_, realm_);
    }
    
    
    /**
     * Insert a new Vector entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the vector value of the configuration
     */
    public void insertVector(String key, Vector value) {
        insertObject(key, value, insertionMode_, domain_, realm_);
    }
    
    
    /**
     * Insert a new integer-valued entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the integer value of the configuration
     */
    public void insertInteger(String key, int value) {
        // Numbers and booleans are stored as strings and converted back by the find methods
        // through Conversions.
        insertObject(key, Integer.toString(value), insertionMode_, domain_, realm_);
    }
    
    /**
     * Insert a new long-valued entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the long value of the configuration
     */
    public void insertLong(String key, long value) {
        insertObject(key, Long.toString(value), insertionMode_, domain_, realm_);
    }
    
    
    /**
     * Insert a new double-valued entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the double value of the configuration
     */
    public void insertDouble(String key, double value) {
        insertObject(key, Double.toString(value), insertionMode_, domain_, realm_);
    }
    
    
    /**
     * Insert a new switch-type (boolean), entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the boolean value of the configuration
     */
    public void insertBoolean(String key, boolean value) {
        insertObject(key, Boolean.toString(value), insertionMode_, domain_, realm_);
    }
    
    
    /**
     * Insert a new object-valued entry into the configuration under the
     * current domain and realm.
     *
     * @param key the configuration lookup key
     * @param value the object value of the configuration
     */
    private void insertObject(String key, Object value) {
        insertObject(key, value, insertionMode_, domain_, realm_);
    }
    
    
    private void insertObject(String partialKey, Object value, String fileFrom, String domain, String realm) {
        insertObject(partialKey, value, fileFrom, domain, realm, currentPriority_);
    }
    
    
    /**
     * Rules for placing a value on the node for partialKey. Null values are rejected. A higher
     * priority replaces a lower one. At equal priority the new value replaces the old only when
     * compareKeys ranks its domain and realm at least as specific, so with equal keys the last one
     * loaded wins.
     */
    private void insertObject(String partialKey, Object value, String fileFrom, String domain, String realm, int priority) {
        if (value == null) {
            throw new AppConfigException("Can't insert null value (key=" + partialKey + ")");
        }
        
        // This is built before the trailing "+" is stripped, so a stored full key keeps the "+".
        // The DEFAULT branch below depends on that to recognise values created by an append entry.
        String fullKey = domain + "." + realm + "." + partialKey;
        
        /* A key of Domain.Realm.Key+ will be trimmed in key.
        */
        boolean append = false;
        
        if (partialKey.endsWith("+")) {
            partialKey = partialKey.substring(0, partialKey.length() - 1);
            append = true;
        }
        
        BranchNode node = root_.findNode(partialKey, true);
        ValueNode valueNode = node.getValue();
        
        // Appending needs an existing value of no higher priority. With no value yet, "Key+"
        // behaves like a plain assignment. A lower-priority append onto a higher-priority value
        // falls through to the checks below and is dropped unless it is a default.
        if (append && (valueNode != null) && (valueNode.priority <= priority)) {
            node.append(value, fullKey, fileFrom);
        } else {
            if (valueNode == null) {
                node.setValue(new ValueNode(value, fullKey, fileFrom, priority, macros_));
            } else {
                String valueFullKey = valueNode.getFullKey();
                String[] valueNodeKey = separateKey(valueFullKey);
                
                if ((valueNode.priority < priority) ||
                (valueNode.priority == priority &&
                compareKeys(domain, realm, valueNodeKey[0], valueNodeKey[1]))) {
                    node.setValue(new ValueNode(value, fullKey, fileFrom, priority, macros_));
                } else if (priority == Priority.DEFAULT &&
                valueNode.priority > priority &&
                valueFullKey.endsWith("+")) {
                    // A default placed under a value that came from a "Key+" entry is handed to
                    // the node rather than dropped, so appended lists can still start from entries
                    // loaded at DEFAULT priority.
                    node.insertDefaultValue(value, fullKey, fileFrom);
                }
            }
        }
    }
    
    
    /**
     * Add an update listener to the configuration value referenced by the given key.
     * If the configuration entry is updated, the provided update listener will be notified.
     *
     * @param key the configuration entry for which to add an update listener (may be partial)
     * @param listener the update listener to add
     */
    public synchronized void addUpdateListener(String key, IAppConfigUpdateListener listener) {
        BranchNode node = findNode(key);
        
        node.addUpdateListener(listener);
    }
    
    
    /**
     * Remove an update listener from the configuration value referenced by the given key.
     *
     * @param key the configuration entry from which to remove an update listener (may be partial)
     * @param listener the update listener to remove
     */
    public synchronized void removeUpdateListener(String key, IAppConfigUpdateListener listener) {
        BranchNode node = findNode(key);
        
        node.removeUpdateListener(listener);
    }
    
    
    /**
     * Returns true when (domain1, realm1) ranks at least as specific as (domain2, realm2). A
     * concrete name beats "*", and equal pairs give true. keepKeyForTree admits only the current
     * realm or "*", so two different concrete realms do not reach here from the loaders. Among
     * concrete domains "master" beats "prod" but not the other way round; any other distinct pair
     * gives false. Example, running in master at one priority: "prod.*.x" then "master.*.x" leaves
     * the master value. In the reverse order compareKeys("prod", "*", "master", "*") is false, so
     * the master value stays.
     */
    protected boolean compareKeys(String domain1, String realm1, String domain2, String realm2) {
        /* If the domains are the same, we check realm heirarchy.
        */
        if (domain1.equals(domain2)) {
            /* If the realms are the same, we just return true.
            */
            if (realm1.equals(realm2)) {
                return true;
            }
            
            /* The first realm is "*", and they are not equal,
             * return false.
            */
            if (realm1.equals("*")) {
                return false;
            }
            
            /* The second realm is "*", and they are not equal,
             * return true.
            */
            return true;
        }
        
        /* The first domain is "*", and they are not equal,
         * return false.
        */
        if (domain1.equals("*")) {
            return false;
        }
        
        /* The second domain is "*", and they are not equal,
         * return true.
        */
        if (domain2.equals("*")) {
            return true;
        }
        
        /* Among distinct concrete domains, only "master" takes
         * precedence over "prod".
        */
        if (domain1.equals("master") && domain2.equals("prod")) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Keeps an entry only when its domain is "*", the current domain, or "prod" while running in
     * master, and its realm is "*" or the current realm.
     */
    protected boolean keepKeyForTree(String domain, String realm) {
        boolean domainsMatch = domain.equals("*") || domain.equals(domain_) ||
        (domain.equals("prod") && isMaster());
        boolean realmsMatch = realm.equals("*") || realm.equals(realm_);
        
        return realmsMatch && domainsMatch;
    }
    
    
    /**
     * domain_ and realm_ start as "*" until findRequiredInformation settles them. args_ holds a
     * clone of the caller's array, so later changes to that array are not seen.
     */
    public AppConfigTree(String appName, String appGroup, String[] args) {
        macros_ = new Macros();
        appName_ = appName;
        appGroup_ = appGroup;

        initializeDateStrings();
        
        if (args != null) {
            args_ = args.clone();
        } else {
            args_ = null;
        }
        
        /* These will be set later when we have all of the information.
        */
        domain_ = "*";
        realm_ = "*";
    }
    
    
    /**
     * Goes through the the initialization of the configuration.
     * This must be called in order to get the configuration tree loaded into memory.
     */
    public void initialize() {
        // findRequiredInformation has to run first. It sets domain, realm and the root path, and
        // in JAR mode it fills loadedJARData, which readConfigJAR reads. Until one of the read
        // methods runs, root_ is null.
        findRequiredInformation();
        
        if (loadingFromJAR) {
            readConfigJAR();
        } else {
            readConfigFiles();
        }
        
    }
    
    
    // Initializes string representation of the current time and date
    private void initializeDateStrings() {
        int minute, hour, day, month, second;
        Calendar cal;
        // Builds "YYYY-MM-DD" and "YYYY-MM-DD HH:MM:SS" (24-hour clock) in the default time zone,
        // zero-padding each part below 10, and publishes them as the $DATE and $TIME macros.
        cal = Calendar.getInstance();
        cal.setTime(new Date());
        
        dateInitialized_ = "" + cal.get(Calendar.YEAR) + "-";
        
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        
        // Calendar.MONTH counts from 0, so month index 2 is written as "03".
        month = month + 1;
        if (month < 10) {
            dateInitialized_ += "0";
        }
        
        dateInitialized_ += month + "-";
        
        if (day < 10) {
            dateInitialized_ += "0";
        }
        
        dateInitialized_ += day;
        
        timeInitialized_ = dateInitialized_ + " ";
        
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        
        if (hour < 10) {
            timeInitialized_ += "0";
        }
        
        timeInitialized_ += hour + ":";
        
        if (minute < 10) {
            timeInitialized_ += "0";
        }
        
        timeInitialized_ += minute + ":";
        
        if (second < 10) {
            timeInitialized_ += "0";
        }
        
        timeInitialized_ += second ;
        
        addMacro("$TIME", timeInitialized_);
        addMacro("$DATE", dateInitialized_);
    }
    
    
    private void sanityCheck() {
        File globalDir = new File(configPath_ + "/global/");
        
        // configPath_ already ends in "/" + CONFIG_DIR_NAME here, so the message trims that suffix
        // to show the root as it was given.
        if (!globalDir.exists() && isValidationEnabled()) {
            throw new AppConfigException("Couldn't find global directory under config root; double " +
            "check your config root: " +
            configPath_.substring(0, configPath_.length() -
            CONFIG_DIR_NAME.length()));
        }
    }
    
    
    /**
     * Rebuilds the tree from scratch, loading levels in ascending priority: global, site,
     * appgroup, app, machine, user, overrides, the system property, then the command line. The
     * property and arguments were already read by findRequiredInformation, but that tree was
     * discarded, so they are parsed again here at their own priorities. insertionMode_ names the
     * source recorded for values inserted through insertString and insertObject(key, value).
     */
    private void readConfigFiles() {
        /* Take care of the default global configuration file first.
        */
        root_ = new BranchNode(null);
        currentPriority_ = Priority.GLOBAL;
        
        File globalDir = new File(configPath_ + "/global/");
        File[] globalFiles = globalDir.listFiles(new BrazilConfigFilter());
        
        // listFiles returns null when the directory is missing or unreadable; that is treated as
        // having no global files.
        if (globalFiles == null) {
            globalFiles = new File[0];
        }
        
        // listFiles gives no guaranteed order. Sorting makes global files load in name order, so
        // at equal priority and specificity the later name wins.
        Arrays.sort(globalFiles);
        
        for (int i = 0; i < globalFiles.length; i++) {
            String filepath = globalFiles[i].getAbsolutePath();
            insertionMode_ = filepath;
            // Global files are required, but each one was just listed, so only a parse failure
            // raises here.
            loadEntriesFromFile(filepath, true);
        }
        
        /* If the realm is incorrect, then it is pointless to load
         * any more files beyond "global/*.cfg".
        */
        if (isValidationEnabled()) {
            Vector validRealms = findVector(Realm.VALID_REALMS_KEY);
            
            if (!validRealms.contains(realm_)) {
                throw new AppConfigException("Invalid realm " + realm_ + " specified");
            }
            
        }
        
        currentPriority_ = Priority.SITE;
        if (site_ != null) {
            String siteconfigfile = configPath_ + "/site/" + site_ + CONFIG_SUFFIX;
            insertionMode_ = siteconfigfile;
            // Site, appgroup, app, machine and user files are optional; a missing one is skipped.
            loadEntriesFromFile(siteconfigfile, false);
        }
        
        currentPriority_ = Priority.APPGROUP;
        
        if (appGroup_ != null) {
            String appgroupfile = configPath_ + "/appgroup/" + appGroup_ + CONFIG_SUFFIX;
            insertionMode_ = appgroupfile;
            loadEntriesFromFile(appgroupfile, false);
        }
        
        currentPriority_ = Priority.APP;
        
        if (appName_ != null) {
            String appfile = configPath_ + "/app/" + appName_ + CONFIG_SUFFIX;
            insertionMode_ = appfile;
            loadEntriesFromFile(appfile, false);
        }
        
        currentPriority_ = Priority.MACHINE;
        
        String machinefile = configPath_ + "/machine/" + machine_ + CONFIG_SUFFIX;
        insertionMode_ = machinefile;
        loadEntriesFromFile(machinefile, false);
        
        currentPriority_ = Priority.USER;
        
        String userfile = configPath_ + "/user/" + user_ + CONFIG_SUFFIX;
        insertionMode_ = userfile;
        loadEntriesFromFile(userfile, false);
        
        /* Now we need to load up the override files since
        * they have a higher level of precedence.
        */
        currentPriority_ = Priority.OVERRIDE;
        
        if (overrides_ != null) {
            for (int i = 0; i < overrides_.size(); i++) {
                Object o = overrides_.get(i);
                
                if (!(o instanceof String)) {
                    throw new AppConfigException("Wrong type for override file: " +
                    o.getClass().getName());
                }
                
                String overrideFile = (String) o;
                
                // An override name without "/" is taken relative to the override directory;
                // anything containing "/" is used as a path. Override files are required, so a
                // missing one raises.
                if (overrideFile.indexOf("/") == -1) {
                    overrideFile = configPath_ + "/override/" + overrideFile;
                }
                
                insertionMode_ = overrideFile;
                loadEntriesFromFile(overrideFile, true);
            }
        }
        
        currentPriority_ = Priority.ENVIRONMENT;
        insertionMode_ = BRAZIL_CONFIG_VAR;
        parseConfigProperty();
        
        /* Last, Then do the command line arg vector.
        */
        currentPriority_ = Priority.COMMANDLINE;
        insertionMode_ = COMMAND_LINE;
        
        if (args_ != null) {
            parseArgVector(args_);
        }
        
        /* Finally, programmatic manipulation.
        */
        currentPriority_ = Priority.PROGRAMMATIC;
        // Left at PROGRAMMATIC so that insert calls made after initialize outrank every loaded
        // source.
        insertionMode_ = PROGRAMMATIC_INSERTION;
    }
    
    
    /**
     * Reads the JAR once and buffers each config entry's bytes in memory, because JarInputStream
     * only moves forward. Entries are grouped by their top directory under loadedJARData, and
     * other entries are dropped. On an IOException between entries the error is logged and
     * whatever was read so far is kept; one while reading an entry throws AppConfigException.
     */
    private void loadJARIntoMap(String JarFilePath) {
        JarInputStream jis;
        jis = openJARStream(JarFilePath);
        
        JarEntry JE = null;
        byte[] loadedFile;
        
        Map globalFileMap = new HashMap();
        Map appFileMap = new HashMap();
        Map appGroupFileMap = new HashMap();
        Map siteFileMap = new HashMap();
        Map machineFileMap = new HashMap();
        Map userFileMap = new HashMap();
        Map overrideFileMap = new HashMap();
        
        String path;
        String directory = "";
        
        try {
            while ((JE = jis.getNextJarEntry()) != null) {
                // Buffers the content of the entry just returned; the next getNextJarEntry call
                // moves past it.
                loadedFile = bufferJarFromStream(jis);
                path = JE.getName();
                directory = getRootDirectory(path);
                
                if (isBrazilConfigFile(path)) {
                    if (directory.equals("global")) {
                        globalFileMap.put(JE, loadedFile);
                    }
                    
                    if (directory.equals("app")) {
                        appFileMap.put(JE, loadedFile);
                    }
                    
                    if (directory.equals("appgroup")) {
                        appGroupFileMap.put(JE, loadedFile);
                    }
                    
                    if (directory.equals("site")) {
                        siteFileMap.put(JE, loadedFile);
                    }
                    
                    if (directory.equals("machine")) {
                        machineFileMap.put(JE, loadedFile);
                    }
                    
                    if (directory.equals("user")) {
                        userFileMap.put(JE, loadedFile);
                    }
                    
                    if (directory.equals("override")) {
                        overrideFileMap.put(JE, loadedFile);
                    }
                }
                
            } //end while()
            
        } catch (IOException ioe) {
            logger.error(ioe);
        } finally {
            try {
                jis.close();
            } catch (IOException ioe) {
                logger.error(ioe);
            }
        }
        
        loadedJARData.put("global", globalFileMap);
        loadedJARData.put("app", appFileMap);
        loadedJARData.put("appgroup", appGroupFileMap);
        loadedJARData.put("site", siteFileMap);
        loadedJARData.put("machine", machineFileMap);
        loadedJARData.put("user", userFileMap);
        loadedJARData.put("override", overrideFileMap);
        
        
    }
    
    /**
     * Follows the same level order as readConfigFiles, but reads the buffered entries instead of
     * files. Entries are matched by file name only, beyond the grouping done in loadJARIntoMap.
     */
    private void readConfigJAR() {
        
        Map globalFileMap = (Map) loadedJARData.get("global");
        Map appFileMap = (Map) loadedJARData.get("app");
        Map appGroupFileMap = (Map) loadedJARData.get("appgroup");
        Map siteFileMap = (Map) loadedJARData.get("site");
        Map machineFileMap = (Map) loadedJARData.get("machine");
        Map userFileMap = (Map) loadedJARData.get("user");
        Map overrideFileMap = (Map) loadedJARData.get("override");
        
        // HashMap key order is unspecified, so global entries load in no fixed order, unlike the
        // sorted directory listing.
        Object[] globalFileList = globalFileMap.keySet().toArray();
        
        /* Take care of the default global configuration file first.
        */
        root_ = new BranchNode(null);
        currentPriority_ = Priority.GLOBAL;
        String filepath = "";
        
        JarEntry JEReference = null;
        for (int i = 0; i < globalFileList.length; i++) {
            JEReference = (JarEntry) globalFileList[i];
            filepath = JEReference.getName();
            if (!filepath.substring(0, 1).equals(File.separator)) {
                filepath = File.separator + filepath;
            }
            insertionMode_ = filepath;
            ByteArrayInputStream bis = new ByteArrayInputStream((byte[])globalFileMap.get(JEReference));
            loadEntriesFromStream(new InputStreamReader(bis), true, filepath, currentPriority_);
        }
        
        JEReference = null;
        
        /* If the realm is incorrect, then it is pointless to load
         * any more files beyond "global/*.cfg".
        */
        if (isValidationEnabled()) {
            Vector validRealms = findVector(Realm.VALID_REALMS_KEY);
            
            if (!validRealms.contains(realm_)) {
                throw new AppConfigException("Invalid realm " + realm_ + " specified");
            }
            
        }
        
        JarEntry JE = null;
        
        currentPriority_ = Priority.SITE;
        if (site_ != null) {
            String siteconfigfile = "/site/" + site_ + CONFIG_SUFFIX;
            insertionMode_ = siteconfigfile;
            loadEntriesFromMap(siteconfigfile, siteFileMap);
        }
        
        currentPriority_ = Priority.APPGROUP;
        if (appGroup_ != null) {
            String appgroupfile = "/appgroup/" + appGroup_ + CONFIG_SUFFIX;
            insertionMode_ = appgroupfile;
            loadEntriesFromMap(appgroupfile, appGroupFileMap);
        }
        
        currentPriority_ = Priority.APP;
        if (appName_ != null) {
            String appfile = "/app/" + appName_ + CONFIG_SUFFIX;
            insertionMode_ = appfile;
            loadEntriesFromMap(appfile, appFileMap);
        }
        
        currentPriority_ = Priority.MACHINE;
        
        String machinefile = "/machine/" + machine_ + CONFIG_SUFFIX;
        insertionMode_ = machinefile;
        loadEntriesFromMap(machinefile, machineFileMap);
        
        currentPriority_ = Priority.USER;
        
        String userfile = "/user/" + user_ + CONFIG_SUFFIX;
        insertionMode_ = userfile;
        loadEntriesFromMap(userfile, userFileMap);
        
        /* Now we need to load up the override files since
        * they have a higher level of precedence.
        */
        currentPriority_ = Priority.OVERRIDE;
        
        String overrideFile = "";
        
        if (overrides_ != null) {
            for (int i = 0; i < overrides_.size(); i++) {
                Object o = overrides_.get(i);
                
                if (!(o instanceof String)) {
                    throw new AppConfigException("Wrong type for override file: " +
                    o.getClass().getName());
                }
                
                overrideFile = (String) o;
                Reader reader = null;
                
                if (overrideFile.indexOf("/") == -1) {
                    overrideFile = "/override/" + overrideFile;
                }
                
                // An override is looked up in the JAR by file name. If it is absent there, it is
                // opened through openFileReader (class path, URL, then file). A null reader
                // reaches loadEntriesFromStream as required and raises.
                JE = findEntry(overrideFileMap.keySet().toArray(), getFilename(overrideFile));
                
                if (JE == null) {
                    reader = openFileReader(overrideFile);
                } else {
                    reader = new InputStreamReader(new ByteArrayInputStream((byte[])overrideFileMap.get(JE)));
                }
                
                loadEntriesFromStream(reader, true, overrideFile, currentPriority_);
            }
        }
        
        currentPriority_ = Priority.ENVIRONMENT;
        insertionMode_ = BRAZIL_CONFIG_VAR;
        parseConfigProperty();
        
        /* Last, Then do the command line arg vector.
        */
        currentPriority_ = Priority.COMMANDLINE;
        insertionMode_ = COMMAND_LINE;
        
        if (args_ != null) {
            parseArgVector(args_);
        }
        
        /* Finally, programmatic manipulation.
        */
        currentPriority_ = Priority.PROGRAMMATIC;
        insertionMode_ = PROGRAMMATIC_INSERTION;
        
    }
    
    
    /**
     * Return the name of the directory which is the root of the path.
     * path can be absolute (starting from / root or brazil-config directory) or
     * relative (starting under some root other than brazil-config).
     */
    protected static String getRootDirectory(String path) {
        path = path.trim();
        int startInd = 0;
        if (path.charAt(0) == '/') {
            startInd++;
        }
        
        // The prefix is recognised only at the very start of the path. "brazil-config/app/x.cfg"
        // starts at index 14 and yields "app", and "/global/a.cfg" yields "global". "a.cfg" has no
        // further "/" and yields null. The path must not be empty.
        if (path.startsWith(CONFIG_DIR_NAME + "/")) {
            startInd += CONFIG_DIR_NAME.length() + 1;
        }
        
        int endInd = path.indexOf('/', startInd);
        if (endInd == -1) {
            return null;
        }
        
        return path.substring(startInd, endInd);
    }
    
    /**
     * Return the filename portion of the full file path.
     */
    protected static String getFilename(String path) {
        int ind = path.lastIndexOf('/');
        if (ind == -1) {
            return path;
        }
        return path.substring(ind + 1, path.length());
    }
    
    
    /**
     * Return true if the path is Brazil Config file.
     * Brazil Config file: ends with .cfg suffix, starts with neither '#' nor '.',
     * and its directory portion is one of global, app, appgroup, site, machine,
     * user or override.
     */
    protected static boolean isBrazilConfigFile(String path) {
        String filename = getFilename(path);
        String directory = getRootDirectory(path);
        
        // Entries with no directory, such as "a.cfg", are rejected. Directory entries like
        // "global/" have an empty file name and fail the suffix check below.
        if (filename == null || directory == null || filename.equals(directory)) {
            return false;
        }
        
        if (filename.startsWith("#") || filename.startsWith(".") || !filename.endsWith(CONFIG_SUFFIX)) {
            return false;
        }
        
        if (directory.equals("global") || directory.equals("app") ||
        directory.equals("appgroup") || directory.equals("site") ||
        directory.equals("machine") || directory.equals("user") ||
        directory.equals("override")) {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Returns the first JarEntry in entries which has a filename of filename.
     */
    protected static JarEntry findEntry(Object[] entries, String filename) {
        // Matches on the last path segment only, so "override/x.cfg" and "app/x.cfg" both match
        // "x.cfg". The first one in array order wins.
        for (int x = 0; x < entries.length; x++) {
            if (filename.equals(getFilename(((JarEntry) entries[x]).getName()))) {
                return (JarEntry) entries[x];
            }
        }
        return null;
    }
    
    /**
     * Returns a reader for the given path, resolved as the first of the
     * following that can be opened:
     *
     * - a resource on the system class path
     * - a URL (e.g. starting with "file://" or "http://")
     * - a file path
     *
     * Returns null if none of them can be opened.
     */
    private Reader openFileReader(String path) {
        URL resourceURL = null;
        
        //pick a classLoader
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        
        //try classpath
        resourceURL = cl.getResource(path);
        cl = null;
        
        // The URL attempt runs only when no class path resource is found. A class path resource
        // that exists but fails to open still falls through to the plain file attempt.
        if (resourceURL == null) {
            //try URL
            try {
                resourceURL = new URL(path);
                
                InputStream is = resourceURL.openStream();
                
                if (is != null) {
                    return new InputStreamReader(is);
                }
                
            } catch (MalformedURLException mfe) {
                //not a URL; move on to the next option
            } catch (IOException ioe) {
                logger.warn(ioe);
                //live to try again
            }
        } else {
            //open the resourceURL up
            try {
                return new InputStreamReader(resourceURL.openStream());
            } catch (IOException ioe) {
                logger.warn(ioe);
            }
        }
        
        //File.. from wherever you are..?
        try {
            return new FileReader(path);
        } catch (Exception e) { // FileNotFoundException, or SecurityException
        } //PASS
        
        //zilch!
        logger.error("Unable to open stream to path:" + path);
        return null;
        
    }
    
    /**
     * Return a JarInputStream opened to the file located at JarFilePath.
     * The path is tried as a system class path resource, then as a
     * "jar:" or "file:" URL, and finally as a plain file path.
     */
    
    private JarInputStream openJARStream(String JarFilePath) {
        
        URL jarURL = null;
        
        //pick a classLoader
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        
        //try classpath
        jarURL = cl.getResource(JarFilePath);
        cl = null;
        
        if (jarURL != null) {
            try {
                return new JarInputStream(jarURL.openStream());
            } catch (IOException e) {
                logger.error(e);
            }
        } else {
            //try URL
            try {
                jarURL = new URL(JarFilePath);
            } catch (MalformedURLException mfe) {
                //not a URL; move on to the next option
            }
            
        }
        
        //File.. from wherever we are..?
        JarInputStream jis = null;
        try {
            
            if (jarURL != null) {
                if (jarURL.getProtocol().equalsIgnoreCase("jar")) {
                    // A "jar:" URL is reduced to its inner URL by cutting the 4-character "jar:"
                    // prefix and the last two characters, which assumes the form "jar:<url>!/".
                    // For example, "jar:file:/x/c.jar!/" becomes "file:/x/c.jar".
                    String tempURL = JarFilePath.substring(4);
                    tempURL = tempURL.substring(0,tempURL.length()-2);
                    jis = new JarInputStream(new URL(tempURL).openConnection().getInputStream());
                } else if (jarURL.getProtocol().equalsIgnoreCase("file")) {
                    jis = new JarInputStream(jarURL.openConnection().getInputStream());
                } else {
                    // MalformedURLException is an IOException, so any other protocol ends in the
                    // AppConfigException below.
                    throw new MalformedURLException("Unknown protocol for url:" + jarURL.getProtocol());
                }
                
            } else {
                jis = new JarInputStream(new FileInputStream(JarFilePath));
            }
            
            return jis;
            
        } catch (IOException ioe) {
            
            throw new AppConfigException("Could not locate/load JAR file in path: " +
            JarFilePath, ioe);
        }
        
    }
    
    
    private byte[] bufferJarFromStream(JarInputStream jis) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            
            // JarInputStream.read returns -1 at the end of the current entry, which ends the loop.
            while ((len = jis.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            
            return os.toByteArray();
        } catch (IOException e) {
            logger.error(e);
            throw new AppConfigException("Could not read an entry of the JAR file", e);
        }
    }
    
    
    /**
     * Loads only the first entry whose file name matches brazilPath's, in HashMap order, and skips
     * silently when none matches, as optional files do in directory mode.
     */
    private void loadEntriesFromMap(String brazilPath, Map JarMap) {
        Set keys = JarMap.keySet();
        
        Iterator i = keys.iterator();
        JarEntry JEReference = null;
        String filename = getFilename(brazilPath);
        
        while (i.hasNext()) {
            JEReference = (JarEntry) i.next();
            
            if (filename.equals(getFilename(JEReference.getName()))) {
                ByteArrayInputStream bis = new ByteArrayInputStream((byte[])JarMap.get(JEReference));
                loadEntriesFromStream(new InputStreamReader(bis), false, brazilPath, currentPriority_);
                return;
            }
        }
    }
    
    
    /**
     * DEFAULT is the lowest priority, so any loaded value wins over these. They can still feed
     * lists built by "Key+" entries through insertDefaultValue. A null reader raises because the
     * source is treated as required.
     */
    void loadDefaultEntries(Reader reader, String sourceName) {
        loadEntriesFromStream(reader, true, sourceName, Priority.DEFAULT);
    }
    
    
    void loadDefaultEntries(String entries, String sourceName) {
        loadDefaultEntries(new StringReader(entries), sourceName);
    }
    
    /**
     * Uses the same two-pass append handling as loadEntriesFromFile, but with an explicit
     * priority. A null reader is skipped when optional and raises when required. Any failure,
     * including one from insertObject, is rewrapped with the source path and the innermost cause's
     * message.
     */
    private void loadEntriesFromStream(Reader reader, boolean required, String path, int priority) {
        if (reader == null) {
            if (!required) {
                return;
            } else {
                throw new AppConfigException("Null input stream passed in");
            }
        }
        
        try {
            logger.info("Reading config entries from stream");
            List kvPairs = PropertyListParser.parseStream(reader, path);
            Map appendValues = new HashMap();

            for (Iterator iter = kvPairs.iterator(); iter.hasNext(); ) {
                Pair pair = (Pair) iter.next();
                String fullKey = pair.key;
                String[] components = separateKey(fullKey);
                String domain = components[0];
                String realm = components[1];
                String partialKey = components[2];

                if (!keepKeyForTree(domain, realm)) {
                    continue;
                }
                
                /* A key of Domain.Realm.Key+ will be trimmed in the
                 * map and will be handled after.
                */
                if (partialKey.endsWith("+")) {
                    AppendValue old = (AppendValue) appendValues.get(partialKey);
                    
                    // Within one source only one "Key+" entry per key is kept. A later one
                    // replaces an earlier one unless compareKeys ranks it less specific. Example
                    // in domain prod, realm r: "prod.r.k+" then "*.*.k+" keeps the first; the
                    // reverse order also keeps "prod.r.k+".
                    if (old != null && !compareKeys(domain, realm, old.domain, old.realm)) {
                        continue;
                    }
                    
                    appendValues.put(partialKey, new AppendValue(domain, realm, pair.value));
                    
                    continue;
                }
                
                appendValues.remove(partialKey);
                insertObject(partialKey, pair.value, path, domain, realm, priority);
            }
            
            // Appends are applied after all plain entries of the source, so a "Key+" line extends
            // the plain value of the same source even when it appears above it.
            for (Iterator iter = appendValues.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry next = (Map.Entry) iter.next();
                AppendValue appendee = (AppendValue) next.getValue();
                
                insertObject((String) next.getKey(), appendee.value, path, appendee.domain,
                appendee.realm, priority);
            }
            
        } catch (Exception e) {
            Throwable cause = e;
            
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            
            throw new AppConfigException("Failure encountered while parsing config file (" +
            path + ")" + cause.getMessage(), e);
        }
    }
    
    
    private void findRequiredInformation() {
        // Builds a throw-away tree from only the system property and the arguments, with domain
        // and realm still "*", so those entries are stored as "*.*.key". That tree is read to find
        // the settings needed to pick the config files, and root_ is set back to null at the end.
        root_ = new BranchNode(null);
        currentPriority_ = Priority.ENVIRONMENT;
        parseConfigProperty();
        
        currentPriority_ = Priority.COMMANDLINE;
        
        if (args_ != null) {
            parseArgVector(args_);
        }
        
        /* The root is determined first.  If it's not present,
        * then the configuration cannot be read and we bail.
        */
        configPath_ = findString("root");
        String JarParameter = findString(JAR_CMD_LINE_PARAMETER);
        
        if (configPath_ != null && JarParameter != null) {
            logger.warn("You specified both a root (" + configPath_ + ") and a " +
            "JAR file path (" + JarParameter + ")!  Ignoring the root setting..");
        }
        
        // A JAR path takes precedence over root. configPath_ then holds the JAR path, and "/" +
        // CONFIG_DIR_NAME is not appended to it.
        if (JarParameter != null) {
            loadingFromJAR = true;
            configPath_ = JarParameter;
            
            logger.info("Reading JAR:" + configPath_);
            
            loadJARIntoMap(configPath_);
        }
        
        
        if (JarParameter != null) {
            configPath_ = JarParameter;
        }
        
        // One of root or the JAR parameter is required.
        if (configPath_ == null) {
            throw new AppConfigException("No --root or --"+JAR_CMD_LINE_PARAMETER+" specified in "+
                "command line or system property. ");
        }
        
        addMacro("$TEMP", "/var/tmp");
        
        /* If the site isn't given here, it may still be found in the
        * override, user or machine level files below.
        */
        site_ = findString("site");
        
        /* Machine is determined next.  If it's not given, the local
        * host name is used.
        */
        try {
            machine_ = findString("machine");
            
            // Without a machine setting the local host name is used. Failing to resolve it stops
            // initialization.
            if (machine_ == null) {
                machine_ = InetAddress.getLocalHost().getHostName();
            }
            
            addMacro("$MACHINE", machine_);
        } catch (UnknownHostException ex) {
            throw new AppConfigException("Failed to determine local host name, possibly due to " +
            "network connectivity problems", ex);
        }
        
        user_ = findString("user");
        
        if (user_ == null) {
            user_ = System.getProperty("user.name");
        }
        addMacro("$USER", user_);
        
        // $ROOT receives the path before CONFIG_DIR_NAME is appended.
        addMacro("$ROOT",configPath_);
        
        /* This really isn't necessary, but it makes canonicalization of things
        * a lot easier.
        */
        if (!loadingFromJAR) {
            configPath_ = configPath_ + "/" + CONFIG_DIR_NAME;
        }
        
        logger.info("Using config root at " + configPath_);
        
        if (!loadingFromJAR) {
            sanityCheck();
        }
        
        /* Entries from the override, user and machine levels, used to
        * determine domain, realm, app, appgroup and site.
        */
        Map[] levels = new Map[3];
        
        /* Override files may be given through a system property or the
        * command line, either as a single String or as a Vector of Strings.
        */
        Object override = findObject("override");
        Vector overrideFiles;
        
        // override may be a single name or a Vector of names; anything else raises. An absent
        // entry gives an empty Vector.
        if (override != null) {
            if (override instanceof Vector) {
                overrideFiles = (Vector) override;
            } else if (override instanceof String) {
                overrideFiles = new Vector();
                overrideFiles.add(override);
            } else {
                throw new AppConfigException("Unsupported type for override entry: " +
                override.getClass().getName());
            }
        } else {
            overrideFiles = new Vector();
        }
        
        overrides_ = overrideFiles;

        // Override files are parsed straight into a raw map keyed by full key, because the tree
        // that would hold them is not built yet. In JAR mode this level stays empty, so domain and
        // realm are not taken from overrides there.
        if (overrideFiles != null && !loadingFromJAR) {
            levels[0] = new HashMap();
            
            for (int i = 0; i < overrideFiles.size(); i++) {
                Object o = overrideFiles.get(i);
                
                if (!(o instanceof String)) {
                    throw new AppConfigException("Wrong type for override file: " +
                    o.getClass().getName());
                }
                
                String overrideFile = (String) o;
                
                if (overrideFile.indexOf("/") == -1) {
                    overrideFile = configPath_ + "/override/" + overrideFile;
                }
                
                logger.info("Using override file from " + overrideFile);
                
                try {
                    List values = null;
                    
                    if (loadingFromJAR) {
                        Map overrideFileMap = (Map) loadedJARData.get("override");
                        Reader is = null;
                        JarEntry JE = findEntry(overrideFileMap.keySet().toArray(), getFilename(overrideFile));
                        
                        if (JE == null) {
                            is = openFileReader(overrideFile);
                        } else {
                            is = new InputStreamReader(new ByteArrayInputStream((byte[])overrideFileMap.get(JE)));
                        }
                        
                        values = PropertyListParser.parseStream(is, overrideFile);
                        
                    } else {
                        values = PropertyListParser.parsePath(overrideFile);
                    }
                    
                    Iterator iter = values.iterator();
                    
                    while (iter.hasNext()) {
                        Pair next = (Pair) iter.next();
                        
                        levels[0].put(next.key, next.value);
                    }
                } catch (FileNotFoundException ex) {
                    // A named override that cannot be found stops initialization, while missing
                    // user and machine files below just give empty maps.
                    throw new AppConfigException("Override file specified but not found: " +
                    overrideFile, ex);
                } catch (IOException ex) {
                    throw new AppConfigException("IOException encountered parsing override file: " +
                    overrideFile, ex);
                }
            }
        } else { //loading from a JAR
            levels[0] = new HashMap();
        }
        
        String userFile = configPath_ + "/user/" + user_ + CONFIG_SUFFIX;
        
        if (new File(userFile).exists()) {
            try {
                levels[1] = PropertyListParser.parsePathToMap(userFile);
            } catch (FileNotFoundException ex) {
                levels[1] = new HashMap();
            } catch (IOException ex) {
                logger.error(ex);
                throw new AppConfigException("IOException encountered parsing user file: " + userFile);
            }
        } else {
            levels[1] = new HashMap();
        }
        
        String machineFile = configPath_ + "/machine/" + machine_ + CONFIG_SUFFIX;
        
        if (new File(machineFile).exists()) {
            try {
                levels[2] = PropertyListParser.parsePathToMap(machineFile);
            } catch (FileNotFoundException ex) {
                levels[2] = new HashMap();
            } catch (IOException ex) {
                logger.error(ex);
                throw new AppConfigException("IOException encountered parsing machine file: "+machineFile);
            }
        } else {
            levels[2] = new HashMap();
        }
        
        String domain = findString("domain");
        String realm = findString("realm");
        String appGroup = findString("appgroup");
        String appName = findString("app");
        
        /* Got it from command line or system property, so use it.
        */
        if (domain != null) {
            domain_ = domain;
        }
        
        if (realm != null) {
            realm_ = realm;
        }
        
        /* Otherwise pull it from the override and user levels.
        */
        for (int i = 0; i < 2; i++) {
            // Property and arguments win. Otherwise the override level is tried before the user
            // level, only under the exact keys "*.*.domain" and "*.*.realm", with macros expanded.
            // The machine level is not consulted here.
            if (domain_.equals("*")) {
                String tempDomain = (String) levels[i].get("*.*.domain");
                
                if (tempDomain != null) {
                    domain_ = macros_.expandMacros(tempDomain);
                }
            }
            
            if (realm_.equals("*")) {
                String tempRealm = (String) levels[i].get("*.*.realm");
                
                if (tempRealm != null) {
                    realm_ = macros_.expandMacros(tempRealm);
                }
            }
        }
        
        /* No domain or realm found anywhere; give up.
        */
        if (domain_.equals("*")) {
            // Both domain and realm are required; "*" here means none was found.
            throw new AppConfigException("No domain specified in commandline/system property/override/user scopes.");
        }
        
        if (realm_.equals("*")) {
            throw new AppConfigException("No realm specified in commandline/system property/override/user scopes.");
        }
        
        logger.info("Found domain = " + domain_);
        logger.info("Found realm = " + realm_);
        
        addMacro("$DOMAIN", domain_);
        addMacro("$REALM", realm_);
        
        String[] prefixes = new String[4];
        // Prefixes are ordered from most to least specific. Example for domain test, realm r1:
        // "test.r1.", "test.*.", "*.r1.", "*.*.".
        prefixes[0] = domain_ + "." + realm_ + ".";
        prefixes[1] = domain_ + ".*.";
        prefixes[2] = "*." + realm_ + ".";
        prefixes[3] = "*.*.";
        
        // Levels are searched in the order override, user, machine, and within a level by prefix.
        // The first value found wins, so "*.*.app" in an override file beats "test.r1.app" in the
        // user file. appgroup and app skip the machine level (i == 2); site uses all three. Values
        // already found from the property or arguments are kept.
        for (int i = 0; i < levels.length; i++) {
            for (int j = 0; j < prefixes.length; j++) {
                /* For app and appgroup, we don't care about the machine level
                * settings.
                */
                if ((appGroup == null) && (i < 2)) {
                    appGroup = (String) levels[i].get(prefixes[j] + "appgroup");
                }
                
                if (site_ == null) {
                    site_ = (String) levels[i].get(prefixes[j] + "site");
                }
                
                if ((appName == null) && (i < 2)) {
                    appName = (String) levels[i].get(prefixes[j] + "app");
                }
            }
        }
        
        if (appName != null) {
            if (appName_ != null) {
                logger.info("Overriding hardcoded appname " + appName_ + " with " + appName);
            }
            
            appName_ = appName;
        }
        
        if (appName_ != null) {
            addMacro("$APP", appName_);
            logger.info("Determined appname = " + appName_);
        } else {
            logger.info("No appname found");
        }
        
        if (appGroup != null) {
            if (appGroup_ != null) {
                logger.info("Overriding hardcoded appgroup " + appGroup_ + " with " + appGroup);
            }
            
            appGroup_ = appGroup;
        }
        
        if (appGroup_ != null) {
            addMacro("$APPGROUP", appGroup_);
            logger.info("Determined appgroup = " + appGroup_);
        } else {
            logger.info("No appgroup found");
        }
        
        if (site_ != null) {
            addMacro("$SITE", site_);
            logger.info("Found site = " + site_);
        }
        
        /* The preliminary tree is discarded; the real one is built afterwards.
        */
        root_ = null;
    }
    
    
    String dumpConfig() {
        StringBuffer out = new StringBuffer(1024);
        
        out.append("Domain = ").append(getDomain()).append("\n");
        out.append("Realm = ").append(getRealm() !=null ? getRealm().name() : null).append("\n");
        out.append("Application Group = ").append(getApplicationGroup()).append("\n");
        out.append("Application Name = ").append(getApplicationName()).append("\n");
        out.append("Machine = ").append(getMachine()).append("\n");
        out.append("User = ").append(getUser()).append("\n\n");
        
        root_.printTo(out);
        
        return out.toString();
    }

    /**
     * A null prefix falls back to the full dump. Otherwise only the matching values are printed,
     * without the header.
     */
    String dumpConfig(String keyPrefix) {
        if (keyPrefix == null) {
            return dumpConfig();
        }
        
        StringBuffer out = new StringBuffer();
        List valueNodes = findValueNodesByPrefix(keyPrefix);

        for (Iterator i = valueNodes.iterator(); i.hasNext(); ) {
            ValueNode value = (ValueNode) i.next();
            
            value.printTo(out);
        }
    
        return out.toString();
    }
    
    
    /**
     * Insert key/value pairs specified in the arg vector under the
     * current domain and realm.
     */
    private void parseArgVector(String[] args) {
        // Accepted forms are "-key", "--key", "-key=value", "--key=value" and "-key value".
        // Arguments not starting with "-", and "-" alone, are ignored. Example: ["--app", "web",
        // "-v", "--n=3"] sets app=web, v=true and n=3.
        for (int i = 0; i < args.length; i++) {
            if (args[i].length() > 1 && args[i].charAt(0) == '-') {
                int keyIndex = 1;
                
                if (args[i].charAt(1) == '-' && args[i].length() > 2) {
                    keyIndex = 2;
                }
                
                int equalIndex = args[i].indexOf('=');
                
                if (args[i].startsWith("-=") || args[i].startsWith("--=") || (args[i].equals("--"))) {
                    System.err.println("Ignoring malformed arg vector entry: " + args[i]);
                } else {
                    String key;
                    String value;
                    
                    if (equalIndex != -1) {
                        key = args[i].substring(keyIndex, equalIndex);
                        
                        // An empty value after "=" (as in "--k=") is rejected, which also keeps
                        // value.charAt(0) below in range.
                        if (args[i].length() < equalIndex + 2) {
                            System.err.println("Ignoring malformed arg vector entry: " + args[i]);
                            continue;
                        } else {
                            value = args[i].substring(equalIndex + 1);
                        }
                    } else {
                        key = args[i].substring(keyIndex);
                        
                        // A following argument that starts with "-" is treated as the next option,
                        // so a negative number must be given with "=". An empty following argument
                        // gives "true" and is not consumed.
                        if (i + 1 < args.length && (!args[i + 1].equals(""))) {
                            if (args[i + 1].length() > 0 && args[i + 1].charAt(0) == '-') {
                                value = "true";
                            } else {
                                value = args[i + 1];
                                ++i;
                            }
                       } else {
                            value = "true";
                        }
                    }
                    
                    // Values starting with "{" or "(" are parsed as structured values. A parse
                    // failure raises instead of falling back to a string.
                    if (value.charAt(0) == '{' || value.charAt(0) == '(') {
                        try {
                            insertObject(key, PropertyListParser.parseObject(value));
                        } catch (IOException ex) {
                            throw new AppConfigException(ex.getMessage(), ex);
                        } catch (AppConfigException ex) {
                            throw new AppConfigException("Failure parsing arg value (" + value + ")", ex);
                        }
                    } else {
                        insertString(key, value);
                    }
                }
            }
        }
    }
    
    
    /**
     * Reads and insert key/value pairs specified in the system property env.BRAZIL_CONFIG.
        */
    private void parseConfigProperty() {
        // Splits on whitespace with no quoting, so a value cannot contain spaces. The tokens are
        // then read exactly like command-line arguments, at the current priority.
        String brazil_config = System.getProperty("env.BRAZIL_CONFIG");
        
        if (brazil_config != null) {
            StringTokenizer st = new StringTokenizer(brazil_config, " \t\n\r");
            int numTokens = st.countTokens();
            String[] argv = new String[numTokens];

            for (int i = 0; i < numTokens; i++) {
                argv[i] = st.nextToken();
            }

            parseArgVector(argv);
        }
    }
    
    
    /**
     * Inserts at currentPriority_. A missing file raises only when it is required. Any failure is
     * rewrapped with the file path.
     */
    private void loadEntriesFromFile(String path, boolean required) {
        File file = new File(path);
        
        if (!file.exists()) {
            if (required) {
                throw new AppConfigException("Required config file \"" + path + "\" not found");
            } else {
                return;
            }
        }
        
        try {
            logger.info("Parsing config file: " + path);
            List kvPairs = PropertyListParser.parsePath(path);
            Map appendValues = new HashMap();
            
            for (Iterator iter = kvPairs.iterator(); iter.hasNext(); ) {
                Pair pair = (Pair) iter.next();
                String fullKey = pair.key;
                String[] components = separateKey(fullKey);
                String domain = components[0];
                String realm = components[1];
                String partialKey = components[2];
                
                if (!keepKeyForTree(domain, realm)) {
                    continue;
                }
                
                /* A key of Domain.Realm.Key+ will be trimmed in the
                 * map and will be handled after.
                */
                if (partialKey.endsWith("+")) {
                    AppendValue old = (AppendValue) appendValues.get(partialKey);
                    
                    if (old != null && !compareKeys(domain, realm, old.domain, old.realm)) {
                        continue;
                    }
                    
                    appendValues.put(partialKey, new AppendValue(domain, realm, pair.value));
                    
                    continue;
                }
                
                appendValues.remove(partialKey);
                insertObject(partialKey, pair.value, path, domain, realm);
            }
            
            for (Iterator iter = appendValues.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry next = (Map.Entry) iter.next();
                AppendValue appendee = (AppendValue) next.getValue();
                
                insertObject((String) next.getKey(), appendee.value, path, appendee.domain, appendee.realm);
            }
        } catch (Exception e) {
            throw new AppConfigException("Failure encountered while parsing config file (" +
                        path + ")", e);
        }
    }
    
    private void addMacro(String name,
    String value) {
        macros_.addMacro(name, value);
    }
    
    
    /**
     * Holds the most specific "Key+" entry seen so far for one key within one source, until the
     * second pass inserts it.
     */
    private static class AppendValue {
        public String domain;
        public String realm;
        public Object value;
        
        public AppendValue(String domain,
        String realm,
        Object value) {
            this.domain = domain;
            this.realm = realm;
            this.value = value;
        }
    }
    
    
    /**
     * Splits "domain.realm.key" into three parts. The key part may contain further dots:
     * "prod.*.a.b" gives ["prod", "*", "a.b"]. Each part must be non-empty, and ".." is rejected
     * anywhere. With the first dot at index f, realm and key need at least one character each, so
     * the key must be at least f + 4 long; "a.b.c" (f = 1, length 5) is the shortest accepted.
     */
    static String[] separateKey(String fullKey) {
        int firstSeparator = fullKey.indexOf('.');
        
        if (firstSeparator <= 0 || firstSeparator + 4 > fullKey.length()) {
            throw new AppConfigException("Malformed config key (" + fullKey + ")");
        }
        
        int secondSeparator = fullKey.indexOf('.', firstSeparator + 1);
        
        if (secondSeparator < firstSeparator + 2 || secondSeparator + 2 > fullKey.length()) {
            throw new AppConfigException("Malformed config key (" + fullKey + ")");
        }
        
        if (fullKey.indexOf("..") != -1) {
            throw new AppConfigException("Malformed config key (" + fullKey + ")");
        }
        
        String[] ret = new String[3];
        ret[0] = fullKey.substring(0, firstSeparator);
        ret[1] = fullKey.substring(firstSeparator + 1, secondSeparator);
        ret[2] = fullKey.substring(secondSeparator + 1, fullKey.length());
        
        return ret;
    }
    
    
    /**
     * A trailing "." is rejected because "." + "*" is appended below. The exact node's value, if
     * any, comes first, followed by values collected beneath the nodes matching keyPrefix + ".*".
     */
    private List findValueNodesByPrefix(String keyPrefix) {
        if (keyPrefix.endsWith(".")) {
            throw new AppConfigException("Invalid prefix: " + keyPrefix);
        }
        
        List valueNodes = new LinkedList();
        BranchNode exactMatch = root_.findNode(keyPrefix, false);
        
        if (exactMatch != null && exactMatch.getValue() != null) {
            valueNodes.add(exactMatch.getValue());
        }
        
        List matchedNodes = root_.findNodes(keyPrefix + "." + "*");

        for (Iterator i = matchedNodes.iterator(); i.hasNext(); ) {
            BranchNode node = (BranchNode) i.next();

            node.findAllValueNodes(valueNodes);
        }

        return valueNodes;
    }
    
    /**
     * Debugging feature that always returns false.
     *
     * @return false.
     */
    private boolean isValidationEnabled() {
        return false;
    }
    
    /**
     * Accepts only ".cfg" names and skips names starting with "." or "#", the same rule
     * isBrazilConfigFile applies to JAR entries.
     */
    private static class BrazilConfigFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(CONFIG_SUFFIX) &&
            !filename.startsWith(".") &&
            !filename.startsWith("#");
        }
    }
}
