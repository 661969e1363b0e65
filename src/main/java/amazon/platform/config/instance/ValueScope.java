/*
 * A fixed set of four scope constants, built through the shared Enum helper and looked up by the
 * word a spec gives for valueScope. getInstance maps a missing word to LOCAL and an unknown word
 * to an exception.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfigException;
import amazon.platform.tools.Enum;

/**
 * The valueScope of an object specification: how long one instance is shared. SINGLETON shares
 * it within the JVM, FACTORY within the IInstanceFactory built by one InstanceFactoryFactory call,
 * INSTANTIATION within one createInstance call, and LOCAL, used when a spec gives no valueScope,
 * not at all.
 */
public final class ValueScope extends Enum
{
    public static final ValueScope SINGLETON = (ValueScope) createEnumValue(ValueScope.class, "singleton");
    public static final ValueScope FACTORY = (ValueScope) createEnumValue(ValueScope.class, "factory");
    public static final ValueScope INSTANTIATION = (ValueScope) createEnumValue(ValueScope.class, "instantiation");
    public static final ValueScope LOCAL = (ValueScope) createEnumValue(ValueScope.class, "local");

    /**
     * Public only so that Enum, in another package, can create the values; use the constants.
     */
    public ValueScope()
    {
    }

    /**
     * @param name the valueScope word of a spec, or null when the spec gives none
     * @return the scope of that name; LOCAL for null
     * @throws AppConfigException if there is no scope of that name
     */
    public static ValueScope getInstance(final String name)
    {
        // A spec without a valueScope gets LOCAL, so by default nothing is shared between
        // references.
        if (name == null) {
            return LOCAL;
        }
        final ValueScope scope = (ValueScope) getEnumValue(ValueScope.class, name);
        // A null from getEnumValue, as for a misspelt scope word, becomes an AppConfigException
        // that names the word.
        if (scope == null) {
            throw new AppConfigException("Unknown valueScope: " + name);
        }
        return scope;
    }
}
