/*
 * Reports errors for Camel processor calls by reading the exception recorded on the first
 * invocation argument, using a reflective getException call. ITracer_finishTrace first asks
 * qualifyingExceptionWasThrown, which also stores the exception it finds in the invocation data.
 * It then builds a message, increments the error metrics and sends a snapshot. Both helpers fall
 * back to the superclass logic when there is no argument, no recorded exception, or the reflective
 * call fails.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class CamelProcessorErrorTracer extends MethodThrewErrorReportingTracer implements IInvocationDataParameterCallback{

	public CamelProcessorErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTarget )
	{
		super(agent, parameters, probeIdentification, sampleTarget);
	}
	
	@Override
	protected boolean qualifyingExceptionWasThrown(InvocationData invocationData)
	{
		// Argument 0 is treated as the exchange; a null argument goes straight to the superclass
		// check.
		Object exchangeObject = invocationData.getInvocationParameterAsObject(0);
		if (exchangeObject != null) {
			try {
				Object exceptionObject = ReflectionUtils.invokeMethodOnObject(exchangeObject, "getException",
						new Class[0], new Object[0]);
				if (exceptionObject != null) {
					// The exception is stored so that the inherited reporting sees it as if the
					// method had thrown it.
					invocationData.IParameterizedMethodTracer_setThrownException(exceptionObject);
					return true;
				}
			} catch (Exception e) {

				CamelUtils.getLogger().error(CamelUtils.getModule(),
						new StringBuilder("CamelProcessorErrorTracer:Error in getting the exception from exchange object: ").append(e.getMessage()).toString());

				CamelUtils.getLogger().debug(e);
			}
		}
		return super.qualifyingExceptionWasThrown(invocationData);
	}
	
	@Override
	protected String constructErrorMessage(InvocationData invocationData)
	{	
		Object exchangeObject = invocationData.getInvocationParameterAsObject(0);
		if (exchangeObject != null) {
			try {
				Object exceptionObject = ReflectionUtils.invokeMethodOnObject(exchangeObject, "getException",
						new Class[0], new Object[0]);
				if (exceptionObject != null) {
					// A getException result that is not an Exception makes this cast throw
					// ClassCastException, which the catch below logs before falling back to the
					// superclass message. An example result is "java.lang.IllegalStateException:
					// bad body".
					Exception exception = (Exception) exceptionObject;
					return new StringBuilder(exception.getClass().getName()).append(": ")
							.append(exception.getMessage()).toString();
				}
			} catch (Exception e) {
				CamelUtils.getLogger().error(CamelUtils.getModule(),
						new StringBuilder("CamelProcessorErrorTracer:Error analyzing Exchange for exceptions: ").append(e.getMessage()).toString());

				CamelUtils.getLogger().debug(e);
			}
		}
		return super.constructErrorMessage(invocationData);
	}

	@Override
	public void ITracer_finishTrace(int requestID, InvocationData invocationData)
	{
		// This replaces the inherited finish entirely, and nothing is reported unless an exception
		// qualifies. Each helper reads the exchange reflectively again.
		if (this.qualifyingExceptionWasThrown(invocationData))
		{
			String	exceptionMsg = this.constructErrorMessage(invocationData);
			incrementErrorMetric(invocationData);
			try {
				if (invocationData != null) {
					// A null message skips the snapshot, but the error is still counted.
					if (exceptionMsg != null) {
						constructAndSendErrorSnapshot(invocationData, exceptionMsg);
					}
					invocationData.incrementErrorMetric();
				}
			} catch (Exception e) {
				CamelUtils.getLogger().error(CamelUtils.getModule(), new StringBuilder("Failed in ITracer_finishTrace of CamelProcessorErrorTracer:")
						.append(e.getMessage()).toString());
			}
		}
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map paramMap) {
		
		try {
			Object processNameObj = CamelUtils.analyzeProcessLabel(invocationData);
			// ProcessFunction is looked up only after a process name is found. Any exception from
			// CamelUtils is logged here and does not leave this callback.
			if (processNameObj != null) {
				paramMap.put("ProcessName", processNameObj);
				Object processFunctionObj = CamelUtils.analyzeProcessFunction(invocationData);
				if (processFunctionObj != null) {
					paramMap.put("ProcessFunction", processFunctionObj);
				}
			} 
		} catch (Exception e) {

			CamelUtils.getLogger().error(CamelUtils.getModule(),
					new StringBuilder("CamelProcessorErrorTracer:Error in IInvocationDataParameterCallback_addParameters: ").append(e.getMessage()).toString());

			CamelUtils.getLogger().debug(e);
		}
	}
	
}
