/*
 * Reports errors for Camel route processing in the same way as the processor error tracer: it
 * reads the exception from the exchange in argument 0 through a reflective getException call. It
 * counts the error and sends a snapshot only when the second argument is a callback whose class
 * simple name is in an allowed set. That set is copied from CamelUtils once per tracer instance,
 * at construction. The parameter callback adds the route taken from the unit of work.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CamelRouteErrorTracer extends MethodThrewErrorReportingTracer implements IInvocationDataParameterCallback {

	/**
	 * Holds simple class names, not fully qualified ones, because ITracer_finishTrace compares
	 * them with callback.getClass().getSimpleName().
	 */
	private Set<String> allowedCallBack = new HashSet<String>();

	public CamelRouteErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object sampleTarget) {
		super(agent, parameters, probeIdentification, sampleTarget);
		allowedCallBack.addAll(CamelUtils.getAllowedCallBackClasses());
	}

	@Override
	protected boolean qualifyingExceptionWasThrown(InvocationData invocationData) {
		Object exchangeObject = invocationData.getInvocationParameterAsObject(0);
		if (exchangeObject != null) {
			try {
				Object exceptionObject = ReflectionUtils.invokeMethodOnObject(exchangeObject, "getException",
						new Class[0], new Object[0]);
				if (exceptionObject != null) {
					invocationData.IParameterizedMethodTracer_setThrownException(exceptionObject);
					return true;
				}
			} catch (Exception e) {
				CamelUtils.getLogger().error(CamelUtils.getModule(),
						new StringBuilder("CamelRouteErrorTracer:Error in getting the exception from exchange object: ").append(e.getMessage()).toString());
						
				CamelUtils.getLogger().debug(e);
			}
		}
		return super.qualifyingExceptionWasThrown(invocationData);
	}

	@Override
	protected String constructErrorMessage(InvocationData invocationData) {
		Object exchangeObject = invocationData.getInvocationParameterAsObject(0);
		if (exchangeObject != null) {
			try {
				Object exceptionObject = ReflectionUtils.invokeMethodOnObject(exchangeObject, "getException",
						new Class[0], new Object[0]);
				if (exceptionObject != null) {
					Exception exception = (Exception) exceptionObject;
					return new StringBuilder(exception.getClass().getName()).append(": ")
							.append(exception.getMessage()).toString();
				}
			} catch (Exception e) {
				CamelUtils.getLogger().error(CamelUtils.getModule(),
						new StringBuilder("CamelExchangeException:Error analyzing Exchange for exceptions: ").append(e.getMessage()).toString());

				CamelUtils.getLogger().debug(e);
			}
		}
		return super.constructErrorMessage(invocationData);
	}

	@Override
	public void ITracer_finishTrace(int requestID, InvocationData invocationData) {
		if (this.qualifyingExceptionWasThrown(invocationData)) {
			Object invocationObject = invocationData.getInvocationObject();
			Object callback = null;
			// The guard avoids reading a missing second argument. With a single argument, callback
			// stays null and nothing is reported even when an exception qualifies.
			if (invocationData.getInvocationParameterCount() > 1)
				callback = invocationData.getInvocationParameterAsObject(1);
			// Matching is on the simple name only, so a class with that simple name in any package
			// also qualifies.
			if (callback != null && allowedCallBack.contains(callback.getClass().getSimpleName())) {
				if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
					CamelUtils.getLogger().debug(CamelUtils.getModule(),
							new StringBuilder("CamelRouteErrorTracer:Invocation object in ITracer_finishTrace:")
									.append(invocationObject.getClass().getName()).toString());
				}
				if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
					CamelUtils.getLogger().debug(CamelUtils.getModule(),
							new StringBuilder("CamelRouteErrorTracer:Callback in ITracer_finishTrace:").append(callback.getClass().getName())
									.toString());
				}
				// The message, metric and snapshot steps run together here, and the snapshot
				// receives whatever constructErrorMessage returns.
				String exceptionMsg = constructErrorMessage(invocationData);
				incrementErrorMetric(invocationData);
				constructAndSendErrorSnapshot(invocationData, exceptionMsg);
				// Both the tracer's incrementErrorMetric and the invocation data's own error
				// counter are bumped, as in CamelProcessorErrorTracer.
				invocationData.incrementErrorMetric();
			}
		}
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map paramMap) {

		try {
			
			// A route object is added under RouteId only when it is non-null. Failures are logged
			// and swallowed, so the parameter map keeps whatever entries it already had.
			Object routeObject = CamelUtils.getRouteFromUnitOfWork(invocationData);
			if(routeObject != null)
			paramMap.put("RouteId", routeObject);

		} catch (Exception e) {

			CamelUtils.getLogger().error(CamelUtils.getModule(),
					new StringBuilder("CamelRouteErrorTracer:Error analyzing Exchange for exceptions: ").append(e.getMessage()).toString());

			CamelUtils.getLogger().debug(e);
		}

	}
}
