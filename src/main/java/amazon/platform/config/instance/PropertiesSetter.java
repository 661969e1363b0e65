/*
 * Sets bean properties on an object from a name-to-value map by reflection. The constructor
 * indexes a class's writable properties once through java.beans introspection. setProperties then
 * looks up each map key's setter, converts the value to the setter's parameter type (or builds it
 * from an InstanceFactoryBase using the given context) and invokes the setter. A fail flag chooses
 * between throwing AppConfigException on the first bad property and logging a warning and moving
 * on. The static helpers build a fresh setter on each call, while a kept instance reuses its
 * introspection.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfigException;
import amazon.platform.config.Conversions;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class PropertiesSetter {
    private static Logger log = Logger.getLogger(PropertiesSetter.class);
    
    /**
     * Failures on single properties are only logged here. An exception that still escapes, such as
     * one for a null object or map, is turned into an Error.
     */
    public static void setPropertiesNoFail(Object object, Map values) {
        try {
            setPropertiesImpl(object, values, false, new InstantiationContextImpl());
        } catch (Exception e) {
            throw new Error("Should never happen", e);
        }
    }
    
    static void setPropertiesNoFail(Object object, Map values, IInstantiationContext ctx) {
        try {
            setPropertiesImpl(object, values, false, ctx);
        } catch (Exception e) {
            throw new Error("Should never happen", e);
        }
    }
    
    public static void setProperties(Object object, Map values) throws AppConfigException {
        setPropertiesImpl(object, values, true, new InstantiationContextImpl());
    }
    
    static void setProperties(Object object, Map values, IInstantiationContext ctx) throws AppConfigException {
        setPropertiesImpl(object, values, true, ctx);
    }
    
    private static void setPropertiesImpl(Object object, Map values, boolean fail, IInstantiationContext ctx) throws AppConfigException {
        PropertiesSetter setter = new PropertiesSetter(object.getClass());
        setter.setProperties(object, values, fail, ctx);
    }
    
    /**
     * With fail true the error is thrown with its cause. Otherwise the stack trace is written into
     * the warning text and the caller continues.
     */
    private static void reportError(boolean fail, Throwable e, String error) {
        if (fail) throw new AppConfigException(error, e);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        log.warn(error + ": " + sw.toString());
    }
    
    /**
     * Converts one raw value for a setter parameter of type param. An IInstanceFactory is first
     * asked for its product, and a List meets an array parameter by element-wise recursion. The
     * string "null" yields null, and Boolean, Integer, Long, Double (boxed or primitive) and enums
     * go through Conversions. Any other type passes through unchanged.
     */
    private static Object convertValue(String name, Object value, Class param) throws Exception {
        // The original value is kept for the error message, since value is replaced as it is
        // converted.
        Object mapValue = value;
        if (param.isPrimitive() && value == null) throw new Exception("cannot set primitive property " + name + "to null");
        if (value != null) {
            if (value instanceof IInstanceFactory) value = ((IInstanceFactory)value).createInstance();
            if (param.isArray()) {
                Class valueClass = value.getClass();
                // A non-List value for an array parameter is passed on as it is. For example, a
                // List of two strings for an int[] setter named ports becomes a new int[2], with
                // each element converted against int under the names ports[0] and ports[1].
                if (List.class.isAssignableFrom(valueClass)) {
                    Class arrayElementType = param.getComponentType();
                    List valueList = (List)value;
                    Object array = Array.newInstance(arrayElementType, valueList.size());
                    int i = 0;
                    for (Iterator iter = valueList.iterator(); iter.hasNext(); i++) {
                        Object element = convertValue(name + "[" + i + "]", iter.next(), arrayElementType);
                        Array.set(array, i, element);
                    }
                    
                    value = array;
                }
            } else if (value.equals("null")) return null; else if (param == Boolean.TYPE || param == Boolean.class) value = Conversions.getBoolean(value); else if (param == Integer.TYPE || param == Integer.class) value = Conversions.getInteger(value); else if (param == Long.TYPE || param == Long.class) value = Conversions.getLong(value); else if (param == Double.TYPE || param == Double.class) value = Conversions.getDouble(value); else if (param.isEnum()) value = Conversions.getEnum(value, param);
            // A null from any conversion means the value could not be converted, and it is
            // reported against the original value.
            if (value == null) throw new Exception("Cannot convert " + mapValue + " to " + param.getName());
        }
        return value;
    }
    private final Map setters_ = new HashMap();
    private final Class cls_;
    
    public PropertiesSetter(Class cls) {
        if (cls == null) throw new IllegalArgumentException("null cls");
        cls_ = cls;
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(cls);
        } catch (IntrospectionException e) {
            throw new AppConfigException("Cannot create PropertiesSetter for " + cls);
        }
        PropertyDescriptor properties[] = info.getPropertyDescriptors();
        for (int i = 0; i < properties.length; i++) {
            PropertyDescriptor property = properties[i];
            Method setter = property.getWriteMethod();
            // Only properties with a write method are kept, so a read-only or unknown name is
            // later reported as "has no property". getBeanInfo also lists properties inherited
            // from superclasses.
            if (setter == null) continue;
            // setAccessible lets invoke work even when the setter's declaring class is not public.
            setter.setAccessible(true);
            setters_.put(property.getName(), setter);
        }
        
    }
    
    public void set(Object object, Map values) {
        setProperties(object, values, true, new InstantiationContextImpl());
    }
    
    public void setNoFail(Object object, Map values) {
        setProperties(object, values, false, new InstantiationContextImpl());
    }
    
    void setProperties(Object object, Map values, boolean fail, IInstantiationContext ctx) throws AppConfigException {
        if (object == null) throw new IllegalArgumentException("object is null");
        if (values == null) throw new IllegalArgumentException("values is null");
        // object may be a subclass of the introspected class, but not an unrelated type.
        if (!cls_.isAssignableFrom(object.getClass())) throw new IllegalArgumentException("Invalid object type=" + object.getClass().getName() + ", expected=" + cls_.getName());
        if (log.isDebugEnabled()) log.debug("setting properties for " + cls_.getName());
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Object value = null;
            // name starts as "unknown" so the error message still has something to show if reading
            // the entry itself fails.
            String name = "unknown";
            try {
                Map.Entry entry = (Map.Entry)i.next();
                name = (String)entry.getKey();
                value = entry.getValue();
                Method setter = (Method)setters_.get(name);
                if (setter == null) throw new AppConfigException(cls_.getName() + " has no property " + name);
                Class parameters[] = setter.getParameterTypes();
                Class param = parameters[0];
                if (value instanceof InstanceFactoryBase) {
                    InstanceFactoryBase valueFactory = (InstanceFactoryBase)value;
                    // A setter that takes an IInstanceFactory gets a factory wrapping the nested
                    // one, so it can create values itself. Any other setter gets the nested
                    // factory's product, created in ctx and then converted.
                    if (IInstanceFactory.class.isAssignableFrom(param)) value = new InstanceFactoryImpl(valueFactory); else value = convertValue(name, valueFactory.createInstance(ctx), param);
                } else {
                    value = convertValue(name, value, param);
                }
                setter.invoke(object, new Object[] {
                    value
                });
                if (log.isDebugEnabled()) logPropertySet(value, name);
                continue;
            } catch (Throwable e) {
                // The setter's own exception is reported instead of the reflection wrapper.
                if (e instanceof InvocationTargetException) e = ((InvocationTargetException)e).getTargetException();
                String error = "Failed to set property " + name;
                try {
                    // toString on the object or the value can itself throw, so the fuller message
                    // is optional and the basic one is kept if building it fails.
                    error = error + " on object " + object + " to value " + value;
                } catch (Throwable ex) {
                    log.error("Failure creating error message", ex);
                }
                // With fail false the loop goes on to the next entry, so the remaining properties
                // are still set.
                reportError(fail, e, error);
            }
        }
        
        if (log.isDebugEnabled()) log.debug("done setting properties for " + object.getClass().getName());
    }
    
    /**
     * Arrays print as their elements in parentheses, for example (1, 2, 3); other values print
     * with String.valueOf.
     */
    private void logPropertySet(Object value, String name) {
        String valueString;
        if (value != null && value.getClass().isArray()) {
            // Array reflection also covers arrays of primitives
            int length = Array.getLength(value);
            StringBuffer sValue = new StringBuffer();
            sValue.append("(");
            for (int j = 0; j < length; j++) {
                Object element = Array.get(value, j);
                if (j != 0) sValue.append(", ");
                sValue.append(element);
            }
            
            sValue.append(")");
            valueString = sValue.toString();
        } else {
            valueString = String.valueOf(value);
        }
        log.debug("set " + name + " property to " + valueString);
    }
}
