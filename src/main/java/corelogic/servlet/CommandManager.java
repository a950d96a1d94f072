package corelogic.servlet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The commands of GateControlServlet by name (bean corelogic.httpCommandManager).
 */
public class CommandManager {

    /**
     * Insertion order, kept by LinkedHashMap, is the order getAllCommand returns.
     */
    private Map<String, HttpServletCommand> commandMap = new LinkedHashMap<String, HttpServletCommand>();

    public void setCommandMap(Map<String, HttpServletCommand> commandMap) {
        // Replaces the whole map, so the given map's iteration order becomes the order of
        // getAllCommand.
        this.commandMap = commandMap;
    }

    /** null for an unknown name. */
    public HttpServletCommand getCommand(String name) {
        return commandMap.get(name);
    }

    public HttpServletCommand[] getAllCommand() {
        // The array is a copy; changing it leaves the map unchanged.
        return commandMap.values().toArray(new HttpServletCommand[commandMap.size()]);
    }
}
