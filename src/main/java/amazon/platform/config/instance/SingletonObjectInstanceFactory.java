/*
 * Caches a single object from a wrapped factory for the life of this factory object, under a lock,
 * and creates and initializes it on the first request. The scope value is used only in the
 * description that toString writes.
 */
package amazon.platform.config.instance;

final class SingletonObjectInstanceFactory extends InstanceFactoryBase {
    
    public SingletonObjectInstanceFactory(InstanceFactoryBase factory, ValueScope scope) {
        super(factory.getInstanceName());
        assert factory != null;
        assert scope != null;
        factory_ = factory;
        scope_ = scope;
    }
    
    public synchronized Object instantiateInstance(IInstantiationContext ctx) {
        if (!instantiated_) {
            instance_ = factory_.instantiateInstance(ctx);
            // The flag is set before initInstance, so a reentrant request on the same thread
            // during initialization gets the same object instead of starting another creation.
            instantiated_ = true;
            try {
                factory_.initInstance(instance_, ctx);
            } catch (RuntimeException e) {
                // A failed initialization is not kept, so the next call tries again.
                clearSingleton();
                throw e;
            }
        }
        return instance_;
    }
    
    public Class getInstanceClass() {
        return factory_.getInstanceClass();
    }
    
    protected void toString(ToStringCollector c) {
        c.append("SINGLETON(valueScope=" + scope_ + ")OF");
        if (c.visited(this)) c.append(factory_.getInstanceName().toString()); else {
            c.addVisited(this);
            factory_.toString(c);
        }
    }
    
    /**
     * Also called after a failed initialization, so the next request creates the object again.
     */
    synchronized void clearSingleton() {
        instance_ = null;
        instantiated_ = false;
    }
    
    private Object instance_;
    private boolean instantiated_;
    private final InstanceFactoryBase factory_;
    private final ValueScope scope_;
}
