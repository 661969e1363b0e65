/*
 * An unchecked exception for every config failure, so callers of the look-up methods need no
 * throws clause; the two-argument form keeps the parse or conversion error as its cause.
 */
package amazon.platform.config;

/**
 * Thrown for configuration errors: missing or malformed config files, keys and values, and
 * specifications that cannot be turned into objects.
 */
public class AppConfigException extends RuntimeException {
    /**
     * @param message what went wrong
     */
    public AppConfigException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the exception that caused it
     */
    public AppConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
