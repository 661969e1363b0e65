/*
 * Key-value store carried through one instance build; InstanceFactoryImpl creates a new one for
 * each createInstance call.
 */
package amazon.platform.config.instance;

import java.util.HashMap;
import java.util.Map;

final class InstantiationContextImpl implements IInstantiationContext
{
    private Map values_ = new HashMap();

    public void put(final Object key, final Object value)
    {
        values_.put(key, value);
    }

    public Object get(final Object key)
    {
        return values_.get(key);
    }
}
