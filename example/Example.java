/*
 * Configures AppConfig through AppConfigHelper with an app name, the example root, a domain, a
 * realm and an override file, and then reads values of each type. It then builds a NumberFormat
 * from the spec under example.formatter twice: once directly through InstanceFactoryFactory, and
 * once through a JNDI InitialContext backed by the AppConfig context. Every setter runs before
 * initialize, and every look-up runs after it.
 */
import java.text.NumberFormat;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import amazon.platform.config.AppConfig;
import amazon.platform.config.AppConfigHelper;
import amazon.platform.config.instance.InstanceFactoryFactory;

/**
 * Starts AppConfig on the example config root and reads it. Run from the project root:
 * java -cp "target/classes:target/lib/*" example/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AppConfigHelper helper = new AppConfigHelper();
        helper.setAppName("ExampleApp");
        helper.setRoot("example");
        helper.setDomain("test");
        helper.setRealm("USAmazon");
        helper.setOverrides("example-override.cfg");
        helper.initialize();

        System.out.println("server.name       = " + AppConfig.findString("server.name"));
        // The bounds 1 and 65535 make findInteger throw AppConfigException for a port outside
        // them; the range case in AppConfigTest does the same with count 42 and the range 0 to 10.
        System.out.println("server.port       = " + AppConfig.findInteger("server.port", 1, 65535));
        System.out.println("server.debug      = " + AppConfig.findBoolean("server.debug", false));
        System.out.println("server.loadFactor = " + AppConfig.findDouble("server.loadFactor"));
        System.out.println("server.started    = " + AppConfig.findDate("server.started", "yyyy-MM-dd"));
        System.out.println("server.logDir     = " + AppConfig.findString("server.logDir"));
        System.out.println("server.hosts      = " + AppConfig.findVector("server.hosts"));
        System.out.println("server.limits     = " + AppConfig.findMap("server.limits"));

        NumberFormat format = (NumberFormat) InstanceFactoryFactory
            .createInstanceFactoryFromConfig("example.formatter", NumberFormat.class).createInstance();
        System.out.println("formatter         : " + format.format(1234.5678));

        Hashtable env = new Hashtable();
        // With this factory set, the name given to lookup below is read as a config key, the same
        // key passed to InstanceFactoryFactory above.
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "amazon.platform.config.instance.AppConfigInitialContextFactory");
        NumberFormat looked = (NumberFormat) new InitialContext(env).lookup("example.formatter");
        System.out.println("JNDI formatter    : " + looked.format(0.125));
    }
}
