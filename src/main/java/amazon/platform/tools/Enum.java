package amazon.platform.tools;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/** This is the base class that all other enums should derive from.
  * Enum classes are serializable! 
  * Enum classes do not have public constructors, however, they have factory methods that create the enum instances.
  * The base class controls that there is only 1 instance of each enum.
  * The base class implements the readResolve method that returns the singleton instance after it is deserialized.
  *
  * The default constructor of an Enum class cannot have any arguments!
  *
  */
public class Enum implements Serializable {

  /*----------------------------+
  | protected static methods    |
  +----------------------------*/
  /** Creates a collection of enums with the specified enum class template from the list of enum names.
    * @param enumClass the class that defines the template for the elements 
    * @param enumValues the list of values that should be created
  	*/
  protected static void createEnum (Class enumClass, String[] enumValues) {
    for (int i = 0; i < enumValues.length; i++) {
      createEnumValue(enumClass, enumValues[i]);
    }
  }

  /** Finds the stored enum value for the specified value.
    * @param enumClass the class that defines the template for the elements 
    * @param enumValue the name of the value that is searched for
  	*/
  protected static Enum getEnumValue (Class enumClass, String enumValue) {
    Map enums = (Map) s_enumClasses.get(enumClass);
    // Null both when the class has no registered values and when the name is unknown.
    if (enums != null) return (Enum) enums.get(enumValue);
    return null;
  }

  /** Creates the enum with the specified name.
    * The enum class must contain a no-argument constructor.
    * @param enumClass the class that defines the template for the elements 
    * @param aValue the name of the values
  	*/
  protected static Enum createEnumValue (Class enumClass, String aValue) {
    Map enums = Enum.registerClass(enumClass);
    Enum e = (Enum) enums.get(aValue);
    // A name already registered returns the existing instance, so a repeated name in createEnum
    // creates only one value.
    if (e == null) {
      try {
        // Needs an accessible no-argument constructor. Any reflective failure is rethrown
        // unchecked and nothing is stored.
        e = (Enum) enumClass.newInstance();
        // The name is assigned only after construction, so it is still null while the subclass
        // constructor runs.
        e.m_name = aValue;
        enums.put(aValue, e);
      } catch (Exception ex) {
        throw new RuntimeException(ex);       
      }
    }
    return e;
  }

  /*----------------------------+
  | private methods             |
  +----------------------------*/
  /** The readResolve method must always get the single instance after deserialization.
  */
  private Object readResolve() throws ObjectStreamException {
    // Looks up the registered instance by the exact runtime class and name, so a deserialized copy
    // collapses to it. If no value of that name is registered for the class in this JVM,
    // deserialization yields null.
    return Enum.getEnumValue(getClass(), m_name);
  }

  /*----------------------------+
  | instance fields             |
  +----------------------------*/
  /** The not very unique value name. */
  protected String m_name;

  /*----------------------------+
  | private static data         |
  +----------------------------*/
  /** Hashtable with all registered enum classes. */
  private static Hashtable s_enumClasses = new Hashtable();

  /** Registers a specified class for enums.
    * @param clazz the class that should be registered
    * @return returns a collection with the initialized enums for this class
  	*/
  private static Map registerClass (Class clazz) {
    Map result = (Map) s_enumClasses.get(clazz);
    if (result == null) {
      result = new HashMap();
      s_enumClasses.put(clazz, result);
    }
    return result;
  }

  /*----------------------------+
  | constructor                 |
  +----------------------------*/
  /** Protected empty constructor. Enumeration values can only be created with the appropriate factory methods.
  */
  protected Enum() {
  }

  /*----------------------------+
  | methods in java.lang.Object |
  +----------------------------*/
  /** Return the name of the enumeration value.
  	*/
  public String toString() {
    return m_name;
  }

  /** Returns true if the enum type and the value name are matching.
    * @param obj the object that should be compared with this enum object.
  	*/
  public boolean equals(Object obj) {
    if (obj instanceof Enum) {
      Enum e = (Enum) obj;
      // Requires the same exact class, so values of different subclasses never match even with
      // equal names.
      return getClass().equals(e.getClass()) && m_name.equals(e.m_name);
    }
    return false;
  }
  
  /** Returns the hash code for the object
  	*/
  public int hashCode() {
    // Uses the same name and class as equals, so equal values hash alike.
    return m_name.hashCode() ^ getClass().hashCode();
  }
  
}
