/*
 * A plain key-value store that one createInstance call uses for the values it shares across its
 * steps.
 */
package amazon.platform.config.instance;

/**
 * Values kept for the length of one createInstance call, such as the instances of factories
 * scoped to that instantiation.
 */
interface IInstantiationContext
{
    void put(Object key, Object value);

    Object get(Object key);
}
