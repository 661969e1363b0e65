/*
 * Holds one leaf value of the configuration tree along with its full key, source file, priority
 * and a shared Macros instance. Values from other sources are merged in two ways: append
 * concatenates a Map onto a Map or a List onto a List, and insertDefaultValue fills in default
 * values without overriding what the node already holds. Macro expansion is deferred until the
 * first call to value(), which caches the expanded result. printTo calls value(), so printing also
 * triggers expansion, and then writes the key and value in property-list syntax beneath a comment
 * naming the source file.
 */
package amazon.platform.config;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The <code>ValueNode</code> class holds leaf values in the configuration tree,
 * together with the complete key going from the tree's root to the leaf and the
 * file the value came from.
 */
class ValueNode {
  private Macros macros;
  private Object value;
  private final String fullKey;
  private final String fileFrom;
  final int priority;
  /**
   * Set by the first call to value() so that macros are expanded only once. expandAllMacros
   * rewrites maps and vectors in place.
   */
  private boolean accessed;
  /**
   * Counts the default elements inserted at the front of a Vector value. Example: value (c);
   * inserting default (a) without "+" goes at index 0, giving (a, c) with count 1. A later "+"
   * default (b) then goes at index 1, giving (a, b, c) with count 2.
   */
  private int defaultValueListSize;

  ValueNode(Object value,
            String fullKey,
            String fileFrom,
            int priority,
            Macros macros) {
    this.value = value;
    this.fullKey = fullKey;
    this.fileFrom = fileFrom;
    this.priority = priority;
    this.macros = macros;
    accessed = false;
  }

  /**
   * Appends a value to the current ValueNode. Append will only
   * concatenate lists/dictionaries of the same type. It will not
   * combine mixtures of their types.
   */
  public void append(Object newValue,
                     String fullKey,
                     String fileFrom) {

    // Both merge methods need an existing value to decide which type of merge applies.
    if (value == null) {
      throw new AppConfigException("append called on an empty value node!");
    }

    if (newValue == null) {
      // nothing to append
      return;
    }

    // putAll lets keys from newValue overwrite existing keys, and addAll adds the new elements
    // after the current ones.
    if ((value instanceof Map) &&
        (newValue instanceof Map)) {
      ((Map) value).putAll((Map) newValue);
    } else if ((value instanceof List) &&
               (newValue instanceof List)) {
      ((List) value).addAll((List) newValue);
    } else {
      throw new AppConfigException("Append attempted for distinct types: " +
                                   newValue.getClass().getName() + ", " +
                                   value.getClass().getName());
    }
  }

  public void insertDefaultValue(Object newValue,
                                 String fullKey,
                                 String fileFrom) {
		
		if (value == null) {
			throw new AppConfigException("insertDefaultValue called on an empty value node!");
    }
		
    // A trailing "+" on the key marks a "+=" default, which changes where Vector defaults are
    // placed.
    boolean append = fullKey.endsWith("+");

		if (newValue == null) {
      return;
    }
			
    // For maps, only keys the node lacks are copied in, so existing entries always take precedence
    // over defaults.
    if ((value instanceof Map) && (newValue instanceof Map)) {
      if (append) {
        throw new AppConfigException("+= is not supported for default configs of a Map type. key=\"" + fullKey + "\"");
      }
      
      Map mValue = (Map) value;
      Map mNewValue = (Map) newValue;
      Iterator i = mNewValue.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        // if the default map doesn't have the value for the specified key,
        // now we insert the value into the key
        if (!mValue.containsKey(entry.getKey())) {
          mValue.put(entry.getKey(), entry.getValue());
        }
      }
    } else if ((value instanceof Vector) && (newValue instanceof List)) {
      List nValue = (List) newValue;
      ((Vector) value).addAll(append?defaultValueListSize:0, nValue);
      defaultValueListSize += nValue.size();
    } else if ((value instanceof String) && (newValue instanceof String)) {
      // prune out default since we have overriden that value
    } else {
      // When both values are Strings, the branch above keeps the current value and drops the
      // default. Any other pairing, such as a Map default for a Vector node, is rejected.
      throw new AppConfigException("Prepend attempted for distinct types: " +
                                   newValue.getClass().getName() + ", " +
                                   value.getClass().getName());
    }
  }

  String getFullKey() {
    return fullKey;
  }

  Object value() {
    if (accessed == false) {
      // Expands macros in Strings, Map values and Vector elements, recursing into nested maps and
      // vectors.
      value = macros.expandAllMacros(value);
      accessed = true;
    }
    return value;
  }

  void printTo(StringBuffer out) {
    Object oValue = value();
    if ((oValue instanceof String) || (oValue instanceof Map) || (oValue instanceof Vector)) {
      out.append("# From file: ").append(fileFrom).append("\n");
      out.append(fullKey).append(" = ");
      printObject(oValue, out);
      out.append(";\n\n");
    } else {
      // Types other than String, Map and Vector are written as a comment line instead of a value.
      out.append("# Unsupported type in configuration for key=\"").append(fullKey)
        .append("\" : ").append(oValue.getClass().getName());
    }
  }

  private static void printObject(Object value, StringBuffer out) {
    if (value instanceof String) {
      // Strings and map keys are both passed through PropertyListParser.ensureConfigFormatOnWord
      // before they are written.
      out.append(PropertyListParser.ensureConfigFormatOnWord((String) value));
    } else if (value instanceof Vector) {
      printVector((Vector) value, out);
    } else if (value instanceof Map) {
      printMap((Map) value, out);
    } else {
      throw new AppConfigException("Unsupported type in config tree: " + value.getClass().getName());
    }
  }

  private static void printVector(Vector value, StringBuffer out) {
    int count = value.size();
    out.append("( ");
    for (int i = 0; i < count; i++) {
      printObject(value.elementAt(i), out);
      // A separator is written only between elements, so the list (a, b) prints as "( a, b )".
      if (i != count - 1) {
        out.append(", ");
      }
    }
    out.append(" )");
  }

  private static void printMap(Map value, StringBuffer out) {
    Set entrySet = value.entrySet();
    Iterator iter = entrySet.iterator();
    out.append("{ ");
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      out.append(PropertyListParser.ensureConfigFormatOnWord(entry.getKey().toString()));
      out.append(" = ");
      printObject(entry.getValue(), out);
      out.append("; ");
    }
    out.append(" } ");
  }
}
