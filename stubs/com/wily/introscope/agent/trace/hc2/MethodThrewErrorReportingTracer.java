/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reports a call that threw: Errors Per Interval under the formatted name, and an error snapshot. */
public class MethodThrewErrorReportingTracer extends ASingleInstanceTracerFactory {

	public MethodThrewErrorReportingTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (qualifyingExceptionWasThrown(data)) {
			incrementErrorMetric(data);
			constructAndSendErrorSnapshot(data, constructErrorMessage(data));
		}
	}

	/** Whether the call threw. */
	protected boolean qualifyingExceptionWasThrown(InvocationData data) {
		return data.getThrownException() != null;
	}

	/** ExceptionClass: message of the thrown exception. */
	protected String constructErrorMessage(InvocationData data) {
		Object thrown = data.getThrownException();
		if (!(thrown instanceof Throwable)) {
			return null;
		}
		return thrown.getClass().getName() + ": " + ((Throwable) thrown).getMessage();
	}

	protected void incrementErrorMetric(InvocationData data) {
		getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formatParameterizedName(data) + ":Errors Per Interval")
				.ILongIntervalCounterDataAccumulator_addSingleIncident();
	}

	/** Sends a snapshot with the message and the parameters that the tracer adds, when it adds any. */
	@SuppressWarnings("unchecked")
	protected void constructAndSendErrorSnapshot(InvocationData data, String message) {
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		if (this instanceof IInvocationDataParameterCallback) {
			((IInvocationDataParameterCallback) this).IInvocationDataParameterCallback_addParameters(data, parameters);
		}
		((StandInAgent) getAgent()).sendErrorSnapshot(new StandInAgent.ErrorSnapshot(formatParameterizedName(data), message, parameters));
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
