/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.util.properties.AttributeListing;

/** A tracer of one metric; subclasses say what to do at its start and end. */
public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactory {

	/** The holder of a tracer's single metric. */
	public interface ISingleMetricHolder {
	}

	public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	protected abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder metricHolder);

	protected abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ISingleMetricHolder metricHolder);

	protected abstract IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder);

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
