/*
 * Accumulates indented, multi-line text describing factory graphs. It also tracks which factories
 * have already been written, so shared or cyclic references are printed only once.
 */
package amazon.platform.config.instance;

import java.util.HashSet;
import java.util.Set;

class ToStringCollector {
    
    public void incIndent() {
        indent_ = indent_ + INDENT;
    }
    
    public void decIndent() {
        // Does nothing when the indent is already empty, so unbalanced calls cannot make it
        // shorter than zero.
        if (indent_.length() >= INDENT.length()) indent_ = indent_.substring(0, indent_.length() - INDENT.length());
    }
    
    public void append(String s) {
        // Indentation is added lazily at the first append after nl, so a change of indent made
        // between nl and the next append still takes effect.
        if (needIndent_) {
            result_.append(indent_);
            needIndent_ = false;
        }
        result_.append(s);
    }
    
    public void nl() {
        result_.append(NL);
        needIndent_ = true;
    }
    
    public String getResult() {
        return result_.toString();
    }
    
    public void addVisited(InstanceFactoryBase factory) {
        // Adding a factory twice is an error, so callers check visited first, as the singleton
        // factories do.
        if (!visited_.add(factory)) throw new IllegalArgumentException("already visited " + factory);
    }
    
    public boolean visited(InstanceFactoryBase factory) {
        return visited_.contains(factory);
    }
    
    private static final String INDENT = "  ";
    private String indent_;
    private boolean needIndent_;
    private StringBuffer result_;
    private static final String NL = System.getProperty("line.separator");
    private final Set visited_;
    
    public ToStringCollector() {
        indent_ = "";
        result_ = new StringBuffer();
        visited_ = new HashSet();
    }
}
