/*
 * Command-line tool that prints the configuration tree AppConfig builds for a given command line.
 * It initializes AppConfig twice: first with placeholder app name and group, only to parse the
 * arguments and read the help, app, appgroup and keyPrefix keys, then, after clearing the tree,
 * again with the real app name and group so their config is included. The result is the whole
 * dump, or only keys under keyPrefix, on standard output, while warnings go to standard error. It
 * exits with 0 on success and 1 if the second pass fails; usage() also exits with 0.
 */
package amazon.platform.config;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConfigDumper 
{
    // garbage value, used just to put enough stuff in args[] so
    // that AppConfig will parse it.
    static String placeholder = "garbage";    
    static String appName;
    static String appGroup;
    static String[] argv;
    static List warningsAndErrors;
    
    public static void main(String args[])
    {
        // Turn on logging
        BasicConfigurator.configure();
        // Only fatal messages are logged in general, and warnings and above from the config
        // package.
        Logger.getRootLogger().setLevel(Level.FATAL);        
        Logger.getLogger("amazon.platform.config").setLevel(Level.WARN);        

        argv = args;
        // usage() exits the process, so initialize is never reached with an empty argument list.
        if(args.length == 0) {
            System.err.println("Require at least a --root argument");
            usage();
        }
        
        // Arguments such as --app=x become keys in this first tree, which is how the flags below
        // are read.
        AppConfig.initialize(placeholder, placeholder, args);
        
        // Either a help or an h key prints usage and exits.
        if(AppConfig.findObject("help") != null || AppConfig.findObject("h") != null)
        {
            usage();
        }
        
        warningsAndErrors = new ArrayList();
        
        appName = AppConfig.findString("app");
        if (appName == null)
        {
            warningsAndErrors.add("Warning: you haven't specified an appname");
            appName = placeholder;
        }
        
        appGroup = AppConfig.findString("appgroup");
        // An appgroup equal to the placeholder counts as unset; the app name gets no such check.
        if (appGroup == null || appGroup.equals(placeholder))
        {
            warningsAndErrors.add("Warning: you haven't specified an appgroup");
            appGroup = placeholder;
        }
        
        for (Iterator iter = warningsAndErrors.iterator(); iter.hasNext(); )
        {
            System.err.println(iter.next());
        }

        try {
            // we mess around with AppConfig internals so that it instantiates
            // a new instance
            AppConfig.myTree = null;
            AppConfig.initialize(appName, appGroup, argv);

            // keyPrefix comes from the second tree, built from the same argv.
            String keyPrefix = AppConfig.findString("keyPrefix");
            
            String s;
            if (keyPrefix == null)
            {
                s = AppConfig.dumpConfig();
            }
            else
            {
                s = AppConfig.dumpConfig(keyPrefix);
            }
            System.out.println(s);
        } catch (Exception ex)
        {
            // Any failure while rebuilding or dumping prints the stack trace and exits with status
            // 1.
            ex.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
    
    /**
     * Always exits with status 0, even when called because arguments were missing.
     */
    public static void usage() {
        PrintStream p=System.err;
        p.println("Usage: ");
        p.println("\t% dumpConfig <args>");
        p.println("\tRequired args:              --root=<yourConfigRoot>");
        p.println("\tRecommended args:           --app=<appName> --appgroup=<appgroupName>");
        p.println("\tOptional arg:               --keyPrefix=<keyPrefix> - can include \"*\" components");
        p.println("\tOptional but notable args:  --override=<overrideFile>");
        p.println("\t                            --site=<siteName>");
        p.println("\t                            --user=<user>");
        p.println("\t                            --machine=<fullHostName>");
        p.println("\n\tTo get accurate output from this app, you should run it in the same environment as you would run your application <appname>, with the same command line and adding --user=<uid>, or as the same user."
                + "\n\tIf you run as a different user, you can lose information from that user file, or add information from the user file of the current uid."
                + "\n\tIf you run on a different machine, you the same risk as above with respect to machine and site config files."
                + "\n\tLastly, you risk losing any information that was present in the environment variable BRAZIL_CONFIG");
        
        System.exit(0);
    }
    
}
