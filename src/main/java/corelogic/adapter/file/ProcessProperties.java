package corelogic.adapter.file;

/**
 * A processor whose BLD properties are set by key.
 */
public interface ProcessProperties {

    /**
     * Called with a BLD property key and its value as text.
     */
    void setProperty(String key, String value);
}
