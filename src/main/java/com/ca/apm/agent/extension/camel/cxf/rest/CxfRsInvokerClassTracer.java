/*
 * Reports frontend metrics for CXF REST invocations whose fifth argument is a continuation, so
 * that one request can be traced across a suspend and a later resume. On start it always records
 * the wall-clock start time. It then opens the frontend trace when the continuation is new, or,
 * when the continuation is resumed, reads the "CorID" property from the Camel exchange and applies
 * it to the current trace. On finish, the frontend metric is reported only for a resumed
 * continuation. Exceptions are logged and not allowed to propagate out of the tracer.
 */
package com.ca.apm.agent.extension.camel.cxf.rest;

import com.ca.apm.agent.extension.camel.tracer.ExchangeHelper;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

/**
 * Extension to generate frontend metrics for CXF REST requests received.
 *
 */
public class CxfRsInvokerClassTracer extends FrontendTracer {

	protected static final Module kModule = CamelUtils.getModule();
	private static IModuleFeedbackChannel logger = CamelUtils.getLogger();

	public CxfRsInvokerClassTracer(IAgent theAgent, AttributeListing theParameters, ProbeIdentification theProbeIdentification, Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int theTracerStateObject, InvocationData theInvocationData) {
		// Argument index 4 is the continuation, and ExchangeHelper decides from it whether the
		// exchange has resumed.
		Object continuation = theInvocationData.getInvocationParameterAsObject(4);
		try {
			// Create metric only if the transaction is complete.
			if (ExchangeHelper.isResumed(continuation)) {
				// A continuation that has not resumed reports nothing here, so the frontend metric
				// comes only from the resumed pass.
				super.ITracer_finishTrace(theTracerStateObject, theInvocationData);
			}
		} catch (Exception e) {
			// The message goes to the error level and the full stack trace only to the debug
			// level.
			logger.error(kModule, "CxfRsInvokerClassTracer:Error reporting rest frontend metrics: " + e.getMessage());
			logger.debug(e);
		}
	}

	@Override
	public void ITracer_startTrace(int theTracerStateObject, InvocationData theInvocationData) {
		Object continuation = theInvocationData.getInvocationParameterAsObject(4);
		// This is recorded before the branch, so the start time is stored even when the
		// continuation is null, matches neither case, or a branch throws.
		theInvocationData.storeWallClockStartTime();

		try {
			// A null continuation skips both branches. A new continuation starts the frontend
			// trace the normal way.
			if (continuation != null && ExchangeHelper.isNew(continuation)) {
				// Scenario: Consumer
				// Invoked when the transaction is new
				super.ITracer_startTrace(theTracerStateObject, theInvocationData);

			} else if (continuation != null && ExchangeHelper.isResumed(continuation)) {
				// Scenario: Consumer 
				// Invoked when the transaction has already been started previously.
				Object camelExchange = ReflectionUtils.invokeMethodOnObject(continuation, "getObject", new Class[0], new Object[0]);
				// Calling getObject on the continuation yields the Camel exchange, whose stored
				// correlation value is then applied on the current thread.
				doCorrelation(camelExchange);
			}
		} catch (Exception e) {
			logger.error(kModule, "CxfRsInvokerClassTracer:Error reporting in ITracer_startTrace: " + e.getMessage());
			logger.debug(e);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return (ReentrancyLevel.kNone);		
	}

	/**
	 * Return false to stop tracer from shuting off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * performs correlation the current thread
	 * @param exchange current Exchange object
	 */
	private void doCorrelation(Object exchange) {
		try {
			//Obtain property stored in the exchange
			Object result = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty", new Class[] {String.class}, new Object[] {"CorID"});
			// A null property value is ignored by handleInboundCorrelation. A non-String value
			// fails the cast there and is caught below.
			handleInboundCorrelation(result);

		} catch (Exception e) {
			logger.error(kModule, "CxfRsInvokerClassTracer:Error reading correlation information: " + e.getMessage());
			logger.debug(e);
		}
	}

	private void handleInboundCorrelation(Object result) {

		// Get correlation information and use it to set this transaction trace's correlation data.
		if(result!=null){
			// Only the first comma-separated token is compared: "abc,def" gives "abc". A value
			// made only of commas, such as ",,", splits to an empty array and is ignored.
			String resultArray[]= ((String) result).split(",");
			String correlationId = resultArray.length > 0 ?  resultArray[0] : null;
			
			if (correlationId != null) { 
				SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache(); 
				// A CorrelationId is created only when the cached cross-process data has no ID or
				// a different first token. It is built from the whole unsplit value, not just that
				// token.
				if (crossProcessData.getCorrelationID() == null || !crossProcessData.getCorrelationID().equals(correlationId)) {
					new CorrelationId((String) result);
				}
			}
		}
	}
}
