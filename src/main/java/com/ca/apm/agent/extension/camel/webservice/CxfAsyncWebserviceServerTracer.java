/*
 * Measures server-side CXF calls that can be suspended and resumed, and reports per-component
 * metrics under the name from formatParameterizedName. On method entry, a continuation that
 * ExchangeHelper reports as new adds one to the Concurrent Invocations metric and to the
 * instance-wide atomicInvocations count. A resumed continuation instead restores the correlation
 * string stored on its Camel exchange. On method exit, a resumed continuation triggers the exit
 * metrics, which subtract from the same counter and record the time since the exchange was
 * created. Entry and exit share atomicInvocations, so an exit reports only when an earlier entry
 * was counted.
 */
package com.ca.apm.agent.extension.camel.webservice;

import com.ca.apm.agent.extension.camel.tracer.ExchangeHelper;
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
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class CxfAsyncWebserviceServerTracer extends ASingleInstanceTracerFactory {

	/**
	 * Number of counted entries not yet matched by a reported exit, shared by every thread passing
	 * through this one tracer instance. It tracks the Concurrent Invocations metric and stops
	 * exits from taking that count below zero.
	 */
	private AtomicInteger atomicInvocations = new AtomicInteger(0);

	protected static final Module kModule = CamelUtils.getModule();
	private static IModuleFeedbackChannel logger = CamelUtils.getLogger();

	public CxfAsyncWebserviceServerTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The second invocation argument is read as the continuation; exceptions raised while
		// inspecting it are logged below rather than thrown into the traced call.
		Object continuation = data.getInvocationParameterAsObject(1);
		try {
			// Exit metrics are reported only for a resumed continuation, so a call that merely
			// suspends leaves the count untouched at this point.
			if (ExchangeHelper.isResumed(continuation)) {
				if (logger.isDebugEnabled(kModule)) {
					logger.debug(kModule,
							new StringBuilder("invoking CI decrement : ").append(atomicInvocations.get()).toString());
				}
				reportExitMetrics(data);
				if (logger.isDebugEnabled(kModule)) {
					logger.debug(kModule, new StringBuilder("returned from CI decrement : ")
							.append(atomicInvocations.get()).toString());
				}
			}
		} catch (Exception e) {
			logger.error(kModule, new StringBuilder(
					"ASyncCXFServerTracer:Error reporting Web Service metrics: ").append(e.getMessage()).toString());
			logger.debug(e);
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		Object continuation = data.getInvocationParameterAsObject(1);
		// The wall-clock start time is stored for every call, before and whatever the continuation
		// state.
		data.storeWallClockStartTime();
		try {
			// A new continuation is counted as a fresh request; a resumed one is not counted
			// again, and only its correlation is restored.
			if (continuation != null && ExchangeHelper.isNew(continuation)) {
				if (logger.isDebugEnabled(kModule)) {
					logger.debug(kModule,
							new StringBuilder("invoking CI increment : ").append(atomicInvocations.get()).toString());
				}
				reportEntryMetrics(data);
				if (logger.isDebugEnabled(kModule)) {
					logger.debug(kModule, new StringBuilder("returned from CI increment : ")
							.append(atomicInvocations.get()).toString());
				}

			}else if(continuation != null && ExchangeHelper.isResumed(continuation)) {
				// The continuation's getObject result is treated as the Camel exchange and is
				// reached only through reflection.
				Object camelExchange = ReflectionUtils.invokeMethodOnObject(continuation, "getObject", new Class[0], new Object[0]); 	
				doCorrelation(camelExchange);
			}

		} catch (Exception e) {
			logger.error(kModule, new StringBuilder(
					"ASyncCXFServerTracer:Error reporting Web Service metrics: ").append(e.getMessage()).toString());
			logger.debug(e);
		}
	}
	
	/**
	 * Reads the exchange property CorID reflectively; if reflection or the later String cast
	 * throws, the error is logged and correlation is skipped.
	 */
	private void doCorrelation(Object exchange) {
		try {
			Object result = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty",
				    new Class[] { String.class},
				    new Object[] {"CorID"});
			handleInboundCorrelation(result);
		}catch (Exception e) {
			logger.error(kModule, new StringBuilder(
					"ASyncCXFServerTracer:Error reading correlation information from exchange: ").append(e.getMessage()).toString());
			logger.debug(e);		}
	}
	
	
	private void handleInboundCorrelation(Object result) {
		if (result != null) {
			// Only the text before the first comma is compared with the cached correlation ID, but
			// the CorrelationId is built from the whole string: for "abc,def" the comparison uses
			// "abc" and the construction uses "abc,def". A cached ID equal to that first part
			// means nothing is created.
			String[] resultArray = ((String)result).split(",");
			String correlationId = (resultArray.length > 0) ? resultArray[0] : null;
			if (correlationId != null) {
				SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();
				if ((crossProcessData.getCorrelationID() == null) ||
				    (!crossProcessData.getCorrelationID().equals(correlationId))) {
					new CorrelationId((String)result);
				}
			}
		}
	}

	private void reportExitMetrics(InvocationData data)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String componentName = formatParameterizedName(data);
		Object continuation = data.getInvocationParameterAsObject(1);
		if (continuation != null) {
			Object camelExchange = ReflectionUtils.invokeMethodOnObject(continuation, "getObject", new Class[0], new Object[0]);
			if (camelExchange != null) {
				// The CamelCreatedTimestamp property is cast to Date. If it is absent, the next
				// line throws, and ITracer_finishTrace logs that exception.
				Date creationDate = (Date) ReflectionUtils.invokeMethodOnObject(camelExchange, "getProperty",
						new Class[] { String.class }, new Object[] { "CamelCreatedTimestamp" });
				// Response time runs from the exchange's creation to now. For example, created at
				// 10,000 ms and finished at 10,250 ms gives 250, which is cast to int when
				// recorded.
				long timeSpent = System.currentTimeMillis() - creationDate.getTime();

				// getAndUpdate returns the value before the change and never takes the count below
				// zero. With 2 outstanding it becomes 1 and the three metrics are reported; with 0
				// it stays 0 and nothing is reported.
				if (atomicInvocations.getAndUpdate(invocations -> invocations > 0 ? invocations - 1 : invocations) > 0) {
					getDataAccumulatorFactory()
							.safeGetIntegerFluctuatingCounterDataAccumulator(
									new StringBuilder(String.valueOf(componentName)).append(":")
											.append("Concurrent Invocations").toString())
							.IIntegerFluctuatingCounterDataAccumulator_decrement();
					getDataAccumulatorFactory()
							.safeGetIntegerAverageDataAccumulator(
									new StringBuilder(String.valueOf(componentName)).append(":")
											.append("Average Response Time (ms)").toString())
							.IIntegerAggregatingDataAccumulator_recordDataPoint((int) timeSpent);
					getDataAccumulatorFactory()
							.safeGetLongIntervalCounterDataAccumulator(
									new StringBuilder(String.valueOf(componentName)).append(":")
											.append("Responses Per Interval").toString())
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
			}
		}
	}

	private void reportEntryMetrics(InvocationData data) {
		String componentName = formatParameterizedName(data);

		if (logger.isDebugEnabled(kModule)) {
			logger.debug(kModule,
					new StringBuilder("concurrent invocations of ").append(componentName)
							.append("  incrementing from : ").append(atomicInvocations.get()).toString());

		}
		// The agent metric and the local count are both raised for each new continuation, which
		// lets the guarded decrement in reportExitMetrics pair with them.
		getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(
				new StringBuilder(String.valueOf(componentName)).append(":").append("Concurrent Invocations").toString())
				.IIntegerFluctuatingCounterDataAccumulator_increment();
		atomicInvocations.getAndIncrement();

		if (logger.isDebugEnabled(kModule)) {
			logger.debug(kModule,
					new StringBuilder("concurrent invocations of ").append(componentName).append("  incremented to : ")
							.append(atomicInvocations.get()).toString());

		}
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
