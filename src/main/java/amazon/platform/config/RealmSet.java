package amazon.platform.config;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A read-only set of <code>Realm</code> objects.
 */
public class RealmSet {

  private static final Logger logger = Logger.getLogger(RealmSet.class);

  /**
   * Internal representation of the Realm set.
   */
  private final Realm[] realms_;

  private static final String KEY_PREFIX = "FLRealmSet.";

  /**
   * Creates a new <code>RealmSet</code> for the passed in realm group,
   * read from the AppConfig entry "FLRealmSet." + key. The key "Universal"
   * always yields a set containing only <code>Realm.Universal</code>.
   *
   * @param key the name of the realm set
   *
   * @throws AppConfigException if the realm set isn't found.
   */
  public RealmSet(String key) {
    // The lookup runs before the Universal check so that a configured Universal entry can be
    // reported. A null key fails at key.equals.
    Vector realms = (Vector) AppConfig.findObject(KEY_PREFIX + key);
    if (key.equals("Universal")) {
      if (realms != null) {
        logger.warn("FLRealmSet.Universal present in configuration, but is special cased in "+
                    "the code to contain \""+Realm.Universal.name()+"\"");
      }

      realms_ = new Realm[1];
      realms_[0] = Realm.Universal;
      return;
    }

    if (realms == null) {
      throw new AppConfigException("Requested realm set for key " + key + " not found");
    }

    realms_ = new Realm[realms.size()];

    for (int i = 0; i < realms_.length; i++) {
      // Every element must be a String, or the cast throws ClassCastException.
      realms_[i] = AppConfig.createRealm((String) realms.elementAt(i));
    }
  }

  /**
   * @return an array containing all the <code>Realm</code> objects in
   * this set, in the order in which they appear in the configuration.
   */
  public Realm[] realms() {
    // The array is cloned so callers cannot change this set's contents. The Realm objects
    // themselves are shared.
    return realms_.clone();
  }

}
