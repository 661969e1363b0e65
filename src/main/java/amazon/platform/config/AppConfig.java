package amazon.platform.config;

import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The AppConfig class receives a JAR Configure spec from the
 * command-line that is used to look up configuration values. Prior to
 * looking up values in the spec, the AppConfig class parses the supplied
 * spec and initializes a hashtree that can be traversed by invoking
 * getter methods that return the desired object type.
 *
 * <B><U>You must initialize AppConfig before using it. See initialize().</U></B>
 *
 * <P>
 *
 * <B>Example Usage</B>
 *
 * <PRE>
 *
 * public static void main(String args[]) {
 * 	// When you first start up your application, initialize AppConfig before doing stuff
 * 	AppConfig.initialize(appName, appGroup, args);
 * 	
 * 	// now that you've parsed your command line argument, you can
 * 	// find values in your JAR Configure tree
 * 	boolean foo = AppConfig.findBoolean("realms.dev.GS3.Diagnose.isDiagnose");
 * 	...
 * }
 *
 * </PRE>
 *
 */
public class AppConfig {
    static Logger logger = Logger.getLogger(AppConfig.class);

    /**
     * Parameters for lazy initialization, set through AppConfigHelper. On first use, instance()
     * turns them into command-line arguments. destroy() clears them.
     */
    private static volatile String lazyAppName;
    private static volatile String lazyAppGroup;
    private static volatile String lazyRoot;
    private static volatile String lazyJARConfigFile;
    private static volatile String lazyRealm;
    private static volatile String lazyDomain;
    private static volatile String lazyOverrides;


    /**
     * True as soon as any one lazy parameter is set. instance() then attempts initialization and
     * rejects the set if a required parameter is missing.
     */
    private static boolean shouldInitializeFromHelper() {
	return (lazyAppName != null ||
		lazyAppGroup != null ||
		lazyRoot != null ||
		lazyJARConfigFile != null ||
		lazyRealm != null ||
		lazyDomain != null ||
		lazyOverrides != null);
    }

    /**
     * Assigned only after the tree has fully loaded (see initialize). Null means AppConfig is
     * neither initialized nor registered.
     */
    static AppConfigTree myTree = null;

    public static String getApplicationName() {return instance().getApplicationName();}
    public static String getApplicationGroup() {return instance().getApplicationGroup();}
    public static String getMachine() {return instance().getMachine();}
    public static String getDomain() {return instance().getDomain();}
    public static String getUser() {return instance().getUser();}
    public static Realm getRealm() {return instance().getRealm();}

    static void setAppName(String appName) {
        lazyAppName = appName;
    }

    static void setAppGroup(String appGroup) {
        lazyAppGroup = appGroup;
    }

    static void setRoot(String root) {
        lazyRoot = root;
    }

    static void setJARConfigFile(String jar) {
        lazyJARConfigFile = jar;
    }

    static void setRealm(String realm) {
        lazyRealm = realm;
    }

    static void setDomain(String domain) {
        lazyDomain = domain;
    }

    static void setOverrides(String overrides) {
        lazyOverrides = overrides;
    }

    public static String[] getArguments() {return instance().getArguments();}

    public static Realm createRealm(String name) {return instance().createRealm(name);}

    public static boolean isProduction() {return instance().isProduction();}

    public static String dumpConfig() {return instance().dumpConfig();}

    public static String dumpConfig(String prefix) {return instance().dumpConfig(prefix);}
    
    public static String findString(String key) {
        return instance().findString(key);
    }
    
    /**
     * defaultVal is used only when findString returns null. A value that is present is never
     * replaced.
     */
    public static String findString(String key, String defaultVal)
    {
        String val = instance().findString(key);
        if (val != null) return val;
        return defaultVal;
    }
 	
    public static Map findMap(String key) {
        return instance().findMap(key);
    }
    public static Vector findVector(String key) {
        return instance().findVector(key);
    }
    public static Object findObject(String key) {
        return instance().findObject(key);
    }
    public static Map findObjects(String key) {
        return instance().findObjects(key);
    }

    public static Map findObjectsByPrefix(String keyPrefix) {
        return instance().findObjectsByPrefix(keyPrefix);
    }
    public static Integer findInteger(String key) {
        return instance().findInteger(key);
    }
    public static Integer findInteger(String key, int minValue, int maxValue) {
        return instance().findInteger(key, minValue, maxValue);
    }
    
    /**
     * Unboxes the found Integer. defaultVal is used only when the key yields null.
     */
    public static int findInteger(String key, int defaultVal)
    {
        Integer val = instance().findInteger(key);
        if (val != null) return val;
        return defaultVal;
    }
    
    public static Long findLong(String key) {
        return instance().findLong(key);
    }
    public static Long findLong(String key, long minValue, long maxValue) {
        return instance().findLong(key, minValue, maxValue);
    }

    public static long findLong(String key, long defaultVal)
    {
        Long val = instance().findLong(key);
        if (val != null) return val;
        return defaultVal;
    }
    
    public static Double findDouble(String key) {
        return instance().findDouble(key);
    }    
    public static Double findDouble(String key, double minValue, double maxValue) {
        return instance().findDouble(key, minValue, maxValue);
    }    

    public static double findDouble(String key, double defaultVal)
    {
        Double val = instance().findDouble(key);
        if (val != null) return val;
        return defaultVal;
    }
          
    public static Boolean findBoolean(String key) {
        return instance().findBoolean(key);
    }    
    
    public static boolean findBoolean(String key, boolean defaultVal)
    {
        Boolean val = instance().findBoolean(key);
        if (val != null) return val;
        return defaultVal;
    }
 
    /**
     * A present value that the format cannot parse throws AppConfigException wrapping the parse
     * exception. It does not fall back to defaultVal. Only an absent key yields defaultVal.
     */
    public static Date findDate(String key, DateFormat format, Date defaultVal)
    {
        String val = instance().findString(key);
        if (val != null)
        {
            try
            {
                return format.parse(val);
            }
            catch(Exception e)
            {
                throw new AppConfigException(e.getMessage(), e);
            }
        }
        return defaultVal;
    }

    public static Date findDate(String key, DateFormat format)
    {
        return findDate(key, format, null);
    }

    /**
     * A new SimpleDateFormat is built from pattern on every call. An invalid pattern also surfaces
     * as AppConfigException, because the constructor sits inside the same catch.
     */
    public static Date findDate(String key, String pattern, Date defaultVal)
    {
        String val = instance().findString(key);
        if (val != null)
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                
                return format.parse(val);
            }
            catch(Exception e)
            {
                throw new AppConfigException(e.getMessage(), e);
            }
        }
        return defaultVal;
    }

    public static Date findDate(String key, String pattern)
    {
        return findDate(key, pattern, null);
    }

    public static void insertString(String key, String value) {
        instance().insertString(key, value);
    }
    public static void insertMap(String key, Map value) {
        instance().insertMap(key, value);
    }
      public static void insertVector(String key, Vector value) {
        instance().insertVector(key, value);
    }
    public static void insertInteger(String key, int value) {
        instance().insertInteger(key, value);
    }
    public static void insertLong(String key, long value) {
        instance().insertLong(key, value);
    }
    public static void insertDouble(String key, double value) {
        instance().insertDouble(key, value);
    }
    public static void insertBoolean(String key, boolean value) {
        instance().insertBoolean(key, value);
    }

    public static void loadDefaultConfig(String config, String sourceName){
        instance().loadDefaultEntries(config, sourceName);
    }

    public static void loadDefaultConfig(Reader config, String sourceName){
        instance().loadDefaultEntries(config, sourceName);
    }
    /**
     * Replaces any existing tree without the already-initialized check that initialize() makes.
     */
    static void register(AppConfigTree impl) {
        myTree = impl;
    }

    /**
     * Returns the tree, and on the first call after the lazy parameters are set, initializes it
     * from them. Throws AppConfigException in three cases: nothing is set, appName, realm or
     * domain is missing, or neither root nor JARConfigFile is set.
     */
    public static synchronized AppConfigTree instance()
    {
		if (myTree == null)
		{
			if (!shouldInitializeFromHelper())
			{
				String error = "AppConfig not initialized yet";

				logger.error(error);
				throw new AppConfigException(error);
			}

	    if (lazyAppName == null ||
		lazyRealm == null ||
		lazyDomain == null)
	    {
		    String error = "At least one required parameter is not set.  Reqired: appName, realm, domain";
		    logger.error(error);
		    throw new AppConfigException(error);
	    }

		if (lazyRoot == null && lazyJARConfigFile == null)
		{
		    String error =  "You must set one of the following config parameters: root, JARConfigFile";
			logger.error(error);
			throw new AppConfigException(error);
		}

		String rootString;
		// JARConfigFile takes precedence, so root is ignored when both are set.
		if (lazyJARConfigFile != null)
		{
		    rootString = "--JARConfigFile=" + lazyJARConfigFile;
		}
		else
		{
		    rootString = "--root=" + lazyRoot;
		}

		// Without overrides the fourth argument is an empty string, so args always has four
		// entries. Example: root "/cfg", realm "r", domain "d" and no overrides give
		// {"--root=/cfg", "--realm=r", "--domain=d", ""}.
		String overrideString = "";
		if (lazyOverrides != null)
		{
		    // Overrides are wrapped in parentheses, e.g. "a=1" becomes "--override=(a=1)".
		    overrideString = "--override=(" + lazyOverrides + ")";
		}

		String[] args = new String[] { rootString,
			"--realm=" + lazyRealm,
			"--domain=" + lazyDomain,
			overrideString };

			// appGroup may still be null here, since it is not a required parameter.
			initialize(lazyAppName, lazyAppGroup, args);
		}

		return myTree;
	}

	/**
	 * Returns true if the AppConfig singleton has initialized, or if the
	 * parameters for a lazy initialization have been set, false otherwise.
	 */
	public static synchronized boolean isInitialized() {
		// Also true when only lazy parameters are set, even if instance() would later reject them.
		return myTree != null || shouldInitializeFromHelper();
	}

	/**
	 * Initialize the AppConfig hash tree.
	 * <p>
	 * @param appName - the name of your application.
	 * @param appGroup - the name of your appgroup.
	 * @param args - array of Strings that is compiled into the config spec.
	 */
	public static synchronized void initialize(String appName, String appGroup, String[] args) {
		// A second call throws instead of reloading. Call destroy() first to initialize again.
		if (myTree == null) {
			AppConfigTree localTree = new AppConfigTree(appName, appGroup, args);
			// Loading into a local first means a failed load leaves myTree null, so a later call
			// can try again.
			localTree.initialize();
			// Publish the tree only after it has been loaded
			myTree = localTree;
		}
		else
			throw new AppConfigException("AppConfigTree is already initialized");
	}

	/** Destroys any prior initialization related state.
	 */
	public static synchronized void destroy() {
		// Clears the tree and every lazy parameter, so instance() throws until initialize() or the
		// setters are used again.
		myTree = null;
		lazyAppName = null;
		lazyAppGroup = null;
		lazyRoot = null;
		lazyJARConfigFile = null;
		lazyRealm = null;
		lazyDomain = null;
		lazyOverrides = null;
	}

    /**
     * Registers a listener to be notified when config values matching
     * the given key are updated.
     *
     * @param key A key used to indicate what event to listen for.
     * @param listener The IAppConfigUpdateListener to be registered.
     */
    public static void addUpdateListener(String key, IAppConfigUpdateListener listener) {
        instance().addUpdateListener(key, listener);
    }

    /**
     * Unregister this listener that would have previously been added with
     * addUpdateListener
     *
     * @param key A key used to indicate what event to listen for.
     * @param listener The IAppConfigUpdateListener to be unregistered.
     */
    public static void removeUpdateListener(String key, IAppConfigUpdateListener listener) {
        instance().removeUpdateListener(key, listener);
    }
}
