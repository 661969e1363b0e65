/*
 * An immutable holder that PropertyListParser emits, one per entry, keeping the file's order.
 */
package amazon.platform.config;

/**
 * One entry of a config file: its full key ("domain.realm.key") and its value, a String, a Map
 * or a Vector.
 */
class Pair {
    final String key;
    final Object value;

    Pair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
