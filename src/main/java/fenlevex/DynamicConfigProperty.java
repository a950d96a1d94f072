package fenlevex;

/**
 * A configured property whose value is computed on each read: Configuration creates it, calls
 * setValue with the configured text and stores it as the attribute value; readers call toString().
 */
public interface DynamicConfigProperty {

    /**
     * Gets the configured text without ${...} replacement, once per load.
     */
    void setValue(String value);
}
