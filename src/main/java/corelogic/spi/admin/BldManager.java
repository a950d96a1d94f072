package corelogic.spi.admin;

import fenlevex.data.DataSet;

/**
 * Keeps an index of the BLD definitions: refreshed one by one or all at once, and searched.
 */
public interface BldManager {

    boolean refresh(String bldId);

    boolean refreshAll();

    DataSet search(DataSet queryDs);
}
