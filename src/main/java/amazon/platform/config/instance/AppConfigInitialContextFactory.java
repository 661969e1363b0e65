package amazon.platform.config.instance;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI context factory for AppConfigContext-provided contexts.
 * @see AppConfigContext
 */
public final class AppConfigInitialContextFactory implements InitialContextFactory
{
    /**
     * Returns the only context available via this factory, 
     * root AppConfig context
     */
    public Context getInitialContext(final Hashtable environment)
        throws NamingException
    {
        // The environment is ignored. Each call builds a new root AppConfigContext.
        return new AppConfigContext();
    }
}
