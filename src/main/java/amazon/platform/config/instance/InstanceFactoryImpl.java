package amazon.platform.config.instance;

/**
 * This class represents simple instance factory,
 * do not support additional interfaces to configure instance fields. 
 */
final class InstanceFactoryImpl implements IInstanceFactory
{
    private InstanceFactoryBase impl_;

    /*
     * @param impl factory that does the actual work
     */
    InstanceFactoryImpl(final InstanceFactoryBase impl)
    {
        assert impl != null;
        impl_ = impl;
    }

    public Object createInstance() {
        // Each call gets a new instantiation context, so values stored in it last for one
        // createInstance call.
        return impl_.createInstance(new InstantiationContextImpl());
    }

    public Class getInstanceClass() {
        return impl_.getInstanceClass();
    }

    public String toString() {
        return impl_.toString();
    }
}
