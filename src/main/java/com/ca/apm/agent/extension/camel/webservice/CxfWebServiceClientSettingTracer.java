/*
 * Tags outgoing CXF client calls so that their response time can be measured later. On method
 * entry it reflectively calls get on the second argument for the org.apache.cxf.invocation.context
 * map, then takes its RequestContext map. Into that map it writes a status of NEW and the current
 * time in milliseconds, under the com.wily.ws keys that CxfWebserviceClientResponseTracer reads
 * back.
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
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class CxfWebServiceClientSettingTracer extends ASingleInstanceTracerFactory {

	public CxfWebServiceClientSettingTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Nothing is done on exit, because the tagging must already be in place before the traced call
	 * runs.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		Object message = data.getInvocationParameterAsObject(1);
		try {
			// The message is reached only through get(Object) by reflection; if either context map
			// is missing, a warning is logged and the call goes on untagged.
			Object mapObject = ReflectionUtils.invokeMethodOnObject(message, "get", new Class[] { Object.class },
					new Object[] { "org.apache.cxf.invocation.context" });
			if (mapObject != null) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> invocationContextMap = (Map<Object, Object>) mapObject;
				@SuppressWarnings("unchecked")
				Map<Object, Object> requestContextMap = (Map<Object, Object>) invocationContextMap.get("RequestContext");
				if (requestContextMap != null) {
					// NEW marks the start time as not yet consumed. The time is stored as a boxed
					// Long, the type the response tracer casts it back to.
					requestContextMap.put("com.wily.ws.status", "NEW");
					requestContextMap.put("com.wily.ws.starttime", System.currentTimeMillis());
				} else {
					CamelUtils.getLogger().warn(CamelUtils.getModule(),
							"CXFSettingTracer:No request context found for web service information");
				}
			} else {
				CamelUtils.getLogger().warn(CamelUtils.getModule(),
						"CXFSettingTracer:No invocation context found for web service information");
			}
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),
					new StringBuilder("CXFSettingTracer:Error setting Web Service Client information ")
							.append(e.getMessage()).toString());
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
}
