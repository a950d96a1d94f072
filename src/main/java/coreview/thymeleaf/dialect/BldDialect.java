/*
 * Registers the "bld" prefix with Thymeleaf and supplies the one element processor that runs a
 * data call while a template renders.
 */
package coreview.thymeleaf.dialect;

import com.google.common.collect.Sets;

import coreview.thymeleaf.dialect.processor.BldExecuteProcessor;

import java.util.Set;

import org.thymeleaf.dialect.AbstractDialect;
import org.thymeleaf.processor.IProcessor;

/**
 * bld Dialect
 */
public class BldDialect extends AbstractDialect {

	public static final String PREFIX = "bld";

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public Set<IProcessor> getProcessors() {
		// Built afresh on each call.
		final Set<IProcessor> iProcessors = Sets.newHashSet();
		iProcessors.add(new BldExecuteProcessor());
		return iProcessors;
	}

}
