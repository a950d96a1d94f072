package fenlevex.data.schema;

/**
 * The script of a BLD: JavaScript, run by the default processor, or Java, compiled into a subclass
 * of the class set with setExtendClass.
 */
public class ScriptContext {
    private final String className;
    private final String language;
    private final String script;
    /**
     * -1 until set, the same value Processor.getCheckTime gives for processors that are not
     * compiled.
     */
    private long checkTime = -1;
    private String extendClass;

    public ScriptContext(String className, String language, String script) {
        this.className = className;
        this.language = language;
        this.script = script;
    }

    public boolean isJavaScriptCode() {
        // Any other language, null included, is taken as Java.
        return "javascript".equalsIgnoreCase(language);
    }

    public String getClassName() {
        return className;
    }

    public String getScript() {
        return script;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public String getExtendClass() {
        return extendClass;
    }

    public void setExtendClass(String className) {
        this.extendClass = className;
    }
}
