/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.util.properties.AttributeListing;

/**
 * A tracer: one instance per directive, called around each traced call. Its parameters give its metric name
 * (METRIC_NAME) and, optionally, the class of its name formatter (NAME_FORMATTER).
 */
public abstract class ASingleInstanceTracerFactory {
	public static final String METRIC_NAME = "metricname";
	public static final String NAME_FORMATTER = "nameformatter";

	private final IAgent agent;
	private final AttributeListing parameters;
	private final INameFormatter nameFormatter;
	private final ComponentTracer componentTracer = new ComponentTracer();

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		this.agent = agent;
		this.parameters = parameters;
		String formatterClass = parameters.get(NAME_FORMATTER);
		try {
			nameFormatter = formatterClass == null ? null
					: (INameFormatter) Class.forName(formatterClass).getConstructor(IAgent.class).newInstance(agent);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create name formatter " + formatterClass, e);
		}
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	public abstract boolean ITracerFactory_isShutoff();

	protected IAgent getAgent() {
		return agent;
	}

	protected ComponentTracer getComponentTracer() {
		return componentTracer;
	}

	protected DataAccumulatorFactory getDataAccumulatorFactory() {
		return agent.IAgent_getDataAccumulatorFactory();
	}

	/** The tracer's metric name, passed through its name formatter when it has one. */
	protected String formatParameterizedName(InvocationData data) {
		String metricName = parameters.get(METRIC_NAME);
		return nameFormatter == null ? metricName : nameFormatter.INameFormatter_format(metricName, data);
	}

	public static class ComponentTracer {
		/** The current thread's cross-process data. */
		public SharedCrossProcessData getCrossProcessDataCache() {
			return SharedCrossProcessData.current();
		}
	}
}
