/*
 * Lets code obtain config-built objects through the standard javax.naming API. An InitialContext
 * set up with the AppConfig context factory passes its lookups here. lookup checks that the key
 * has a value, asks InstanceFactoryFactory for a factory from that key and creates one instance.
 * The context keeps no state, so each lookup makes a fresh InstanceFactoryFactory call; whether
 * the object returned is new or shared depends on the valueScope of its spec. Every binding,
 * listing, naming and environment method throws OperationNotSupportedException.
 */
package amazon.platform.config.instance;

import amazon.platform.config.AppConfig;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Read-only JNDI context over AppConfig: a name is a config key, and looking it up gives the
 * object that InstanceFactoryFactory builds from the value under that key. Everything else a
 * read-only context can't do throws OperationNotSupportedException.
 * @see AppConfigInitialContextFactory
 */
public final class AppConfigContext implements Context
{
    /**
     * @param name a config key, such as "db.pool"
     * @return the object built from the config value under name
     * @throws NameNotFoundException if there is no value under name
     */
    public Object lookup(final String name) throws NamingException
    {
        // Checking first turns a missing key into NameNotFoundException, the NamingException that
        // JNDI callers catch for an unbound name; the factory call runs only for keys that have a
        // value.
        if (AppConfig.findObject(name) == null) {
            throw new NameNotFoundException("No config value under " + name);
        }
        // This call is not wrapped in a try block, so an AppConfigException from building the spec
        // is unchecked and passes out of lookup as it is, not as a NamingException.
        return InstanceFactoryFactory.createInstanceFactoryFromConfig(name).createInstance();
    }

    /**
     * Looks up the config key that name spells, see lookup(String).
     */
    public Object lookup(final Name name) throws NamingException
    {
        // Name.toString joins components by the name's own syntax: a CompositeName with components
        // "db" and "pool" gives "db/pool", not "db.pool", so a dotted key has to be passed as one
        // component.
        return lookup(name.toString());
    }

    /**
     * Does nothing: the context holds no resources.
     */
    public void close() throws NamingException
    {
    }

    private static NamingException unsupported()
    {
        // A new exception is made for each call, so every throw carries the stack of its own
        // caller.
        return new OperationNotSupportedException("AppConfigContext is read-only");
    }

    /** Not supported. */
    public void bind(final Name name, final Object obj) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void bind(final String name, final Object obj) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void rebind(final Name name, final Object obj) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void rebind(final String name, final Object obj) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void unbind(final Name name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void unbind(final String name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void rename(final Name oldName, final Name newName) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void rename(final String oldName, final String newName) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public NamingEnumeration list(final Name name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public NamingEnumeration list(final String name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public NamingEnumeration listBindings(final Name name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public NamingEnumeration listBindings(final String name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void destroySubcontext(final Name name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public void destroySubcontext(final String name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Context createSubcontext(final Name name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Context createSubcontext(final String name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Object lookupLink(final Name name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Object lookupLink(final String name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public NameParser getNameParser(final Name name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public NameParser getNameParser(final String name) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Name composeName(final Name name, final Name prefix) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public String composeName(final String name, final String prefix) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Object addToEnvironment(final String propName, final Object propVal) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Object removeFromEnvironment(final String propName) throws NamingException { throw unsupported(); }
    /** Not supported. */
    public Hashtable getEnvironment() throws NamingException { throw unsupported(); }
    /** Not supported. */
    public String getNameInNamespace() throws NamingException { throw unsupported(); }
}
