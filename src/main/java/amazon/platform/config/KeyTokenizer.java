package amazon.platform.config;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Just like StringTokenizer except returns only components.
 * For instance, the key "x.y.z" will return three
 * "components": x,y,z
 * The key "x.y..z" throws an exception.
 */
final class KeyTokenizer {
    private String key_;
    List elements_ = new LinkedList();
    int position_;

    public KeyTokenizer(String key) throws AppConfigException {
        key_ = key;
        // Returning the dots as tokens lets the checks reject empty components, so "x..y", ".x"
        // and "x." all throw. An empty key throws "empty key".
        StringTokenizer tk = new StringTokenizer(key, ".", true);

        /* Parse everything into a list, then step through it with hasNext/next */
        if (!tk.hasMoreElements()) {
            throw new AppConfigException("empty key");
        }
        String element = tk.nextToken();
        check(!element.equals("."));
        elements_.add(element);
        while (tk.hasMoreTokens())
        {
            element = tk.nextToken();
            check(element.equals("."));
            // Rejects a trailing dot, since no component follows it.
            check(tk.hasMoreElements()); // last token is always a component
            element = tk.nextToken();
            check(!element.equals("."));
            elements_.add(element);
        }
    }

    public boolean hasNext() { return position_ < elements_.size(); }

    public String next()
    {
        return (String) elements_.get(position_++);
    }

    /**
     * The copy shares the element list but keeps its own position, so advancing it leaves this
     * tokenizer unchanged.
     */
    public KeyTokenizer getCopy() {
        return new KeyTokenizer(elements_, position_);
    }

    private KeyTokenizer(List elements, int position)
    {
        elements_ = elements;
        position_ = position;
    }

    private void check(boolean condition) {
        if (!condition) throw new AppConfigException("Cannot parse key: " + key_);
    }
}
