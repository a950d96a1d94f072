package corelogic.adapter.file;

import fenlevex.data.schema.Processor;

import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * 컴포넌트에 매핑된 Process(Processor)팩토리 구현체.<br/>
 * 지정된 Processor가 없으면 {@link SmartFileProcessor}를 생성한다.
 */
public class ProcessorFactoryImpl extends AbstractProcessorFactory {

	@Override
	protected Processor getProcessor(IOSchemaContext ctx,
			Processor process) throws Exception {
		// Only a null mapping falls back to a new SmartFileProcessor; any configured processor is
		// returned unchanged.
		if (process == null)
			return new SmartFileProcessor();
		else
			return process;
	}

}
