/*
 * Checks that CxfRsServerCorrelationTracer adopts the CorID field of a Jetty 9 Request found among
 * a call's arguments. A plain string in the same argument position must leave the thread without a
 * correlation. The Request is built and filled by reflection, and the adopted id and application
 * key are read from the thread's SharedCrossProcessData.
 */
package com.ca.apm.agent.extension.camel.cxf.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import org.junit.Test;

/** Runs in a surefire execution of its own, with Jetty 9 in place of Jetty 8: its classes are reached by name. */
public class CxfRsServerCorrelationTracerTest {

	@Test
	public void aJetty9RequestWithACorIDFieldIsAdopted() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfRsServerCorrelationTracer tracer = new CxfRsServerCorrelationTracer(agent, AgentFixture.parameters("CXF", null),
				new ProbeIdentification("org.apache.cxf.transport.http.AbstractHTTPDestination"), null);
		Class<?> requestClass = Class.forName("org.eclipse.jetty.server.Request");
		// Both constructor arguments are null, which is enough for a request that only holds
		// header fields.
		Object request = requestClass.getConstructors()[0].newInstance(null, null);
		Object fields = requestClass.getMethod("getHttpFields").invoke(request);
		// The field value holds id 7-rest before the comma and applicationKey=JettyServer after
		// it.
		fields.getClass().getMethod("add", String.class, String.class).invoke(fields, "CorID", "7-rest,applicationKey=JettyServer");

		// Text that looks like a header is not a Request, so no correlation is taken from it.
		InvocationData other = new InvocationData(null, new Object(), null, null, null, "CorID: 7-rest");
		tracer.ITracer_startTrace(0, other);
		tracer.ITracer_finishTrace(0, other);
		assertNull(SharedCrossProcessData.current().getCorrelationID());

		InvocationData data = new InvocationData(null, new Object(), null, null, null, request);
		tracer.ITracer_startTrace(0, data);
		tracer.ITracer_finishTrace(0, data);
		assertEquals("7-rest", SharedCrossProcessData.current().getCorrelationID());
		assertEquals("JettyServer", SharedCrossProcessData.current().getStringParamIn("applicationKey"));
	}
}
