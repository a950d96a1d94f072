package fenlevex.log;

/** Times one named section of the current thread; end() writes the elapsed ms to Logger.dummy. */
public class SessionTracer {

    private final String name;

    private long startTime = -1;

    private SessionTracer(Object owner, String name) {
        this.name = owner.getClass().getSimpleName() + " " + name;
    }

    public static SessionTracer getInstance(Object owner, String name) {
        return new SessionTracer(owner, name);
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        if (startTime >= 0) {
            Logger.dummy.println("<f:SessionTracer> " + name + " " + (System.currentTimeMillis() - startTime) + "ms");
            startTime = -1;
        }
    }
}
