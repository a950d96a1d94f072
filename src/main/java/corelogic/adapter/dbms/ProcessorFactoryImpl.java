/*
 * Completes a dbms BLD's processor with the query read from the BLD's XML definition in the BLD
 * root directory.
 */
package corelogic.adapter.dbms;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.BusinessLogicContext;
import corelogic.spi.management.IOSchemaContext;

import java.io.File;

/**
 * Processor factory of the dbms adapter: gives the processor the BLD's processor-info/sql/query.
 */
public class ProcessorFactoryImpl extends AbstractProcessorFactory {

    @Override
    protected Processor getProcessor(IOSchemaContext ctx, Processor process) throws Exception {
        // A processor passed in is reused, and a DbmsProcessor is made only when none is given.
        if (process == null)
            process = new DbmsProcessor();
        String bldName = ((BusinessLogicContext) ctx).getName();
        // Root R and BLD name ORDERS give the file R/ORDERS.xml.
        File f = new File(CoreApplication.getInstance().getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY) + "/" + bldName + ".xml");
        String query = new XmlDataSet(f, false).getText("/transaction/processor-info/sql/query");
        // Without a query element the property is left unchanged.
        if (query != null)
            process.setProperty(DbmsProcessor.QUERY, query);
        return process;
    }
}
