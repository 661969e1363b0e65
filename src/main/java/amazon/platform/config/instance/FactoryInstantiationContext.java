/*
 * A per-call cache of scoped factory wrappers. A get method answers for a name only after the
 * matching create method has wrapped a factory and recorded the wrapper under that name; a second
 * create for the same name replaces the first. Both maps are plain HashMaps with no locking,
 * matching a context made and used within one call.
 */
package amazon.platform.config.instance;

import java.util.HashMap;
import java.util.Map;

/**
 * Made once per public InstanceFactoryFactory call. Keeps the factory- and instantiation-scoped
 * factories built in that call, by config value name, so that every reference to the same name
 * shares one.
 */
final class FactoryInstantiationContext
{
    /**
     * Name to a SingletonObjectInstanceFactory of FACTORY scope.
     */
    private final Map factoryScopeFactories_ = new HashMap();
    private final Map factoryScopeInstantiations_ = new HashMap();

    /**
     * @return the factory-scoped factory made under name in this context, or null
     */
    InstanceFactoryBase getFactoryScopeFactory(final String name)
    {
        return (InstanceFactoryBase) factoryScopeFactories_.get(name);
    }

    /**
     * @return the instantiation-scoped factory made under name in this context, or null
     */
    InstanceFactoryBase getFactoryScopeInstantiation(final String name)
    {
        return (InstanceFactoryBase) factoryScopeInstantiations_.get(name);
    }

    /**
     * Wraps factory so that one instance is shared for the life of the factories of this call.
     */
    InstanceFactoryBase createFactoryScopeFactory(final String name, final InstanceFactoryBase factory)
    {
        // The wrapper is recorded and returned, not factory itself, so every holder of it shares
        // the wrapper's one instance.
        final InstanceFactoryBase result = new SingletonObjectInstanceFactory(factory, ValueScope.FACTORY);
        factoryScopeFactories_.put(name, result);
        return result;
    }

    /**
     * Wraps factory so that one instance is shared within each createInstance call.
     */
    InstanceFactoryBase createFactoryScopeInstantiation(final String name, final InstanceFactoryBase factory)
    {
        final InstanceFactoryBase result = new ObjectInstanceFactoryScopeInstantiation(factory);
        factoryScopeInstantiations_.put(name, result);
        return result;
    }
}
