/*
 * Produces values through a user-supplied IInstanceFactory. A wrapped factory builds that
 * IInstanceFactory object, and each instantiation asks it for a value. The constructor rejects a
 * wrapped factory whose class does not implement IInstanceFactory.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfigException;

final class ValueFactoryFactory extends InstanceFactoryBase {
    
    public ValueFactoryFactory(InstanceName instanceName, InstanceFactoryBase valueFactory) {
        super(instanceName);
        assert valueFactory != null;
        if (!IInstanceFactory.class.isAssignableFrom(valueFactory.getInstanceClass())) throw new AppConfigException(instanceName + "valueFactory doesn't implement IInstanceFactory interface");
        valueFactory_ = valueFactory;
    }
    
    public Object instantiateInstance(IInstantiationContext ctx) {
        // The user factory is obtained from valueFactory_ on each call, in the caller's context.
        IInstanceFactory factory = (IInstanceFactory)valueFactory_.createInstance(ctx);
        try {
            return factory.createInstance();
        } catch (Exception e) {
            throw new RuntimeException(instanceName_ + ": user provided factory " + factory + ".ceateInstance() Failure", e);
        }
    }
    
    public Class getInstanceClass() {
        // This builds the user factory in a fresh context of its own, separate from any
        // instantiation in progress.
        IInstanceFactory factory = (IInstanceFactory)valueFactory_.createInstance(new InstantiationContextImpl());
        return factory.getInstanceClass();
    }
    
    protected void toString(ToStringCollector c) {
        valueFactory_.toString(c);
    }
    
    private final InstanceFactoryBase valueFactory_;
}
