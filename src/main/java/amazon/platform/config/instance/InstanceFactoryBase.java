package amazon.platform.config.instance;

/*
 *  Base class for IInstanceFactory implementation.
 *  Holds references to bean's children: 
 *  instance factories for values object has in its values.
 */
abstract class InstanceFactoryBase
{
    /**
     * Shared empty arrays for looking up and calling no-args constructors reflectively.
     */
    protected static final Class [] DEFAULT_CONSTRUCTOR_ARG_TYPES = new Class [0];
    protected static final Object [] DEFAULT_CONSTRUCTOR_ARGS = new Object [0];
    protected static final String INDENT = "  ";

    protected InstanceName instanceName_;

    /*
     *  Creates instance factory with the name <tt>instanceName</tt>.
     *  Instance name is used to provide meaningful error messages.
     */
    public InstanceFactoryBase(final InstanceName instanceName)
    {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        instanceName_ = instanceName;
    }

    /*
     *  Second phase of the instance factory construction.
     */
    public void init(final FactoryInstantiationContext ctx)
    {
    }

    /*
     *  Instance name is used to provide meaningful error messages.
     */
    public InstanceName getInstanceName()
    {
        return instanceName_;
    }

    /*
     * Create instance of the object created by this factory.
     */
    public Object createInstance(final IInstantiationContext ctx)
    {
        // The object is created first and then configured with the same context. initInstance
        // needs the created object, so this order is fixed.
        final Object result = instantiateInstance(ctx);
        initInstance(result, ctx);
        return result;
    }

    /*
     * Create instance of the object created by this factory.
     * This method is called by <tt>createInstance()</tt>.
     */
    public abstract Object instantiateInstance(IInstantiationContext ctx);

    /*
     *  Performs optional configuration of the newly
     *  created instance.
     */
    public void initInstance(final Object instance, final IInstantiationContext ctx)
    {
    }

    /*
     * Returns the class of the instances created by this factory.
     */
    public abstract Class getInstanceClass();

    /*
     *  Provides string representation of the value object factory,
     *  terminated with ";". Nested factories are printed inline,
     *  with indentation.
     */
    public String toString()
    {
        // Nested factories append to this one collector so they share indentation. Only the
        // outermost call adds the terminating ";".
        final ToStringCollector c = new ToStringCollector();
        toString(c);
        c.append(";");
        return c.getResult();
    }

    /*
     *  Provides string representation of the value object factory;
     *  see toString().
     */
    protected abstract void toString(ToStringCollector c);

}
