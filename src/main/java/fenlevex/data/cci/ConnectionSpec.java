package fenlevex.data.cci;

/**
 * Connection settings, read by key.
 */
public interface ConnectionSpec {
    String getProperty(String key);
}
