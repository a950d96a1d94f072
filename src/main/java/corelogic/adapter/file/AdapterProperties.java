package corelogic.adapter.file;

/**
 * The file adapter's defaults for its processors: the folder relative file names are read from
 * (ending in a separator, or empty for the working folder), the field and record delimiters, the
 * write and fixed-length modes, and whether numbers are written as text in fixed-length mode.
 */
public class AdapterProperties {
    private String rootDirectory = "";
    private String delimiter = ",";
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

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getLineDelimiter() {
        return lineDelimiter;
    }

    public void setLineDelimiter(String lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
    }

    public boolean isWriteMode() {
        return writeMode;
    }

    public void setWriteMode(boolean writeMode) {
        this.writeMode = writeMode;
    }

    public boolean isLengthMode() {
        return lengthMode;
    }

    public void setLengthMode(boolean lengthMode) {
        this.lengthMode = lengthMode;
    }

    public boolean isTextNumber() {
        return textNumber;
    }

    public void setTextNumber(boolean textNumber) {
        this.textNumber = textNumber;
    }
}
