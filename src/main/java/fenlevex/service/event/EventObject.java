package fenlevex.service.event;

import java.util.HashMap;

/**
 * The contents of a framework event, by key (e.g. "cf.df" for the main payload).
 */
public class EventObject extends HashMap<String, Object> {

    /**
     * Being a HashMap, keys and values may be null and access is not synchronized.
     */
    private static final long serialVersionUID = 1L;
}
