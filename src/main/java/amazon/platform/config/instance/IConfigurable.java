package amazon.platform.config.instance;

/**
 * Implemented by objects built from config specs that take their instance name and check
 * themselves once their properties are set. valueInitMethod is refused for them.
 */
public interface IConfigurable
{
    /**
     * Called once the object is created, before its properties are set.
     *
     * @param name the name of the instance, such as "@(db.pool)"
     */
    void setInstanceName(String name);

    /**
     * Called after all properties are set. Throws if the configuration is not usable.
     */
    void checkConfiguration();
}
