package amazon.platform.config;

/**
 * A realm name.
 *
 * This class is immutable
 */
public class Realm {
  /**
   * Key whose corresponding value in an AppConfig is a List of Strings that
   * indicate the valid realm names for this application.
   */
  static final String VALID_REALMS_KEY = "FLRealmSet.ValidRealms";

  /**
   * A special Realm used to indicate that the operation applies to all
   * Realms.  ie. means "*".  In other words, although it looks like a realm,
   * this is really a pseudo realm that can be used to access functionality
   * referring to "*".
   */
  public static final Realm Universal = new Realm("*", true);

  private final String name_;

  // Creates a realm without checking the name.
  static Realm createRealm(String name) {
    // Unlike the public constructor, this one does no null check.
    return new Realm(name, true);
  }

  /**
   * The flag is ignored. It only gives this constructor a signature distinct from the public one.
   */
  private Realm(String name, boolean fake) {
    name_ = name;
  }

  /**
   * Creates a realm with the given name.
   *
   * @throws AppConfigException if the name is null
   */
  public Realm(String name) {
    if (name == null) {
      throw new AppConfigException("Null realm name specified to Realm constructor");
    }
    name_ = name;
  }

  /**
   * Two Realms are equal if they have equal names.
   */
  public boolean equals(Object other) {
    // Only names are compared, so Realm.Universal equals any Realm named "*".
    return
      ( (this == other) ||
        ((other instanceof Realm) &&
         (((Realm) other).name().equals(name_))));
  }

  /**
   * hashCode depends only on the name of the Realm.
   */
  public int hashCode() {
    // This uses the same field as equals, keeping equal Realms in the same hash bucket.
    return name_.hashCode();
  }

  /**
   * The name of the Realm
   *
   * @return the name of the Realm.
   */
  public String name() {
    return name_;
  }

  /**
   * @return the name of this Realm
   */

  public String toString() {
    return this.name();
  }
}
