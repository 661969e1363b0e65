package amazon.platform.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handles Macros for the AppConfig class
 */
class Macros {
  private final Map macros_;

  private static final String WHITESPACE = " \n\t\r";

  // Characters that end a macro name and may directly follow it
  private static final String VALID_MACRO_TERMINATORS =
    "$./\\,-)(*&%#@!'\";:<>?|][}{+=^";

  private static final String ALL_MACRO_TERMINATORS = WHITESPACE + VALID_MACRO_TERMINATORS;

  Macros() {
    macros_ = new HashMap();
  }


  /**
   * Names must start with "$", and a null name or value is rejected. Registering the same name
   * again replaces the earlier value.
   */
  void addMacro(String name, String value) {
    if ((name == null) ||
        (value == null) ||
        (name.startsWith("$") == false)) {
      throw new AppConfigException("Can't register macro with invalid name(" +
                                   name + ") or value(" + value + ")");
    } else {
      macros_.put(name, value);
    }
  }


  /**
   * An unregistered name expands to itself, so "$UNKNOWN" stays in the text as written.
   */
  String getValueForMacro(String name) {
    String value = (String)macros_.get(name);
    if (value != null) {
      return value;
    } else {
      return name;
    }
  }


  /**
   * Maps and Vectors are expanded in place, recursively, and the same object is returned. A String
   * comes back as a new String, and any other type is returned unchanged.
   */
  Object expandAllMacros(Object input) {
    if (input instanceof String) {
      input = expandMacros((String)input);
    } else if (input instanceof Map) {
      Collection entries = ((Map)input).entrySet();
      for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iter.next();
        Object entryValue = entry.getValue();
        if (entryValue instanceof String) {
          entry.setValue(expandMacros((String)entryValue));
        } else {
          expandAllMacros(entry.getValue());
        }
      }
    } else if (input instanceof Vector) {
      Vector vec = (Vector) input;
      for (int i = 0; i < vec.size(); i++) {
        Object element = vec.elementAt(i);
        if (element instanceof String) {
          vec.setElementAt(expandMacros((String)element), i);
        } else {
          expandAllMacros(element);
        }
      }
    }
    return input;
  }


  /**
   * Replaces each $NAME in the input with the value registered for it.
   * A '^' directly before a '$' escapes it. A '$' directly after a macro
   * name terminates that macro and is dropped.
   */
  String expandMacros(String input) {
    int macroStart = 0;
    while (((macroStart = input.indexOf("$",macroStart))!= -1) && (macroStart < input.length())) {
      // The '^' is removed and the '$' stays literal. Searching from macroStart then skips it,
      // because it now sits one position earlier.
      if ((macroStart > 0) && (input.charAt(macroStart-1) == '^')) {
        // ^$ == escape $, so eliminate just the '^' and look for the next
        // $
        input = input.substring(0, macroStart - 1) + input.substring(macroStart);
      } else if ((macroStart + 1 == input.length()) ||
                 (ALL_MACRO_TERMINATORS.indexOf(input.charAt(macroStart + 1)) != -1)) {
        // A '$' with no name after it stays as written
        macroStart++;
      } else {

        String afterMacroStart = input.substring(macroStart + 1);
        StringTokenizer st = new StringTokenizer(afterMacroStart, ALL_MACRO_TERMINATORS);
        String macroAfterDollar = st.nextToken();
        // For "a $HOME/x": macroStart 2, token "HOME", macroEnd 2+4+1 = 7, pointing at '/'.
        int macroEnd = macroStart + macroAfterDollar.length() + 1;

        // Every terminator, whitespace included, ends the macro name
        {
          String macroName = input.substring(macroStart, macroEnd);
          String newValue = input.substring(0, macroStart) + getValueForMacro(macroName);
          // Scanning resumes after the substituted value, so a '$' inside that value is never
          // expanded.
          macroStart = newValue.length();
          if (macroEnd != input.length()) {
            if (input.charAt(macroEnd) == '$') {
              // For "$DIR$sfx", the second '$' is consumed, giving the value of $DIR followed by
              // "sfx".
              macroEnd++;
            }

            input = newValue + input.substring(macroEnd, input.length());
          } else { // end of the input -- that which follows the '$' is gone
            input = newValue;
          }
        }
      }
    }
    return input;
  }
}
