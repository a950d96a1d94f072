package corelogic.adapter.file;

/**
 * The file adapter's defaults for its processors: the folder relative file names are read from
 * (ending in a separator, or empty for the working folder), the field and record delimiters, the
 * write and fixed-length modes, and whether numbers are written as text in fixed-length mode.
 */
public class AdapterProperties {
    /**
     * Empty means relative file names resolve against the working folder.
     */
    private String rootDirectory = "";
    private String delimiter = ",";
    /**
     * The Java literal is a backslash followed by n, two characters, not a newline character.
     */
    private String lineDelimiter = "\\n";
    private boolean writeMode = false;
    private boolean lengthMode = false;
    private boolean textNumber = true;

    public String getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getLineDelimiter() {
        return lineDelimiter;
    }

    public boolean isWriteMode() {
        return writeMode;
    }

    public boolean isLengthMode() {
        return lengthMode;
    }

    public boolean isTextNumber() {
        return textNumber;
    }
}
