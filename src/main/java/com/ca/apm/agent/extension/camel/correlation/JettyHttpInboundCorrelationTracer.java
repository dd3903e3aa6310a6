/*
 * Picks up an incoming correlation id from the CorID header of a Jetty HTTP request. Through
 * reflection it walks from the request's _connection field to the connection's _requestFields,
 * asks those fields for the CorID value, and builds a CorrelationId from any non-empty value. A
 * failure at any step is logged, and the traced call goes on; finishTrace does nothing.
 */
package com.ca.apm.agent.extension.camel.correlation;

import com.ca.apm.agent.extension.camel.constants.CamelConstants;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

public class JettyHttpInboundCorrelationTracer extends ASingleInstanceTracerFactory {

	private static final String ABSTRACT_HTTP_CONNECTION_CLASS = "org.eclipse.jetty.server.AbstractHttpConnection";
	private static final String CONNECTION_FIELD = "_connection";
	private static final String REQUEST_FIELDS = "_requestFields";

	public JettyHttpInboundCorrelationTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
		try {
			// Parameter 0 is taken as the request; the _connection field is looked up on the
			// request object's own runtime class.
			Object httpServletRequest = invocationdata.getInvocationParameterAsObject(0);
			Object connection = null;
			if (httpServletRequest != null) {
				connection = ReflectionUtils.getFieldValueOfObject(httpServletRequest.getClass(), httpServletRequest,
						CONNECTION_FIELD);
			}
			if (connection != null) {
				// Resolved through the connection's class loader without initialising it, so the
				// lookup sees the same Jetty classes as the connection, and _requestFields is read
				// as declared on that class; a missing class goes to the catch block.
				Class<?> abstractHttpConnectionClass = Class.forName(ABSTRACT_HTTP_CONNECTION_CLASS, false, 
						connection.getClass().getClassLoader());
				Object requestFields = ReflectionUtils.getFieldValueOfObject(abstractHttpConnectionClass, 
						connection, REQUEST_FIELDS);
				if (requestFields != null) {
					Object header = ReflectionUtils.invokeMethodOnObject(requestFields,
							CamelConstants.GET_STRING_FIELD,
							new Class[] { String.class }, new Object[] { CamelConstants.CORID });
					// The new CorrelationId is not kept in a variable, so its only effect comes
					// from its constructor; null and empty header values are skipped.
					if (header != null && !header.equals("")) {
						new CorrelationId(header.toString());
					}
				}
			}
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),"HTTPInboundCorrelationTracer:Error reading HTTP correlation information " + e.getMessage());
			CamelUtils.getLogger().debug(e);
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationdata) {

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
