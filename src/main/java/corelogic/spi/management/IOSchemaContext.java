package corelogic.spi.management;

import fenlevex.data.schema.ScriptContext;

/**
 * What a ProcessorFactory needs of a BLD to build its processor.
 */
public interface IOSchemaContext {

    /** The BLD's modification time, the stamp of its compiled script. */
    long getModifyTime();

    /** The BLD's script, or null. */
    ScriptContext getScriptContext();

    /** The BLD's own processor class, or null. */
    String getUserDefinedProcessClassName();
}
