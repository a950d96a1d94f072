package coreview.menu.entity;

import java.util.Map;

/**
 * A menu entry with its parameters; a parameter it does not set is inherited from its parent.
 */
public class MenuItem {

    private MenuItem parent;

    private Map<String, String> params;

    public MenuItem(MenuItem parent, Map<String, String> params) {
        this.parent = parent;
        this.params = params;
    }

    /** The named parameter of this menu, else of the nearest parent setting it; null if none does. */
    public String getParentParam(String name) {
        // A null map counts as setting nothing, and a null value the same as a missing one.
        String val = params == null ? null : params.get(name);
        if (val == null && parent != null) {
            // Walks up parent by parent until one sets the value or the top is reached.
            return parent.getParentParam(name);
        }
        return val;
    }
}
