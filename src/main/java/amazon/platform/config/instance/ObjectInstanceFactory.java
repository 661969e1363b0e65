/*
 * Builds objects from a property-spec map. init turns each non-reserved spec entry into a nested
 * factory and resolves an optional no-argument init method. instantiateInstance has the wrapped
 * factory create the bare object and names it if it is IConfigurable. initInstance then applies
 * the nested factories through a PropertiesSetter, runs checkConfiguration and finally the init
 * method. init must run first, because setter_ and properties_ are filled only there.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfig;
import amazon.platform.config.AppConfigException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

final class ObjectInstanceFactory extends InstanceFactoryBase {
    private static final Logger log = Logger.getLogger(ObjectInstanceFactory.class);
    
    public ObjectInstanceFactory(InstanceName instanceName, InstanceFactoryBase factory, Map propertiesSpec) {
        super(instanceName);
        assert factory != null;
        assert propertiesSpec != null;
        factory_ = factory;
        propertiesSpec_ = propertiesSpec;
    }
    
    public void init(FactoryInstantiationContext ctx) {
        Iterator i = propertiesSpec_.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String name = (String)entry.getKey();
            // Keys listed in reservedProperties_ configure this factory rather than a bean
            // property, so they get no nested factory.
            if (reservedProperties_.containsKey(name)) continue;
            // Each property gets a child name made of "." plus the key under this instance's name;
            // for example, key port gives InstanceName(".port", instanceName_).
            Object value = InstanceFactoryFactory.createInstanceFactory(new InstanceName("." + name, instanceName_), entry.getValue(), ctx);
            properties_.put(name, value);
        }
        String initName = (String)propertiesSpec_.get(InstanceFactoryFactory.VALUE_INIT_METHOD_KEY);
        Class instanceClass = factory_.getInstanceClass();
        if (initName != null) {
            try {
                // An IConfigurable class is set up through checkConfiguration instead, so naming
                // an init method for it is a configuration error. This AppConfigException is
                // rethrown unchanged below rather than being wrapped again.
                if (IConfigurable.class.isAssignableFrom(instanceClass)) throw new AppConfigException("valueInitMethod is illegal for " + instanceClass.getName() + " as it implements IConfigurable interface"); 
                // getMethod with no parameter types finds only a public no-argument method,
                // inherited ones included; a missing one becomes the wrapped "Invalid
                // valueInitMethod" error.
                initMethod_ = instanceClass.getMethod(initName);
            } catch (AppConfigException e) {
                throw e;
            } catch (Exception e) {
                throw new AppConfigException("Invalid valueInitMethod: " + initName + " for class " + instanceClass.getName(), e);
            }
        }
        // The spec is dropped once it is consumed, so init works only once per factory.
        propertiesSpec_ = null;
        setter_ = new PropertiesSetter(instanceClass);
    }
    
    public Object instantiateInstance(IInstantiationContext ctx) {
        if (log.isDebugEnabled()) log.debug("createInstance of " + getInstanceName() + " of type " + factory_.getInstanceClass().getName() + "...");
        try {
            Object result = factory_.createInstance(ctx);
            if (result instanceof IConfigurable) {
                IConfigurable configurableResult = (IConfigurable)result;
                // The flag is read on every instantiation and picks either the full name or the
                // short form for setInstanceName.
                boolean useLongInstanceNames = AppConfig.findBoolean("AppConfig.useLongInstanceNames", false);
                if (useLongInstanceNames) configurableResult.setInstanceName(instanceName_.getFullName()); else configurableResult.setInstanceName(instanceName_.toString());
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(getInstanceName() + " cannot be instantiated using default constructor", e);
        }
    }
    
    public void initInstance(Object instance, IInstantiationContext ctx) {
        try {
            // fail=true makes any bad property abort with an exception. Properties are applied in
            // spec order because properties_ is a LinkedHashMap.
            setter_.setProperties(instance, properties_, true, ctx);
            // checkConfiguration runs only after all properties are set, and the init method runs
            // after that, so each sees the fully configured object.
            if (instance instanceof IConfigurable) {
                IConfigurable configurableResult = (IConfigurable)instance;
                configurableResult.checkConfiguration();
            }
            if (initMethod_ != null) {
                log.debug("invoking " + initMethod_.getName() + " on " + instanceName_.toString());
                initMethod_.invoke(instance, new Object[0]);
            }
        } catch (Exception e) {
            // Setter, validation and init-method failures all surface as one RuntimeException
            // prefixed with the instance name.
            throw new RuntimeException(getInstanceName() + ": " + e.getMessage(), e);
        }
        if (log.isDebugEnabled()) log.debug("done createInstance of " + getInstanceName() + " of type " + factory_.getInstanceClass().getName());
    }
    
    public Class getInstanceClass() {
        return factory_.getInstanceClass();
    }
    
    /**
     * Writes the link name, then an indented valueClass line and one "key = factory;" line per
     * property, and closes with "}" at the outer indent.
     */
    protected void toString(ToStringCollector c) {
        c.append(instanceName_.getLinkName() + "{");
        c.nl();
        c.incIndent();
        c.append("valueClass = ");
        factory_.toString(c);
        c.append(";");
        c.nl();
        Iterator i = properties_.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            InstanceFactoryBase value = (InstanceFactoryBase)entry.getValue();
            c.append(key + " = ");
            value.toString(c);
            c.append(";");
            c.nl();
        }
        c.decIndent();
        c.append("}");
    }
    
    /**
     * Only the keys matter here; the Boolean values are never read.
     */
    private static final Map reservedProperties_ = new HashMap();
    private final InstanceFactoryBase factory_;
    private final Map properties_ = new LinkedHashMap();
    private PropertiesSetter setter_;
    private Map propertiesSpec_;
    private Method initMethod_;
    
    static  {
        reservedProperties_.put(InstanceFactoryFactory.VALUE_CLASS_KEY, Boolean.valueOf(true));
        reservedProperties_.put(InstanceFactoryFactory.VALUE_FACTORY_KEY, Boolean.valueOf(true));
        reservedProperties_.put(InstanceFactoryFactory.VALUE_SCOPE_KEY, Boolean.valueOf(true));
        reservedProperties_.put(InstanceFactoryFactory.VALUE_INIT_METHOD_KEY, Boolean.valueOf(true));
    }
}
