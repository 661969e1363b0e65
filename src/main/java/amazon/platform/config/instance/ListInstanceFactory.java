/*
 * Produces a new ArrayList on each call by running one child factory per element specification, in
 * list order. Child factories are built in init, named "[0]", "[1]" and so on under this factory's
 * name, and the raw specifications are dropped afterwards.
 */
package amazon.platform.config.instance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 *  Simple list value factory.
 *
 */
final class ListInstanceFactory extends InstanceFactoryBase
{
    // List of instance factories
    private List elements_;

    // List of instance factories specifications, 
    // valid unitl init() time
    private List elementsSpec_;

    /*
     *  Creates list factory.
     *  @param instanceName see getInstanceName()
     *  @param elementsSpec list of element specifications.
     */
    public ListInstanceFactory(final InstanceName instanceName, final List elementsSpec)
    {
        super(instanceName);
        assert elementsSpec != null;
        elementsSpec_ = elementsSpec;
    }

    /*
     * @see amazon.platform.config.instance.InstanceFactoryBase#init(amazon.platform.config.instance.FactoryInstantiationContext)
     */
    public void init(final FactoryInstantiationContext ctx)
    {
        // init must run exactly once and before instantiateInstance or toString: elements_ is null
        // until then, and elementsSpec_ is null afterwards.
        elements_ = new ArrayList(elementsSpec_.size());

        int i = 0;
        Iterator iter = 
            elementsSpec_.iterator();
        while (iter.hasNext()) {
            final Object element = iter.next();
            // Example: under root "@(a)" the second element is named "[1]", so its config value
            // name is "@(a)[1]".
            elements_.add(
                InstanceFactoryFactory.createInstanceFactory(
                    new InstanceName("[" + (i++) + "]", instanceName_),
                    element, ctx));
        }
        elementsSpec_ = null;
    }


    /*
     * Create instance of the object created by this factory.
     */
    public Object instantiateInstance(IInstantiationContext ctx)
    {
        final List result = new ArrayList(elements_.size());

        InstanceFactoryBase factory;
        int index = 0;
        final Iterator iter = elements_.iterator();
        while (iter.hasNext()) {
            factory = (InstanceFactoryBase) iter.next(); 

            // index always equals the result's current size, so this appends in list order.
            result.add(index, factory.createInstance(ctx));
            index++;
        }

        return result;
    }

    /*
     * @see amazon.platform.config.instance.InstanceFactoryBase#getInstanceClass()
     */
    public Class getInstanceClass()
    {
        return ArrayList.class;
    }

    protected void toString(final ToStringCollector c)
    {
        InstanceFactoryBase entry;
        // Prefixes "name = " only when this name is a link; elements are printed one per line, one
        // indent deeper, separated by commas.
        c.append(instanceName_.getLinkName() + "(");
        c.nl();
        c.incIndent();
        final Iterator iter = elements_.iterator();
        while (iter.hasNext()) {
            entry = (InstanceFactoryBase) iter.next();
            entry.toString(c);
            if (iter.hasNext())
                c.append(",");
            c.nl();
        }
        c.decIndent();
        c.append(")");
    }
}
