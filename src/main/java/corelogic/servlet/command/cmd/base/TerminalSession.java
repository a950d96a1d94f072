package corelogic.servlet.command.cmd.base;

/**
 * Session of the admin terminal: attributes kept between the command lines of one client.
 */
public interface TerminalSession {

    /**
     * null when no command line has set the key.
     */
    Object getAttribute(String key);

    /**
     * TerminalCommand sets clientIp before each run.
     */
    void setAttribute(String key, Object value);
}
