package corelogic.spi.admin;

import fenlevex.data.DataSet;

/**
 * Keeps an index of the BLD definitions (the bean corelogic.bldManager).
 */
public interface BldManager {

    /** Indexes the BLD again; false when its file is missing (a malformed file is skipped and still gives true). */
    boolean refresh(String bldId);

    /** Indexes every BLD of the BLD root again. */
    boolean refreshAll();

    /** The indexed BLDs matching the query. */
    DataSet search(DataSet queryDs);
}
