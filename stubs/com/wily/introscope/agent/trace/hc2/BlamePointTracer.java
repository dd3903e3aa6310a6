/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.properties.AttributeListing;

/**
 * Reports a call under its formatted name: Concurrent Invocations up at its start; at its end down, and its
 * Average Response Time (ms), from the call's stored wall clock start time, and Responses Per Interval.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactory {

	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
				formatParameterizedName(data) + ":Concurrent Invocations").IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String name = formatParameterizedName(data);
		getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name + ":Concurrent Invocations")
				.IIntegerFluctuatingCounterDataAccumulator_decrement();
		getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(name + ":Average Response Time (ms)")
				.ILongAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTime());
		getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name + ":Responses Per Interval")
				.ILongIntervalCounterDataAccumulator_addSingleIncident();
	}

	protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
		return level;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
