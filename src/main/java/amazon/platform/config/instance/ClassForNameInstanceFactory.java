/*
 * Builds instances by reflection: a nested factory yields a class name, which is loaded with
 * Class.forName and instantiated through its no-argument constructor. The name is produced again
 * on every instantiateInstance and getInstanceClass call, so the nested factory decides which
 * class each call sees.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfigException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Instance factory that instantiates classes, using reflection.
 * Calls default ("no-args") constructor.
 */
final class ClassForNameInstanceFactory extends InstanceFactoryBase
{
    /**
     * Nested factory whose instances are expected to be String class names; it may be a literal or
     * an "@" link, built by InstanceFactoryFactory.
     */
    private final InstanceFactoryBase classNameFactory_;

    /**
     * @param instanceName instance name
     * @param classNameFactory factory that produces the fully qualified class name 
     */
    public ClassForNameInstanceFactory(
        final InstanceName instanceName, 
        final InstanceFactoryBase classNameFactory)
    {
        super(instanceName);
        assert instanceName != null;
        assert classNameFactory != null;
        classNameFactory_ = classNameFactory;
    }

    public Object instantiateInstance(IInstantiationContext ctx)
    {
        String instanceClassName = "unknown";
        try {
            // The cast fails with a ClassCastException if the name factory yields anything but a
            // String; that lands in the last catch below.
            instanceClassName = (String) 
                classNameFactory_.createInstance(ctx);
            final Class instanceClass = getClass(instanceName_, instanceClassName);

            // getDeclaredConstructor finds a no-argument constructor of any visibility, and
            // setAccessible lets a private or package-private one be called; inherited
            // constructors are not considered.
            final Constructor constructor = 
                instanceClass.getDeclaredConstructor(DEFAULT_CONSTRUCTOR_ARG_TYPES);
            constructor.setAccessible(true);
            return constructor.newInstance(DEFAULT_CONSTRUCTOR_ARGS);
        }
        catch (final NoSuchMethodException e) {
            throw new AppConfigException(
                getInstanceName() + 
                    ": " + instanceClassName + 
                    " missing default public constructor: " + 
                    e.getMessage(),
                e);
        }
        catch (final InvocationTargetException e) {
            // The constructor's own exception is unwrapped so its message and cause are reported
            // rather than the reflection wrapper.
            throw new RuntimeException(
                getInstanceName() + 
                    " cannot be instantiated due to an exception in the default constructor: " + 
                    e.getCause().getMessage(),
                e.getCause());
        }
        catch (final Exception e) {
            // Catches the remaining failures, such as a non-String class name or an abstract
            // class, and prefixes each with the instance name.
            throw new RuntimeException(
                getInstanceName() + 
                    " cannot be instantiated using default constructor: " + 
                    e.getMessage(),
                e);
        }
    }

    public Class getInstanceClass()
    {
        try {
            // A fresh InstantiationContextImpl is used because no build context exists here, so a
            // name factory that reads context values sees an empty one.
            return 
                Class.forName(
                    (String) classNameFactory_.createInstance(new InstantiationContextImpl()));
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(
                "failed to determine instance class: " + e.getMessage(),
                e);
        }
    }

    /**
     * Returns class for <tt>instanceClassName</tt>.
     * @param instanceClassName fully qualified class name
     * @return loaded class
     */
    protected static Class getClass(
        final InstanceName instanceName, 
        final String instanceClassName)
    {
        Class valueClass;
        try {
            valueClass = Class.forName(instanceClassName);
        }
        catch (final ClassNotFoundException e) {
            // Example: for a valueClass under root "@(a)" the name prints as "@(a)valueClass.",
            // giving "@(a)valueClass.: com.example.Foo is not a valid class name".
            throw new AppConfigException(
                instanceName + 
                    ": " + instanceClassName + 
                    " is not a valid class name",
                e);
        }
        return valueClass;
    }

    protected void toString(final ToStringCollector c)
    {
        // Prints only the class-name specification, not the loaded class.
        classNameFactory_.toString(c);
    }
}
