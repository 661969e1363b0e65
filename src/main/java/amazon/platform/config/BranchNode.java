/*
 * Keeps config values in a tree keyed by dotted components. findNode walks the path one component
 * at a time, building it on request; findNodes matches patterns with "*" wildcards;
 * findAllValueNodes and printTo walk a subtree depth-first. setValue, append and
 * insertDefaultValue change the held ValueNode, then call every registered listener with this
 * node's key and its freshly read value.
 */
package amazon.platform.config;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One node of the key tree, one per key component: the key "db.pool.size" is the node "size"
 * under "pool" under "db". A node may hold a ValueNode and update listeners. Children are kept in
 * name order, so walks and dumps come out in a stable order.
 */
class BranchNode {
    /** The key from the root to this node, such as "db.pool"; null for the root. */
    private final String key_;
    private final Map children_ = new TreeMap();
    /**
     * Vector methods are synchronized, and notifyListeners copies the list before calling out, so
     * a listener may remove itself while being told.
     */
    private final Vector listeners_ = new Vector();
    private ValueNode value_;

    /**
     * @param key the key of this node; null for the root
     */
    BranchNode(String key) {
        key_ = key;
    }

    /**
     * Finds the node of key below this one.
     *
     * @param key a key such as "db.pool.size"
     * @param create true to make the missing nodes on the way
     * @return the node, or null when it is absent and create is false
     */
    BranchNode findNode(String key, boolean create) {
        KeyTokenizer tk = new KeyTokenizer(key);
        BranchNode node = this;

        while (tk.hasNext() && node != null) {
            String component = tk.next();
            BranchNode child = (BranchNode) node.children_.get(component);

            if (child == null && create) {
                // The child's key is built from its parent's: under the root the component "db"
                // stays "db", and under "db" the component "pool" becomes "db.pool".
                child = new BranchNode(node.key_ == null ? component : node.key_ + "." + component);
                node.children_.put(component, child);
            }
            // With create false, a missing child makes node null, which ends the loop and gives
            // null for the whole key.
            node = child;
        }

        return node;
    }

    /**
     * Finds the nodes matching pattern, in which a "*" component matches any one component.
     *
     * @return a List of BranchNode
     */
    List findNodes(String pattern) {
        List result = new Vector();

        findNodes(new KeyTokenizer(pattern), result);
        return result;
    }

    private void findNodes(KeyTokenizer tk, List result) {
        if (!tk.hasNext()) {
            // All components are consumed, so this node matches: for "a.*.c", one node is added
            // for each child of "a" that has a "c".
            result.add(this);
            return;
        }

        String component = tk.next();

        if (component.equals("*")) {
            // Each child walks with its own copy of the tokenizer, since one shared tokenizer
            // would be used up by the first child's walk.
            for (Iterator i = children_.values().iterator(); i.hasNext(); ) {
                ((BranchNode) i.next()).findNodes(tk.getCopy(), result);
            }
        } else {
            BranchNode child = (BranchNode) children_.get(component);

            if (child != null) {
                child.findNodes(tk, result);
            }
        }
    }

    ValueNode getValue() {
        return value_;
    }

    void setValue(ValueNode value) {
        value_ = value;
        notifyListeners();
    }

    /**
     * Hands newValue on to ValueNode.append.
     */
    void append(Object newValue, String fullKey, String fileFrom) {
        // Requires a value already set on this node with setValue, since the call goes straight
        // through value_.
        value_.append(newValue, fullKey, fileFrom);
        notifyListeners();
    }

    /**
     * Hands newValue on to ValueNode.insertDefaultValue.
     */
    void insertDefaultValue(Object newValue, String fullKey, String fileFrom) {
        value_.insertDefaultValue(newValue, fullKey, fileFrom);
        notifyListeners();
    }

    /**
     * Adds this node's value, if any, and then every value beneath it, to valueNodes.
     */
    void findAllValueNodes(List valueNodes) {
        if (value_ != null) {
            valueNodes.add(value_);
        }
        for (Iterator i = children_.values().iterator(); i.hasNext(); ) {
            ((BranchNode) i.next()).findAllValueNodes(valueNodes);
        }
    }

    /**
     * Prints every value of this subtree, in key order.
     */
    void printTo(StringBuffer out) {
        List valueNodes = new Vector();

        findAllValueNodes(valueNodes);
        for (Iterator i = valueNodes.iterator(); i.hasNext(); ) {
            ((ValueNode) i.next()).printTo(out);
        }
    }

    void addUpdateListener(IAppConfigUpdateListener listener) {
        listeners_.add(listener);
    }

    void removeUpdateListener(IAppConfigUpdateListener listener) {
        listeners_.remove(listener);
    }

    private void notifyListeners() {
        // The value is read only when somebody listens, since reading expands its macros.
        Object[] listeners = listeners_.toArray();

        for (int i = 0; i < listeners.length; i++) {
            ((IAppConfigUpdateListener) listeners[i]).configUpdated(key_, value_.value());
        }
    }
}
