/*
 * Reports metrics for CXF client calls when their response arrives, using start data written by
 * CxfWebServiceClientSettingTracer. On method entry it takes the first argument as the response
 * message, reaches its exchange reflectively, and restores any CorID correlation. If the exchange
 * status is NEW, it reads the stored start time and sets the status to PROCESSED. The elapsed time
 * is cached on the InvocationData under com.wily.ws.elapsedtime, so a repeat call for the same
 * invocation reuses it without consulting the exchange. Each report decrements Concurrent
 * Invocations, records Average Response Time and counts one Responses Per Interval.
 */
package com.ca.apm.agent.extension.camel.webservice;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

public class CxfWebserviceClientResponseTracer extends ASingleInstanceTracerFactory {

	public CxfWebserviceClientResponseTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String componentName = formatParameterizedName(data);
		long elapsedTime = 0;
		// Here the message is the first argument, unlike the second argument read by the other two
		// tracers.
		Object message = data.getInvocationParameterAsObject(0);
		if (message != null) {
			// An elapsed time already stored for this invocation is reported as is.
			Object elapsedTimeObject = data.get("com.wily.ws.elapsedtime");
			if (elapsedTimeObject != null) {
				elapsedTime = ((Long)elapsedTimeObject).longValue();
				reportMetrics(componentName, elapsedTime);
			} else {
				long startTime = getRequestStartTimeFromMessageObject(message);
				// A start time of 0 means none was found, the status was not NEW, or an error
				// occurred, and then nothing is reported or cached.
				if (startTime > 0) {
					// For example, a start of 5,000 ms with the clock at 5,120 ms gives 120, which
					// is cached and reported.
					elapsedTime = System.currentTimeMillis() - startTime;
					data.put("com.wily.ws.elapsedtime", elapsedTime);
					reportMetrics(componentName, elapsedTime);
				}
			}
		} else if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
			CamelUtils.getLogger().debug(CamelUtils.getModule(),
					"CxfWebserviceClientResponseTracer:Message Object is not received from the cxf response");
		}
	}

	private long getRequestStartTimeFromMessageObject(Object message) {
		// Returns 0 unless the exchange holds status NEW together with a start time.
		long startTime = 0;
		try {
			Object exchange = ReflectionUtils.invokeMethodOnObject(message, "getExchange", new Class[0], new Object[0]);
			if (exchange != null) {
				Object correlationObject = ReflectionUtils.invokeMethodOnObject(exchange, "get", new Class[] { Object.class }, new Object[] { "CorID" });
				if (correlationObject != null) {
					// Correlation is restored before the status check, so it also happens for
					// exchanges already marked PROCESSED.
					handleInboundCorrelation(correlationObject);
				}
				Object status = ReflectionUtils.invokeMethodOnObject(exchange, "get", new Class[] { Object.class }, new Object[] { "com.wily.ws.status" });
				if ((status != null) && (((String)status).equals("NEW"))) {
					Object startTimeObject = ReflectionUtils.invokeMethodOnObject(exchange, "get", new Class[] { Object.class }, new Object[] { "com.wily.ws.starttime" });
					if (startTimeObject != null) {
						startTime = ((Long)startTimeObject).longValue();
						// Setting PROCESSED makes the start time single-use: a later response on
						// the same exchange fails the NEW test and yields 0.
						ReflectionUtils.invokeMethodOnObject(exchange, "put", new Class[] { String.class, Object.class }, new Object[] { "com.wily.ws.status", "PROCESSED" });
					} else {
						CamelUtils.getLogger().warn("No start time found for async web service call");
					}
				}
			} else {
				CamelUtils.getLogger().error("No exchange object found on WS response");
			}
		} catch (Exception ex) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					new StringBuilder("CxfWebserviceClientResponseTracer:Error producting Web Service response times: ").append(ex.getMessage()).toString());
			CamelUtils.getLogger().debug(ex);
		}

		return startTime;
	}

	private void reportMetrics(String componentName, long elapsedTime) {
		try {
			// All three metric names share the component prefix, and the elapsed time is narrowed
			// to int for the average.
			getDataAccumulatorFactory()
					.safeGetIntegerFluctuatingCounterDataAccumulator(
							new StringBuilder(String.valueOf(componentName)).append(":").append("Concurrent Invocations").toString())
					.IIntegerFluctuatingCounterDataAccumulator_decrement();
			getDataAccumulatorFactory()
					.safeGetIntegerAverageDataAccumulator(
							new StringBuilder(String.valueOf(componentName)).append(":").append("Average Response Time (ms)").toString())
					.IIntegerAggregatingDataAccumulator_recordDataPoint((int) elapsedTime);
			getDataAccumulatorFactory()
					.safeGetLongIntervalCounterDataAccumulator(
							new StringBuilder(String.valueOf(componentName)).append(":").append("Responses Per Interval").toString())
					.ILongIntervalCounterDataAccumulator_addSingleIncident();
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					new StringBuilder("CxfWebserviceClientResponseTracer:Error reporting Web Service response metrics: ").append(e.getMessage()).toString());
			CamelUtils.getLogger().debug(e);
		}
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	/**
	 * Same comparison as in the async server tracer, but failures, including a non-String value,
	 * are caught here, so the start-time lookup still continues.
	 */
	private void handleInboundCorrelation(Object result) {
		try {
			if (result != null) {
				String[] resultArray = ((String)result).split(",");
				// For "abc,def", "abc" is compared with the cached ID, and the CorrelationId is
				// built from the full "abc,def".
				String correlationId = (resultArray.length > 0) ? resultArray[0] : null;
				if (correlationId != null) {
					SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();
					if ((crossProcessData.getCorrelationID() == null) ||
					    (!crossProcessData.getCorrelationID().equals(correlationId))) {
						new CorrelationId((String)result);
					}
				}
			}
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					new StringBuilder("CxfWebserviceClientResponseTracer:Error analyzing correlationId ").append(result).append(" with error ")
							.append(e.getMessage()).toString());
			CamelUtils.getLogger().debug(e);
		}
	}
}
