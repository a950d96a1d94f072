package corelogic.adapter.java;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;

/** A BLD's user-defined processor class: each NAME row upper-cased, then SUFFIX. */
public class UpperProcessor extends Processor {

    @Override
    protected void executeAll(DataSet input, DataSet output) throws Exception {
        // SUFFIX is read from its first row and appended to every NAME: "kim" and "?" give "KIM?".
        for (int i = 0; i < input.getCount("NAME"); i++) {
            output.add("NAME", input.getText("NAME", i).toUpperCase() + input.getText("SUFFIX"));
        }
    }
}
