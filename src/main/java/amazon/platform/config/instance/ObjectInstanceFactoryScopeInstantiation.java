/*
 * Makes a wrapped factory yield one object per instantiation context. The first request in a
 * context creates and initializes the object, and later requests with the same context get that
 * same object back.
 */
package amazon.platform.config.instance;

final class ObjectInstanceFactoryScopeInstantiation extends InstanceFactoryBase {
    
    public ObjectInstanceFactoryScopeInstantiation(InstanceFactoryBase factory) {
        super(factory.getInstanceName());
        assert factory != null;
        factory_ = factory;
    }
    
    public Object instantiateInstance(IInstantiationContext ctx) {
        ValueHolder holder = (ValueHolder)ctx.get(this);
        if (holder == null) {
            holder = new ValueHolder();
            holder.value = factory_.instantiateInstance(ctx);
            // The holder is stored before initInstance runs. A request for this factory made with
            // the same context during initialization therefore returns the not-yet-initialized
            // object instead of building another.
            ctx.put(this, holder);
            factory_.initInstance(holder.value, ctx);
        }
        return holder.value;
    }
    
    public Class getInstanceClass() {
        return factory_.getInstanceClass();
    }
    
    protected void toString(ToStringCollector c) {
        c.append("SINGLETON(valueScope=instantiation)OF");
        if (c.visited(this)) c.append(factory_.getInstanceName().toString()); else {
            c.addVisited(this);
            factory_.toString(c);
        }
    }
    
    private final InstanceFactoryBase factory_;
    
    /**
     * Wrapping the value lets a null result be cached too, since only a missing holder triggers
     * creation.
     */
    private static class ValueHolder {
        
        public Object value;
    }
}
