/*
 * Builds objects from config specs through InstanceFactoryFactory, sets bean properties from maps
 * through PropertiesSetter, and looks up config keys through a JNDI context. Before each test a
 * global specs.cfg is written under a temporary root, and AppConfig is initialized on it with
 * domain test and realm r1. After each test AppConfig is destroyed and all cached factories are
 * cleared, so scopes and singletons never carry over between tests. Each spec map names its class
 * in valueClass, and its other entries fill the bean's properties. The package-private TestBean,
 * TestConfigurable and TestBeanFactory at the end are the classes the specs name.
 */
package amazon.platform.config.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import amazon.platform.config.AppConfig;
import amazon.platform.config.AppConfigException;
import amazon.platform.config.TestFiles;

/**
 * Objects built from config specs, bean properties from maps, and JNDI look-ups.
 */
public class InstanceFactoryTest {
    private static final String BEAN = "amazon.platform.config.instance.TestBean";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void loadSpecs() throws Exception {
        // In these specs, @name links another key, valueScope picks singleton, factory or
        // instantiation sharing, valueInitMethod names a method to call on the new object, and
        // valueFactory names an IInstanceFactory that makes the value. loopA and loopB link to
        // each other, and badScope, badInit and badProperty are expected to fail.
        TestFiles.write(temp.getRoot(), "brazil-config/global/specs.cfg",
            "*.*.bean = { valueClass = " + BEAN + "; valueInitMethod = start; name = first; count = 3;\n"
            + "  enabled = true; color = GREEN; tags = ( a, b ); child = { valueClass = " + BEAN + "; name = inner; }; };\n"
            + "*.*.configurable = { valueClass = amazon.platform.config.instance.TestConfigurable; name = c; };\n"
            + "*.*.unnamed = { valueClass = amazon.platform.config.instance.TestConfigurable; };\n"
            + "*.*.fromFactory = { valueFactory = { valueClass = amazon.platform.config.instance.TestBeanFactory; }; };\n"
            + "*.*.single = { valueClass = " + BEAN + "; valueScope = singleton; };\n"
            + "*.*.perFactory = { valueClass = " + BEAN + "; valueScope = factory; };\n"
            + "*.*.perCall = { valueClass = " + BEAN + "; valueScope = instantiation; };\n"
            + "*.*.holder = { valueClass = " + BEAN + "; items = ( @perFactory, @perFactory, @perCall, @perCall ); };\n"
            + "*.*.collection = { list = ( x, @alias ); plain = text; };\n"
            + "*.*.alias = @bean;\n"
            + "*.*.loopA = { valueClass = " + BEAN + "; child = @loopB; };\n"
            + "*.*.loopB = { valueClass = " + BEAN + "; child = @loopA; };\n"
            + "*.*.badScope = { valueClass = " + BEAN + "; valueScope = galaxy; };\n"
            + "*.*.badInit = { valueClass = amazon.platform.config.instance.TestConfigurable; valueInitMethod = start; };\n"
            + "*.*.badProperty = { valueClass = " + BEAN + "; count = many; };\n"
            + "*.*.plain = \"just text\";\n");
        // AppConfig is initialized as app A over the temporary root; the tests resolve the *.*.
        // keys above through it.
        AppConfig.initialize("A", null, new String[] {"--root=" + temp.getRoot(), "--domain=test", "--realm=r1"});
    }

    @After
    public void destroy() {
        AppConfig.destroy();
        // Without this, a singleton made in one test would come back in the next, as
        // singletonScopeIsSharedUntilCleared shows.
        InstanceFactoryFactory.clearAllFactories();
    }

    /**
     * Asks a factory for the key for one object; factory-scoped values are not shared across calls
     * to this helper.
     */
    private static Object create(String key) {
        return InstanceFactoryFactory.createInstanceFactoryFromConfig(key).createInstance();
    }

    @Test
    public void beanWithPropertiesAndInitMethod() {
        TestBean bean = (TestBean) InstanceFactoryFactory
            .createInstanceFactoryFromConfig("bean", TestBean.class).createInstance();
        assertEquals("first", bean.name);
        assertEquals(3, bean.count);
        assertTrue(bean.enabled);
        assertEquals(Color.GREEN, bean.color);
        assertEquals(Arrays.asList(new String[] {"a", "b"}), Arrays.asList(bean.tags));
        assertEquals("inner", bean.child.name);
        // started is 1, so the init method start ran exactly once; tags came from a list, color
        // from the enum name GREEN, and child from a nested spec.
        assertEquals(1, bean.started);
    }

    @Test
    public void configurableGetsItsNameAndChecksItself() {
        TestConfigurable configurable = (TestConfigurable) create("configurable");
        // The factory hands the object its instance name in the form @(key), then calls
        // checkConfiguration.
        assertEquals("@(configurable)", configurable.instanceName);
        assertTrue(configurable.checked);
        try {
            create("unnamed");
            fail("checkConfiguration should refuse it");
        } catch (RuntimeException expected) {
            // The spec unnamed sets no name, so checkConfiguration throws and the error reaches
            // the caller.
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("no name") != -1);
        }
    }

    @Test
    public void valueFactoryMakesTheValue() {
        // The value comes from TestBeanFactory.createInstance, not from a spec's properties, hence
        // the name made.
        assertEquals("made", ((TestBean) create("fromFactory")).name);
    }

    @Test
    public void singletonScopeIsSharedUntilCleared() {
        Object first = create("single");
        assertSame(first, create("single"));
        // Both clearAllSingletons and clearAllFactories drop the shared instance, so each one is
        // followed by a new object.
        InstanceFactoryFactory.clearAllSingletons();
        Object second = create("single");
        assertNotSame(first, second);
        InstanceFactoryFactory.clearAllFactories();
        assertNotSame(second, create("single"));
    }

    @Test
    public void factoryAndInstantiationScopes() {
        IInstanceFactory factory = InstanceFactoryFactory.createInstanceFactoryFromConfig("holder");
        List items = ((TestBean) factory.createInstance()).items;
        // holder links perFactory twice and perCall twice: within one createInstance call both
        // links to each key give one object, while perFactory and perCall give different objects.
        assertSame(items.get(0), items.get(1));
        assertSame(items.get(2), items.get(3));
        assertNotSame(items.get(0), items.get(2));

        List again = ((TestBean) factory.createInstance()).items;
        // On a second call to the same factory the perFactory object is reused, but perCall is
        // built anew.
        assertSame(items.get(0), again.get(0));
        assertNotSame(items.get(2), again.get(2));

        List other = ((TestBean) create("holder")).items;
        // A new factory for holder gets its own perFactory object.
        assertNotSame(items.get(0), other.get(0));
    }

    @Test
    public void mapsListsAndLinks() {
        Map collection = (Map) create("collection");
        assertEquals("text", collection.get("plain"));
        List list = (List) collection.get("list");
        assertEquals("x", list.get(0));
        // The second list item is @alias, which links to @bean, so a chain of links ends in the
        // built bean.
        assertEquals("first", ((TestBean) list.get(1)).name);
        assertEquals("just text", create("plain"));
        // The specification string @plain resolves the same way as the key does, checked against
        // String.class.
        assertEquals("just text", InstanceFactoryFactory
            .createInstanceFactoryFromSpecification("@plain", "spec", String.class).createInstance());
    }

    @Test
    public void badSpecificationsThrow() {
        String[] keys = {"loopA", "badScope", "badInit", "missing"};
        // Expected message fragments, in key order: the cycle between loopA and loopB, the unknown
        // scope name, the IConfigurable type, and the absent key.
        String[] messages = {"recursive link", "galaxy", "IConfigurable", "missing"};
        for (int i = 0; i < keys.length; i++) {
            try {
                create(keys[i]);
                fail(keys[i]);
            } catch (AppConfigException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().indexOf(messages[i]) != -1);
            }
        }
        try {
            // The bean spec builds a TestBean, which is not a Map, so the requested class is
            // refused when the factory is made, before any createInstance.
            InstanceFactoryFactory.createInstanceFactoryFromConfig("bean", Map.class);
            fail("wrong class");
        } catch (AppConfigException expected) {
            assertTrue(expected.getMessage().indexOf("java.util.Map") != -1);
        }
        try {
            create("badProperty");
            fail("not a number");
        } catch (RuntimeException expected) {
            // This is caught as RuntimeException, so any unchecked error that names the count
            // property passes.
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("count") != -1);
        }
    }

    @Test
    public void propertiesSetterConvertsStrings() {
        Map values = new HashMap();
        values.put("count", "5");
        values.put("enabled", "true");
        values.put("color", "RED");
        values.put("tags", new Vector(Arrays.asList(new String[] {"x", "y"})));
        TestBean bean = new TestBean();
        // Strings are converted to each setter's type: 5 to int, true to boolean, RED to Color,
        // and a Vector to String[].
        PropertiesSetter.setProperties(bean, values);
        assertEquals(5, bean.count);
        assertTrue(bean.enabled);
        assertEquals(Color.RED, bean.color);
        assertEquals(Arrays.asList(new String[] {"x", "y"}), Arrays.asList(bean.tags));

        values.put("name", "named");
        TestBean other = new TestBean();
        // The instance form, built for one class, sets the same properties as the static method.
        new PropertiesSetter(TestBean.class).set(other, values);
        assertEquals("named", other.name);
    }

    @Test
    public void propertiesSetterFailuresThrowOrAreLogged() {
        // Each pair fails on its own: a non-number, an unknown enum name, a property with no
        // setter, and a word that is not a boolean.
        String[][] bad = {{"count", "x"}, {"color", "PURPLE"}, {"nosuch", "1"}, {"enabled", "maybe"}};
        for (int i = 0; i < bad.length; i++) {
            Map values = new HashMap();
            values.put(bad[i][0], bad[i][1]);
            try {
                PropertiesSetter.setProperties(new TestBean(), values);
                fail(bad[i][0]);
            } catch (AppConfigException expected) {
                assertTrue(expected.getMessage().indexOf(bad[i][0]) != -1);
            }
        }
        Map values = new HashMap();
        values.put("count", "x");
        values.put("name", "kept");
        TestBean bean = new TestBean();
        // The NoFail forms keep going past the bad count, so name is still set.
        PropertiesSetter.setPropertiesNoFail(bean, values);
        assertEquals("kept", bean.name);
        TestBean other = new TestBean();
        new PropertiesSetter(TestBean.class).setNoFail(other, values);
        assertEquals("kept", other.name);
    }

    @Test
    public void jndiLookUp() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, AppConfigInitialContextFactory.class.getName());
        Context context = new InitialContext(env);
        // The context resolves a name as a config key, so bean comes back built and plain comes
        // back as its string.
        assertEquals("first", ((TestBean) context.lookup("bean")).name);
        assertEquals("just text", context.lookup("plain"));
        try {
            context.lookup("missing");
            fail("missing key");
        } catch (NameNotFoundException expected) {
            // expected
        }
        try {
            // Binding is refused, so the context is read-only.
            context.bind("x", "y");
            fail("read-only");
        } catch (OperationNotSupportedException expected) {
            // expected
        }
        context.close();
    }
}

/**
 * Enum set by name from config strings such as GREEN and RED.
 */
enum Color { RED, GREEN }

/**
 * Bean with one public setter per property, so PropertiesSetter and the factory can fill it; the
 * fields are public so the tests can read them directly.
 */
class TestBean {
    public String name;
    public int count;
    public boolean enabled;
    public Color color;
    public String[] tags;
    public TestBean child;
    public List items;
    public int started;

    public void setName(String name) { this.name = name; }
    public void setCount(int count) { this.count = count; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setColor(Color color) { this.color = color; }
    public void setTags(String[] tags) { this.tags = tags; }
    public void setChild(TestBean child) { this.child = child; }
    public void setItems(List items) { this.items = items; }
    /**
     * Named by valueInitMethod in the bean spec; the counter shows how often it ran.
     */
    public void start() { started++; }
}

/**
 * Records the instance name the factory passes in and refuses a config with no name, so the tests
 * can observe both calls.
 */
class TestConfigurable implements IConfigurable {
    public String instanceName;
    public String name;
    public boolean checked;

    public void setName(String name) { this.name = name; }
    public void setInstanceName(String instanceName) { this.instanceName = instanceName; }
    public void start() { }

    public void checkConfiguration() {
        if (name == null) {
            throw new AppConfigException("no name");
        }
        checked = true;
    }
}

/**
 * IInstanceFactory named by the fromFactory spec's valueFactory; it ignores config and always
 * makes a bean named made.
 */
class TestBeanFactory implements IInstanceFactory {
    public Object createInstance() {
        TestBean bean = new TestBean();
        bean.setName("made");
        return bean;
    }

    /**
     * Reports TestBean, matching what createInstance returns.
     */
    public Class getInstanceClass() {
        return TestBean.class;
    }
}
