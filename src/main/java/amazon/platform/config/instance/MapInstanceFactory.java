/*
 * Produces a new HashMap on each call holding one instance per configured key, each built by its
 * own child factory. init turns every value specification into a factory named ["key"] under this
 * factory's name and stores them in a LinkedHashMap, so building and printing follow the
 * specification's iteration order; the raw specifications are dropped afterwards.
 */
package amazon.platform.config.instance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 *  Simple map value factory, producing a set of named objects configuration.
 *
 */
final class MapInstanceFactory extends InstanceFactoryBase
{
    // Map of instance factories
    private Map values_;

    // Map of instance factories specifications, 
    // valid unitl init() time
    private Map valuesSpec_;

    /*
     *  Creates map factory.
     *  @param instanceName see getInstanceName()
     *  @param valuesSpec map of value specifications.
     */
    public MapInstanceFactory(final InstanceName instanceName, 
        final Map valuesSpec)
    {
        super(instanceName);
        assert valuesSpec != null;
        valuesSpec_ = valuesSpec;
    }

    /*
     * @see amazon.platform.config.instance.InstanceFactoryBase#init(amazon.platform.config.instance.FactoryInstantiationContext)
     */
    public void init(final FactoryInstantiationContext ctx)
    {
        // init must run exactly once and before instantiateInstance or toString: values_ is null
        // until then, and valuesSpec_ is null afterwards.
        values_ = new LinkedHashMap(valuesSpec_.size());

        Iterator iter = 
            valuesSpec_.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final Object value = 
                InstanceFactoryFactory.createInstanceFactory(
                    new InstanceName("[\"" + entry.getKey() + "\"]", instanceName_),
                    entry.getValue(), ctx);
            values_.put(entry.getKey(), value);
        }
        valuesSpec_ = null;
    }


    /*
     * Create instance of the object created by this factory.
     */
    public Object instantiateInstance(IInstantiationContext ctx)
    {
        // The result is a plain HashMap, so callers get no ordering even though the factories are
        // held in specification order.
        final Map result = new HashMap(values_.size());

        Map.Entry entry;
        InstanceFactoryBase factory;
        final Iterator iter = values_.entrySet().iterator();
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            factory = (InstanceFactoryBase) entry.getValue(); 

            result.put(entry.getKey(), factory.createInstance(ctx));
        }

        return result;
    }

    /*
     * @see amazon.platform.config.instance.InstanceFactoryBase#getInstanceClass()
     */
    public Class getInstanceClass()
    {
        return HashMap.class;
    }

    protected void toString(final ToStringCollector c)
    {
        Map.Entry entry;
        c.append(instanceName_.getLinkName() + "{");
        c.nl();
        c.incIndent();
        final Iterator iter = values_.entrySet().iterator();
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            // Keys are cast to String here, so printing expects string keys; each entry prints as
            // key = value; on its own line.
            String key = (String) entry.getKey();
            InstanceFactoryBase value = (InstanceFactoryBase) entry.getValue();
            c.append(key + " = ");
            value.toString(c);
            c.append(";");
            c.nl();
        }
        c.decIndent();
        c.append("}");
    }
}
