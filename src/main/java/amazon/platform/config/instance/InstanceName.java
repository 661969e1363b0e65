package amazon.platform.config.instance;

/*
 *  Class to hold instance names in in a reasonable way.
 */
class InstanceName
{
    // Name element
    private final String name_;

    // Parent instance
    private final InstanceName parent_;

    // True if the instance corresponds to a config key link
    private final boolean link_;

    // Dummy name to avoid necessity of checking for null
    private static final InstanceName NULL_PARENT = new NullParent();

    // true, if scope is bigger then the current factory
    private boolean nonLocalScope_;

    /**
     * Creates instance name from a name element.
     * @param root name
     */
    public InstanceName(String root)
    {
        // A root counts as a link, so its config value name is the root string alone.
        this(root, NULL_PARENT, true);
    }

    /**
     * Recursively creates instance names, using parent chain.
     * @param element  local name element
     * @param parent   parent name
     */
    public InstanceName(final String element, final InstanceName parent)
    {
        this(element, parent, false);
    }

    /**
     * Recursively creates instance names, using parent chain.
     * @param element  local name element
     * @param parent   parent name
     * @param link     true if this path element generated 
     * for link resolution, false overwise
     */
    public InstanceName(
            final String element, 
            final InstanceName parent, 
            final boolean link)
    {
        if (element == null) {
            throw new IllegalArgumentException("null element");
        }
        name_ = element;
        if (parent == null) { 
            throw new IllegalArgumentException("null parent");
        }
        parent_ = parent;
        link_ = link;
    }

    /**
     * Used only by NullParent. name_ is null here, so NullParent overrides every method that reads
     * name_ except getLinkName, which returns "" because link_ is false.
     */
    private InstanceName()
    {
        name_ = null;
        parent_ = null;
        link_ = false;
    }

    /**
     * Sets non-local scope
     */
    public void setNonLocalScope()
    {
        // The only mutable state. It is set after construction when a factory becomes shared.
        nonLocalScope_ = true;
    }


    /*
     *  Returns instance name.
     */
    public String getFullName()
    {
        // A root "@(a)" with child "[0]" gives "@(a)[0]".
        return parent_.getFullName() + name_;
    }


    /*
     *  Returns instance name.
     */
    public String toString()
    {
        return getConfigValueName();
    }


    /**
     * Returns config key, 
     * referenced by this instance name, 
     * that is the full name with top level elements 
     * (along the parent chain) excluded;
     *
     * @return short name
     */
    public String getConfigValueName()
    {
        // A link restarts the key. "@(b)" linked from "@(a)[0]" yields "@(b)", and its child
        // "[\"k\"]" gives "@(b)[\"k\"]".
        if (link_) return name_;
        return parent_.getConfigValueName() + name_;
    }

    /**
     * If this name is a name of an link, returns "name = " pattern
     */
    protected String getLinkName()
    {
        if (link_) {
            return name_ + " = ";
        }
        return "";
    }

    /**
     * Returns true, if element is equals to this name 
     * or any of the name elements along the parent chain.
     * in other words, if element name is a recursive instance name.
     * @param element  name to check
     * @return true of <tt>element.equals(name)</tt> 
     * for any of the name elements along the parent chain
     */
    public boolean containsRecursiveElement(final String element)
    {
        if (nonLocalScope_) return false;
        // Compares single elements. Only link elements hold whole keys like "@(b)", so elements
        // such as "[0]" never match a key.
        if (name_.equals(element)) return true;
        return parent_.containsRecursiveElement(element);
    }


    /**
     * Null parent element.
     */
    private static class NullParent extends InstanceName
    {
        /* 
         * @see amazon.platform.config.instance.InstanceName#containsRecursiveElement(java.lang.String)
         */
        public boolean containsRecursiveElement(String element)
        {
            return false;
        }
        /* 
         * @see amazon.platform.config.instance.InstanceName#getConfigValueName()
         */
        public String getConfigValueName()
        {
            return "";
        }
        /* 
         * @see amazon.platform.config.instance.InstanceName#toString()
         */
        public String toString()
        {
            return "";
        }
        /* 
         * @see amazon.platform.config.instance.InstanceName#getFullName()
         */
        public String getFullName()
        {
            return "";
        }
    }
}
