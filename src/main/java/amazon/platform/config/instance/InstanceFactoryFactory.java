/*
 * Turns configuration specifications into trees of InstanceFactoryBase factories and hands callers
 * an IInstanceFactory wrapper around the root. A specification is dispatched by shape: a List
 * becomes a ListInstanceFactory, a Map with a non-null valueClass or valueFactory an object
 * factory, any other Map a MapInstanceFactory, a String starting with "@" a link read from
 * AppConfig, and anything else a ValueInstanceFactory. Nested specifications recurse into
 * createInstanceFactory with a child InstanceName, and factories get init(ctx) before being
 * returned. Scoped object factories are shared: singletons in a static map keyed by config value
 * name, other scopes through the FactoryInstantiationContext.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfig;
import amazon.platform.config.AppConfigException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 *  Factory of the 
 *  instance factories allows to hide details of the implementation.
 *  
 */
public final class InstanceFactoryFactory
{
    /*
     *  Valid keys for object specification map.
     */
    public static final String VALUE_CLASS_KEY = "valueClass";
    public static final String VALUE_FACTORY_KEY = "valueFactory";
    public static final String VALUE_SCOPE_KEY = "valueScope";
    public static final String VALUE_INIT_METHOD_KEY = "valueInitMethod";

    /* valueScope=singleton factories, bound by JVM */
    private static final Map jvmScopeFactories_ = new HashMap();

    /*
     *  Clears singleton instances of the objects.
     */
    public static void clearAllSingletons()
    {
        // Only resets the cached instance inside each registered singleton factory; the factories
        // stay registered and are reused by later lookups of the same name. The cast holds because
        // createScopedFactory is the only code that puts into this map.
        synchronized (jvmScopeFactories_) {
            for (final Iterator i = jvmScopeFactories_.values().iterator();
                    i.hasNext();) {
                ((SingletonObjectInstanceFactory) i.next()).clearSingleton();
            }
        }
    }

    /*
     *  Clears all factories.
     */
    public static void clearAllFactories()
    {
        // Removes every registered singleton factory, so the next singleton-scoped specification
        // with the same name builds and registers a new factory, and thus a new singleton.
        synchronized (jvmScopeFactories_) {
            jvmScopeFactories_.clear();
        }
    }

    /*
     *  Creates instance factory, 
     *  given fully-qualified configuration path and name.
     */
    public static IInstanceFactory createInstanceFactoryFromConfig(
        final String configKey)
    {
        // Example: "db.pool" becomes "@(db.pool)"; a root InstanceName is a link, so this string
        // is also its config value name and a singleton's key, while AppConfig is queried with the
        // unwrapped key.
        final String name = getFullConfigKey(configKey);
        final InstanceFactoryBase impl = 
            createInstanceFactoryFromConfig(
                new InstanceName(name), configKey, new FactoryInstantiationContext());
        return new InstanceFactoryImpl(impl);
    }

    public static IInstanceFactory createInstanceFactoryFromConfig(
        final String configKey, final Class instanceClass)
    {
        if (instanceClass == null) {
            throw new IllegalArgumentException("null instanceClass");
        }
        final IInstanceFactory result = createInstanceFactoryFromConfig(configKey);
        // The check uses getInstanceClass of the built factory, so a type mismatch fails before
        // any instance is created.
        checkResultType(configKey, instanceClass, result);
        return result;
    }

    public static IInstanceFactory createInstanceFactoryFromSpecification(
        final Object instanceSpecification,
        final String instanceName)
    {
        // instanceName becomes a root link name used as-is, so it prefixes every nested config
        // value name and keys any singleton declared at the top.
        final InstanceFactoryBase impl = 
            createInstanceFactory(
                new InstanceName(instanceName), 
                instanceSpecification,
                new FactoryInstantiationContext());
        return new InstanceFactoryImpl(impl);
    }

    public static IInstanceFactory createInstanceFactoryFromSpecification(
        final Object instanceSpecification,
        final String instanceName,
        final Class  instanceClass)
    {
        final IInstanceFactory result = 
            createInstanceFactoryFromSpecification(instanceSpecification, instanceName);
        checkResultType(instanceName, instanceClass, result);
        return result;
    }

    private static void checkResultType(
        final String instanceName, 
        final Class instanceClass,
        final IInstanceFactory result)
    {
        // Passes when the produced class equals instanceClass or is a subtype; the message says
        // "implement ... interface" or "extend ... class" depending on instanceClass.
        if (!instanceClass.isAssignableFrom(result.getInstanceClass())) {
            throw new AppConfigException(
                "Invalid type of \"" + instanceName +
                "\" specification. " +
                "It is expected to " +
                (instanceClass.isInterface() ? "implement " : "extend ") + 
                instanceClass.getName() +
                (instanceClass.isInterface() ? " interface" : " class") + 
                ".");
        }
    }

    /*
     *  Creates value factory, given config value specification.
     */
    protected static InstanceFactoryBase createInstanceFactory(
        final InstanceName instanceName, 
        final Object specification,
        final FactoryInstantiationContext ctx)
    {
        InstanceFactoryBase result;
        // List specification
        if (specification instanceof List) {
            result = 
                new ListInstanceFactory(instanceName, (List) specification);
        }
        // Map or Object specification
        else if (specification instanceof Map) {
            final Map mSpec = (Map) specification;

            // A map counts as an object specification only when valueClass or valueFactory maps to
            // a non-null value; otherwise it is a plain map of named values.
            if ((mSpec.get(VALUE_CLASS_KEY) != null) || 
                    (mSpec.get(VALUE_FACTORY_KEY) != null)) {
                final ValueScope scope = ValueScope.getInstance((String) mSpec.get(VALUE_SCOPE_KEY));
                if (scope == ValueScope.SINGLETON) {
                    // Lookup, creation and registration (done in createScopedFactory) all happen
                    // under this lock, so threads building the same singleton name get one
                    // factory. A found factory is returned without another init.
                    synchronized (jvmScopeFactories_) {
                        final String name = instanceName.getConfigValueName();
                        result = (InstanceFactoryBase) jvmScopeFactories_.get(name);
                        if (result != null) return result;
                        result = 
                            createObjectFactory(instanceName, mSpec, scope, ctx);
                        result.init(ctx);
                        return result;
                    } /* synchronized */
                }
                // For factory and instantiation scopes a factory already made under this name in
                // ctx is reused; a null result, as for unscoped values, falls through to building
                // a new one.
                result = getScopedFactory(instanceName, ctx, scope);
                if (result != null) return result;
                result = 
                    createObjectFactory(instanceName, mSpec, scope, ctx);
            }
            else {
                // this is just a map of instances
                final InstanceFactoryBase mapFactory = 
                    new MapInstanceFactory(instanceName, mSpec);
                mapFactory.init(ctx);
                return mapFactory;
            }
        }
        // config key link
        else if ((specification instanceof String) && 
                   ((String) specification).startsWith("@")) {

            // Example: "@db.pool" is looked up as "db.pool" and named "@(db.pool)", the same form
            // as a root name, so the cycle check compares like with like.
            final String referenced = ((String) specification).substring(1);
            final String referencedFull = getFullConfigKey(referenced);

            // Example: with a = "@b" and b = "@a", resolving b's value finds "@(a)" at the root of
            // the name chain and throws. The walk stops at any element marked non-local by a
            // scoped factory.
            if (instanceName.containsRecursiveElement(referencedFull)) {
                throw new AppConfigException(
                    "recursive link found:" + 
                        instanceName + specification + 
                        "=" + referencedFull);
            }

            final InstanceName linked = 
                new InstanceName(referencedFull, instanceName, true);

            // The linked name is a link, so names nested under the referenced value start over
            // from "@(...)" rather than extending the caller's path.
            return createInstanceFactoryFromConfig(
                linked, referenced, ctx);
        }
        // Atomic value specification
        else {
            result = 
                 new ValueInstanceFactory(instanceName, specification);
        }
        // Lists, atomic values and unscoped object factories get their second-phase init here; for
        // an unscoped object factory this is its only init, since createObjectFactory skips it.
        result.init(ctx);
        return result;
    }

    /* 
     *  Creates an object or class-for-name factory.
     */
    private static InstanceFactoryBase createObjectFactory(
        final InstanceName instanceName,
        final Map mSpec, 
        final ValueScope scope,
        final FactoryInstantiationContext ctx)
    {
        // get the factory class for name
        final InstanceFactoryBase valueFactory =
           createValueFactory(instanceName, mSpec, ctx);

        // create an object factory
        final InstanceFactoryBase factory = 
            new ObjectInstanceFactory(
                instanceName, valueFactory, mSpec);

        // Use scoped factory, if any
        final InstanceFactoryBase result = 
            createScopedFactory(instanceName, ctx, factory, scope);
        // When a scope wrapper came back, the caller inits the wrapper, so the wrapped object
        // factory is initialised here; an unwrapped factory is left for the caller. The value
        // factory is initialised last either way.
        if (result != factory) {
        	factory.init(ctx);
        }
        valueFactory.init(ctx);
        return result;
    }

    /*
     * Create a factory for a class for name of a valueFactory
     */
    private static InstanceFactoryBase createValueFactory(
        final InstanceName instanceName,
        final Map objectSpecification,
        final FactoryInstantiationContext ctx)
    {
        InstanceFactoryBase result = null;
        final String className =
            (String) objectSpecification.get(VALUE_CLASS_KEY);

        final Object factorySpec =
            objectSpecification.get(VALUE_FACTORY_KEY);

        // valueClass wins when both keys are present; the class name is itself a specification,
        // built under a child name such as "@(a)valueClass.".
        if (className != null) {
            final InstanceName classInstanceName = 
                new InstanceName(VALUE_CLASS_KEY + ".", instanceName);
            final InstanceFactoryBase classNameFactory = 
                    createInstanceFactory(
                        classInstanceName, className, ctx);

            result = new ClassForNameInstanceFactory(
                classInstanceName, classNameFactory);
        }
        else if (factorySpec != null) {
            final InstanceName factoryInstanceName = 
                new InstanceName(VALUE_FACTORY_KEY + ".", instanceName);

            final InstanceFactoryBase valueFactoryFactory = 
                    createInstanceFactory(
                        factoryInstanceName, factorySpec, ctx);

            // Unlike the class branch, the wrapper keeps the object's own name while the nested
            // factory specification uses the "valueFactory." child name.
            result = 
                new ValueFactoryFactory(
                    instanceName, valueFactoryFactory);
        }
        else
            throw new IllegalArgumentException(
                "Not an object specification: " + objectSpecification);
        return result;
    }

    /*
     * Scoped factories
     */
    private static InstanceFactoryBase getScopedFactory(
        final InstanceName instanceName,
        final FactoryInstantiationContext ctx,
        final ValueScope scope)
    {
        InstanceFactoryBase result = null;
        if (scope == ValueScope.FACTORY) {
            result = ctx.getFactoryScopeFactory(instanceName.getConfigValueName());
        }
        else if (scope == ValueScope.INSTANTIATION) {
            result = 
                ctx.getFactoryScopeInstantiation(instanceName.getConfigValueName());
        }
        else if (scope == ValueScope.SINGLETON) {
            // Singletons are resolved under the lock in createInstanceFactory, so they must not
            // reach this lookup.
            throw new IllegalArgumentException(
                "scope " + scope + " is not supported by this method");
        }
        return result;
    }

    /*
     * Scoped factories
     */
    private static InstanceFactoryBase createScopedFactory(
        final InstanceName instanceName,
        final FactoryInstantiationContext ctx, 
        final InstanceFactoryBase factory, 
        final ValueScope scope)
    {
        // Each scoped branch marks the name non-local, which stops containsRecursiveElement at
        // this element, and registers the wrapper under the config value name. The singleton put
        // runs while createInstanceFactory holds the jvmScopeFactories_ lock; unscoped factories
        // are returned unchanged.
        if (scope == ValueScope.SINGLETON) {
            instanceName.setNonLocalScope();
            final String name = instanceName.getConfigValueName();

            final InstanceFactoryBase scopedFactory = 
                new SingletonObjectInstanceFactory(factory, scope);
            jvmScopeFactories_.put(name, scopedFactory);
            return scopedFactory;
        }
        if (scope == ValueScope.FACTORY) {
            instanceName.setNonLocalScope();
            return	ctx.createFactoryScopeFactory(
                instanceName.getConfigValueName(), factory);
        }
        if (scope == ValueScope.INSTANTIATION) {
            instanceName.setNonLocalScope();
            return ctx.createFactoryScopeInstantiation(
                instanceName.getConfigValueName(), factory);
        }
        return factory;
    }

    /*
     *  Creates instance factory from the config value
     *  found under <tt>configKey</tt>.
     */ 
    private static InstanceFactoryBase createInstanceFactoryFromConfig(
        final InstanceName instanceName,
        final String configKey,
        final FactoryInstantiationContext ctx)
    {
        final Object value = AppConfig.findObject(configKey);

        // A missing value fails with the instance name first, e.g. "@(db.pool): Required config
        // value db.pool is missing".
        if (value == null) {
            throw new AppConfigException(
                instanceName + ": " +
                "Required config value " + configKey + 
                " is missing");
        }

        return createInstanceFactory(instanceName, value, ctx);
    }

    private static String getFullConfigKey(final String configKey)
    {
        return "@(" + configKey + ")";
    }

    private InstanceFactoryFactory()
    {
    }
}
