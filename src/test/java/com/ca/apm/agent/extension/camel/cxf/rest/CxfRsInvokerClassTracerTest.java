/*
 * Checks CxfRsInvokerClassTracer across a CXF continuation's life. The first traced call, while
 * the continuation is new, counts one concurrent invocation and records no response. The
 * continuation is then suspended, given a Camel exchange with a CorID property and resumed, and a
 * second call on the same arguments brings concurrency back to zero, records one response and one
 * response time, and adopts the exchange's correlation id.
 */
package com.ca.apm.agent.extension.camel.cxf.rest;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.cxf.message.ExchangeImpl;
import org.junit.Test;

public class CxfRsInvokerClassTracerTest {

	@Test
	public void startsTheFrontendOnANewContinuationAndRecordsItWhenResumed() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfRsInvokerClassTracer tracer = new CxfRsInvokerClassTracer(agent, AgentFixture.parameters("Frontends|Apps|CXF REST", null),
				new ProbeIdentification("org.apache.camel.component.cxf.jaxrs.CxfRsInvoker"), null);
		AgentFixture.TransportContinuation continuation = new AgentFixture.TransportContinuation();
		// The call's arguments hold the CXF exchange first and the continuation fifth; both calls
		// share this array, so they see the same continuation.
		Object[] asyncInvoke = { new ExchangeImpl(), null, null, null, continuation };

		InvocationData first = new InvocationData(null, new Object(), asyncInvoke);
		tracer.ITracer_startTrace(0, first);
		tracer.ITracer_finishTrace(0, first);
		// getMetric is used for the absent metric, since metric() would fail the test when no
		// metric is found.
		assertEquals(1, metric(agent, "Frontends|Apps|CXF REST:Concurrent Invocations").getValue());
		assertNull(agent.IAgent_getDataAccumulatorFactory().getMetric("Frontends|Apps|CXF REST:Responses Per Interval"));

		Exchange camelExchange = new DefaultExchange(new DefaultCamelContext());
		camelExchange.setProperty("CorID", "9-rest,CamelParentRouteId=orders");
		// suspend then resume leaves isNew false and isResumed true, and the Camel exchange set as
		// the continuation's object carries the CorID.
		continuation.suspend(0);
		continuation.setObject(camelExchange);
		continuation.resume();
		InvocationData resumed = new InvocationData(null, new Object(), asyncInvoke);
		tracer.ITracer_startTrace(0, resumed);
		tracer.ITracer_finishTrace(0, resumed);

		assertEquals(0, metric(agent, "Frontends|Apps|CXF REST:Concurrent Invocations").getValue());
		assertEquals(1, metric(agent, "Frontends|Apps|CXF REST:Responses Per Interval").getCount());
		assertEquals(1, metric(agent, "Frontends|Apps|CXF REST:Average Response Time (ms)").getCount());
		// The id is the CorID text before the first comma.
		assertEquals("9-rest", SharedCrossProcessData.current().getCorrelationID());
	}
}
