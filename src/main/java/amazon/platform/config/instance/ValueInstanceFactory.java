/*
 * Serves a fixed, non-null value: every instantiation returns that same object, and its runtime
 * class is the instance class.
 */
package amazon.platform.config.instance;

final class ValueInstanceFactory extends InstanceFactoryBase {
    
    public ValueInstanceFactory(InstanceName instanceName, Object value) {
        super(instanceName);
        if (value == null) throw new IllegalArgumentException("null argument value created from " + instanceName);
        value_ = value;
    }
    
    public Object instantiateInstance(IInstantiationContext ctx) {
        return value_;
    }
    
    public Class getInstanceClass() {
        return value_.getClass();
    }
    
    /**
     * Both text forms are the link name followed directly by the value's string.
     */
    public String toString() {
        return instanceName_.getLinkName() + value_.toString();
    }
    
    protected void toString(ToStringCollector c) {
        c.append(instanceName_.getLinkName() + String.valueOf(value_));
    }
    
    private Object value_;
}
