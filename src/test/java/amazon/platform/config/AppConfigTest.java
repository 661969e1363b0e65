/*
 * Tests AppConfig end to end. makeRoot writes a config root with a global file holding values of
 * every kind and rank-test entries, plus an app file and an override file. Each test starts
 * AppConfig through initialize or the helper and checks look-ups, and destroy then resets the
 * static state and the property so that tests stay independent. The initialize helper puts root,
 * domain test and realm r1 ahead of the extra arguments, so entries for other domains and realms
 * must not show up.
 */
package amazon.platform.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AppConfig on config roots that the tests make, as a program uses it.
 */
public class AppConfigTest {
    /**
     * TemporaryFolder gives each test a fresh root that is deleted afterwards, so files one test
     * writes never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;

    @Before
    public void makeRoot() throws Exception {
        root = temp.getRoot();
        // The port entries cover every domain and realm pattern: with domain test and realm r1,
        // test.r1 wins with 4 even though it comes first, while prod.r1 and *.r2 never apply. list
        // starts as ( a ), list+ appends b here, and the app file appends c.
        TestFiles.write(root, "brazil-config/global/a.cfg",
            "# values of every kind\n"
            + "*.*.FLRealmSet.ValidRealms = ( r1, r2 );\n"
            + "*.*.FLRealmSet.Europe = ( r2, r3 );\n"
            + "*.*.count = 42;\n"
            + "*.*.big = 9000000000;\n"
            + "*.*.ratio = 2.5;\n"
            + "*.*.flag = true;\n"
            + "*.*.day = 2026-12-15;\n"
            + "*.*.bad = abc;\n"
            + "*.*.m = { a = 1; b = ( x, y ); };\n"
            + "*.*.v = ( p, q );\n"
            + "*.*.both = file;\n"
            + "*.*.fromprop = file;\n"
            + "test.r1.port = 4;\n"
            + "*.*.port = 1;\n"
            + "test.*.port = 2;\n"
            + "prod.r1.port = 99;\n"
            + "*.r2.port = 98;\n"
            + "test.*.x = domain;\n"
            + "*.r1.x = realm;\n"
            + "*.*.list = ( a );\n"
            + "*.*.list+ = ( b );\n"
            + "*.*.plugins+ = ( custom );\n");
        TestFiles.write(root, "brazil-config/app/A.cfg", "*.*.list+ = ( c );\n");
        // The override file is read only when named with --override, so count stays 42 unless a
        // test asks for o.cfg.
        TestFiles.write(root, "brazil-config/override/o.cfg", "*.*.count = 43;\n");
    }

    @After
    public void destroy() {
        // AppConfig keeps its tree in static state, so each test must tear it down; the property
        // is cleared because one test sets it.
        AppConfig.destroy();
        System.clearProperty("env.BRAZIL_CONFIG");
    }

    private void initialize(String[] more) {
        // The three fixed arguments come first, followed by the test's own, so a test may add
        // --site, --override or value arguments.
        String[] args = new String[more.length + 3];
        args[0] = "--root=" + root;
        args[1] = "--domain=test";
        args[2] = "--realm=r1";
        System.arraycopy(more, 0, args, 3, more.length);
        AppConfig.initialize("A", "G", args);
    }

    @Test
    public void levelsOutrankEachOtherInOrder() throws Exception {
        String[] levels = {"global/g", "site/s1", "appgroup/G", "app/A", "machine/m1", "user/u1", "override/o"};
        for (int i = 0; i < levels.length; i++) {
            StringBuffer text = new StringBuffer();
            // Level i writes the keys k_i through k_6 with its own level name, so key k_j is given
            // by levels 0 through j and must read as the highest of them, level j; for example, k2
            // is in the global, site and appgroup files and reads "appgroup".
            for (int j = i; j < levels.length; j++) {
                text.append("*.*.k" + j + " = " + levels[i].substring(0, levels[i].indexOf('/')) + ";\n");
            }
            TestFiles.write(root, "brazil-config/" + levels[i] + ".cfg", text.toString());
        }
        // The site, machine, user and override levels load only when named here, and the appgroup
        // level comes from the group "G" passed by initialize.
        initialize(new String[] {"--site=s1", "--machine=m1", "--user=u1", "--override=o.cfg"});

        String[] expected = {"global", "site", "appgroup", "app", "machine", "user", "override"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], AppConfig.findString("k" + i));
        }
        assertEquals("test", AppConfig.getDomain());
        assertEquals("G", AppConfig.getApplicationGroup());
    }

    @Test
    public void domainAndRealmRules() {
        initialize(new String[0]);
        // test.r1 beats test.*, which beats *.r1 and *.*; other domains and realms are dropped
        assertEquals(Integer.valueOf(4), AppConfig.findInteger("port"));
        // x has both a test.* entry and a *.r1 entry; the domain rule outranks the realm rule, so
        // it reads "domain".
        assertEquals("domain", AppConfig.findString("x"));
        // test is not a production domain, unlike master in the next test.
        assertFalse(AppConfig.isProduction());
    }

    @Test
    public void masterTakesProdEntriesButOutranksThem() throws Exception {
        TestFiles.write(root, "brazil-config/global/b.cfg",
            "master.*.k = master;\nprod.*.k = prod;\nprod.*.j = prod;\n");
        // Domain master also reads prod.* entries, so j comes from prod, while k, given under
        // both, takes the master value; the domain counts as production.
        AppConfig.initialize("A", null, new String[] {"--root=" + root, "--domain=master", "--realm=r1"});
        assertEquals("master", AppConfig.findString("k"));
        assertEquals("prod", AppConfig.findString("j"));
        assertTrue(AppConfig.isProduction());
    }

    @Test
    public void typedLookUps() throws Exception {
        initialize(new String[0]);
        // The range 0 to 100 holds 42, so the value is returned; badValuesAndRangesThrow shows the
        // range 0 to 10 throwing for the same key.
        assertEquals(Integer.valueOf(42), AppConfig.findInteger("count", 0, 100));
        // 9000000000 is above Integer.MAX_VALUE, so only findLong can read it.
        assertEquals(Long.valueOf(9000000000L), AppConfig.findLong("big", 0, Long.MAX_VALUE));
        assertEquals(Double.valueOf(2.5), AppConfig.findDouble("ratio", 0, 3));
        assertEquals(Boolean.TRUE, AppConfig.findBoolean("flag"));
        // With a default given, a missing key gives the default instead of null.
        assertEquals(7, AppConfig.findInteger("missing", 7));
        assertEquals(8L, AppConfig.findLong("missing", 8L));
        assertEquals(0.5, AppConfig.findDouble("missing", 0.5), 0);
        assertFalse(AppConfig.findBoolean("missing", false));
        assertEquals("dflt", AppConfig.findString("missing", "dflt"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-15"),
                     AppConfig.findDate("day", "yyyy-MM-dd"));
        // findDate gives null for a missing key rather than throwing, unlike a malformed date.
        assertNull(AppConfig.findDate("missing", "yyyy-MM-dd"));
        Map m = AppConfig.findMap("m");
        assertEquals("1", m.get("a"));
        // A list nested in a map comes back equal to a List of the written items.
        assertEquals(Arrays.asList(new String[] {"x", "y"}), m.get("b"));
        assertEquals(Arrays.asList(new String[] {"p", "q"}), AppConfig.findVector("v"));
        // findObject returns the raw value without conversion, here the same map.
        assertEquals(m, AppConfig.findObject("m"));
    }

    @Test
    public void valuesOfTheWrongKindGiveNull() {
        initialize(new String[0]);
        // Each look-up asks for a kind the value is not, so the conversion gives null; bad is
        // "abc", which is neither true nor false.
        assertNull(AppConfig.findString("m"));
        assertNull(AppConfig.findMap("v"));
        assertNull(AppConfig.findVector("m"));
        assertNull(AppConfig.findInteger("m"));
        assertNull(AppConfig.findBoolean("bad"));
        // An unknown key also gives null rather than throwing.
        assertNull(AppConfig.findObject("no.such.key"));
    }

    @Test
    public void badValuesAndRangesThrow() {
        initialize(new String[0]);
        // Labels for the failure message, one per switch case; only an AppConfigException lets a
        // case pass.
        String[] calls = {"integer", "long", "double", "date", "range", "inverted range"};
        for (int i = 0; i < calls.length; i++) {
            try {
                switch (i) {
                    case 0: AppConfig.findInteger("bad"); break;
                    case 1: AppConfig.findLong("bad"); break;
                    case 2: AppConfig.findDouble("bad"); break;
                    case 3: AppConfig.findDate("bad", "yyyy-MM-dd"); break;
                    // 42 is above the upper bound 10.
                    case 4: AppConfig.findInteger("count", 0, 10); break;
                    default: AppConfig.findLong("count", 5, 1); break;
                }
                fail(calls[i] + " should throw");
            } catch (AppConfigException expected) {
                // expected
            }
        }
    }

    @Test
    public void missingRootOverrideOrDomainThrows() {
        // Lists with no root, with no domain, with no realm, and with an override file that does
        // not exist; each start must fail and leave AppConfig uninitialized.
        String[][] argLists = {
            {"--domain=test", "--realm=r1"},
            {"--root=" + root, "--realm=r1"},
            {"--root=" + root, "--domain=test"},
            {"--root=" + root, "--domain=test", "--realm=r1", "--override=nothere.cfg"},
        };
        for (int i = 0; i < argLists.length; i++) {
            try {
                AppConfig.initialize("A", null, argLists[i]);
                fail(Arrays.asList(argLists[i]) + " should throw");
            } catch (AppConfigException expected) {
                assertFalse(AppConfig.isInitialized());
            }
        }
        try {
            // After the failed starts, look-ups throw instead of returning null.
            AppConfig.findString("count");
            fail("not initialized");
        } catch (AppConfigException expected) {
            // expected
        }
    }

    @Test
    public void malformedKeyInAFileThrows() throws Exception {
        // x.y has two components where a full key needs domain, realm and key, so loading fails
        // and the message names the file.
        TestFiles.write(root, "brazil-config/global/b.cfg", "x.y = 1;\n");
        try {
            initialize(new String[0]);
            fail("malformed key");
        } catch (AppConfigException expected) {
            assertTrue(expected.getMessage().indexOf("b.cfg") != -1);
        }
    }

    @Test
    public void loadFromJar() throws Exception {
        File jar = new File(root, "config.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // The jar holds the same levels as the file tree: app outranks global for count, the
        // override replaces name, and v+ appends b.
        String[][] entries = {
            {"brazil-config/global/a.cfg", "*.*.count = 1;\n*.*.name = jar;\n*.*.v = ( a );\n"},
            {"brazil-config/app/A.cfg", "*.*.count = 2;\n*.*.v+ = ( b );\n"},
            {"brazil-config/override/o.cfg", "*.*.name = override;\n"},
        };
        for (int i = 0; i < entries.length; i++) {
            out.putNextEntry(new JarEntry(entries[i][0]));
            out.write(entries[i][1].getBytes("UTF-8"));
        }
        out.close();

        // No --root is given; the jar alone supplies the files.
        AppConfig.initialize("A", null, new String[] {"--JARConfigFile=" + jar, "--domain=test",
                                                      "--realm=r1", "--override=o.cfg"});
        assertEquals(Integer.valueOf(2), AppConfig.findInteger("count"));
        assertEquals("override", AppConfig.findString("name"));
        assertEquals(Arrays.asList(new String[] {"a", "b"}), AppConfig.findVector("v"));
    }

    @Test
    public void lazyStartThroughHelper() {
        AppConfigHelper helper = new AppConfigHelper();
        helper.setAppName("A");
        helper.setRoot(root.getPath());
        helper.setDomain("test");
        helper.setRealm("r1");
        helper.setOverrides("o.cfg");
        // The setters alone make AppConfig report itself initialized, without an explicit
        // initialize call.
        assertTrue(AppConfig.isInitialized());
        // the first look-up loads the tree
        assertEquals(Integer.valueOf(43), AppConfig.findInteger("count"));
        assertEquals(Arrays.asList(new String[] {"a", "b", "c"}), AppConfig.findVector("list"));
    }

    @Test
    public void concurrentFirstLookUpsThroughHelper() throws Exception {
        AppConfigHelper helper = new AppConfigHelper();
        helper.setAppName("A");
        helper.setRoot(root.getPath());
        helper.setDomain("test");
        helper.setRealm("r1");
        final List failures = new Vector();
        // Eight threads race on the first look-up, which loads the tree; any exception is
        // collected, and an empty list means every thread got through.
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run() {
                    try {
                        AppConfig.findInteger("count");
                    } catch (RuntimeException e) {
                        failures.add(e);
                    }
                }
            };
        }
        for (int i = 0; i < threads.length; i++) threads[i].start();
        for (int i = 0; i < threads.length; i++) threads[i].join();
        // Comparing the toString form puts the collected exceptions into the failure message.
        assertEquals("[]", failures.toString());
    }

    @Test
    public void helperWithoutRequiredSettingsThrows() {
        AppConfigHelper helper = new AppConfigHelper();
        helper.setAppName("A");
        helper.setRoot(root.getPath());
        helper.setRealm("r1");
        try {
            helper.initialize();
            fail("no domain");
        } catch (AppConfigException expected) {
            assertTrue(expected.getMessage().indexOf("domain") != -1);
        }
        helper.setDomain("test");
        // The domain is now set, so the next failure must be about the missing root.
        helper.setRoot(null);
        try {
            helper.initialize();
            fail("no root");
        } catch (AppConfigException expected) {
            assertTrue(expected.getMessage().indexOf("root") != -1);
        }
    }

    @Test
    public void commandLineAndPropertyOutrankFiles() {
        // The property holds arguments in the command-line form; fromprop appears only here and in
        // the file, while both is also given as an argument, which wins.
        System.setProperty("env.BRAZIL_CONFIG", "--fromprop=prop --both=prop");
        // The map, list and list-form override arguments are parsed with the config value syntax.
        initialize(new String[] {"--both=arg", "-flag", "--m={a=1;}", "--v=(x, y)", "--override=(o.cfg)"});
        assertEquals("prop", AppConfig.findString("fromprop"));
        assertEquals("arg", AppConfig.findString("both"));
        assertEquals(Boolean.TRUE, AppConfig.findBoolean("flag"));
        assertEquals("1", AppConfig.findMap("m").get("a"));
        assertEquals(Arrays.asList(new String[] {"x", "y"}), AppConfig.findVector("v"));
        // 43 shows that the list-form override loaded o.cfg.
        assertEquals(Integer.valueOf(43), AppConfig.findInteger("count"));
    }

    @Test
    public void malformedStructuredArgumentThrows() {
        try {
            // A map with no closing brace and no ';' fails in PropertyListParser, and the failure
            // comes out of initialize.
            initialize(new String[] {"--m={a=1"});
            fail("unterminated map");
        } catch (AppConfigException expected) {
            // expected
        }
    }

    @Test
    public void insertsDefaultsAndAppends() {
        initialize(new String[0]);
        assertEquals(Arrays.asList(new String[] {"a", "b", "c"}), AppConfig.findVector("list"));

        // Inserted values outrank the file values, while loadDefaultConfig only fills keys that
        // have none, so count stays 7 and newkey gets d.
        AppConfig.insertInteger("count", 7);
        AppConfig.insertBoolean("flag", false);
        AppConfig.insertVector("v", new Vector(Arrays.asList(new String[] {"z"})));
        Map map = new HashMap();
        map.put("k", "v");
        AppConfig.insertMap("newmap", map);
        AppConfig.loadDefaultConfig("*.*.count = 100;\n*.*.newkey = d;\n*.*.plugins+ = ( core );\n",
                                    "defaults");

        assertEquals(Integer.valueOf(7), AppConfig.findInteger("count"));
        assertEquals(Boolean.FALSE, AppConfig.findBoolean("flag"));
        assertEquals(Arrays.asList(new String[] {"z"}), AppConfig.findVector("v"));
        assertEquals("v", AppConfig.findMap("newmap").get("k"));
        assertEquals("d", AppConfig.findString("newkey"));
        // a default feeds a list made by a "key+" entry, ahead of it
        assertEquals(Arrays.asList(new String[] {"core", "custom"}), AppConfig.findVector("plugins"));
    }

    @Test
    public void appendOfAnotherKindThrows() {
        initialize(new String[0]);
        try {
            // A map cannot be appended to a list, and the error names the source given as the
            // second argument.
            AppConfig.loadDefaultConfig(new java.io.StringReader("*.*.plugins+ = { a = b; };\n"), "defaults");
            fail("map into list");
        } catch (AppConfigException expected) {
            assertTrue(expected.getMessage().indexOf("defaults") != -1);
        }
    }

    @Test
    public void wildcardAndPrefixLookUps() throws Exception {
        TestFiles.write(root, "brazil-config/global/b.cfg",
            "*.*.a.x.c = 1;\n*.*.a.y.c = 2;\n*.*.a.y.d = 3;\n*.*.a.b = 0;\n*.*.a.b.e = 4;\n*.*.a.b.f.g = 5;\n");
        initialize(new String[0]);

        // The * matches exactly one component, so a.x.c and a.y.c match but a.y.d does not.
        Map matches = AppConfig.findObjects("a.*.c");
        assertEquals(2, matches.size());
        assertEquals("1", matches.get("a.x.c"));
        assertEquals("2", matches.get("a.y.c"));

        // The prefix covers a.b itself and every key below it: a.b, a.b.e and a.b.f.g.
        Map prefixed = AppConfig.findObjectsByPrefix("a.b");
        assertEquals(3, prefixed.size());
        assertEquals("0", prefixed.get("a.b"));
        assertEquals("5", prefixed.get("a.b.f.g"));

        String dump = AppConfig.dumpConfig("a.b");
        // A dump writes full keys with the *.* domain and realm part, as in the files.
        assertTrue(dump, dump.indexOf("*.*.a.b.e = 4;") != -1);
        assertEquals(-1, dump.indexOf("a.x.c"));
        assertTrue(AppConfig.dumpConfig().indexOf("*.*.a.x.c = 1;") != -1);
    }

    @Test
    public void macrosAreExpandedWhenRead() throws Exception {
        TestFiles.write(root, "brazil-config/global/b.cfg",
            "*.*.paths = $ROOT/$DOMAIN/$REALM/$APP/$APPGROUP/$SITE/$MACHINE/$USER/$TEMP;\n"
            + "*.*.stamp = ( $DATE, $TIME );\n"
            + "*.*.greeting = \"Hello $USER today\";\n"
            + "*.*.price = cost^$5;\n"
            + "*.*.regex = \"^a$\";\n"
            + "*.*.spaced = \"$ $USER\";\n");
        AppConfig.initialize("A", "G", new String[] {"--root=" + root, "--domain=test", "--realm=r1",
                                                     "--site=s1", "--user=bob"});

        String machine = InetAddress.getLocalHost().getHostName();
        // Each $NAME is replaced when the value is read: the machine comes from the local host
        // name, and $TEMP gives /var/tmp here, hence the double slash after the user.
        assertEquals(root + "/test/r1/A/G/s1/" + machine + "/bob//var/tmp", AppConfig.findString("paths"));
        List stamp = AppConfig.findVector("stamp");
        assertTrue(((String) stamp.get(0)).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(((String) stamp.get(1)).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("Hello bob today", AppConfig.findString("greeting"));
        // ^$ gives a literal $, while a ^ before another character, a $ at the end of the text and
        // a $ before a space are kept as written.
        assertEquals("cost$5", AppConfig.findString("price"));
        assertEquals("^a$", AppConfig.findString("regex"));
        assertEquals("$ bob", AppConfig.findString("spaced"));
    }

    @Test
    public void listenersAreToldUntilRemoved() {
        initialize(new String[0]);
        final List told = new Vector();
        IAppConfigUpdateListener listener = new IAppConfigUpdateListener() {
            public void configUpdated(String key, Object newValue) {
                told.add(key + "=" + newValue);
            }
        };
        // The listener is registered for one key, and insertString on that key calls it once with
        // the new value.
        AppConfig.addUpdateListener("watch.me", listener);
        AppConfig.insertString("watch.me", "2");
        assertEquals(Arrays.asList(new String[] {"watch.me=2"}), told);

        AppConfig.removeUpdateListener("watch.me", listener);
        // After removal the listener is no longer called, but the value still changes.
        AppConfig.insertString("watch.me", "3");
        assertEquals(1, told.size());
        assertEquals("3", AppConfig.findString("watch.me"));
    }

    @Test
    public void realmsAndRealmSets() {
        initialize(new String[0]);
        assertEquals("r1", AppConfig.getRealm().name());
        // createRealm gives a Realm equal to one built from the same name.
        assertEquals(new Realm("r2"), AppConfig.createRealm("r2"));

        // RealmSet reads the FLRealmSet list of its name from the config, in file order; Universal
        // is built in, and an unknown name throws.
        Realm[] europe = new RealmSet("Europe").realms();
        assertEquals(Arrays.asList(new Realm[] {new Realm("r2"), new Realm("r3")}), Arrays.asList(europe));
        assertEquals(Arrays.asList(new Realm[] {Realm.Universal}),
                     Arrays.asList(new RealmSet("Universal").realms()));
        try {
            new RealmSet("Nowhere");
            fail("no such realm set");
        } catch (AppConfigException expected) {
            // expected
        }
    }

    @Test
    public void configValuesMadeBeforeInitialize() {
        // ConfigValue objects can be made before initialize, and they read the value at each get,
        // so later sees an insert made afterwards.
        ConfigValue count = new ConfigValue("count", 5);
        ConfigValue missing = new ConfigValue("missing", 5);
        ConfigValue later = new ConfigValue("later.key", "none");
        ConfigValue list = new ConfigValue("v");
        initialize(new String[0]);

        // The file value 42 beats the default 5, which applies only to a missing key.
        assertEquals(Integer.valueOf(42), count.getIntegerValue());
        assertEquals(Integer.valueOf(5), missing.getIntegerValue());
        assertEquals("none", later.getStringValue());
        assertEquals(Arrays.asList(new String[] {"p", "q"}), list.getListValue());
        AppConfig.insertString("later.key", "found");
        assertEquals("found", later.getStringValue());
        assertEquals(Double.valueOf(2.5), new ConfigValue("ratio", 1.0).getDoubleValue());
        assertEquals(Boolean.TRUE, new ConfigValue("flag", false).getBooleanValue());
        assertEquals("1", new ConfigValue("m").getMapValue().get("a"));
    }
}
