/*
 * Checks the asynchronous CXF server tracer across a suspended request. The first pass through the
 * tracer, before the continuation resumes, leaves one concurrent invocation open. The second pass,
 * after resuming with a Camel exchange attached, closes that invocation and records a response
 * time measured from the exchange's creation timestamp. The exchange's correlation id is expected
 * to become the current cross-process one.
 */
package com.ca.apm.agent.extension.camel.webservice;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.cxf.message.ExchangeImpl;
import org.junit.Test;

public class CxfAsyncWebserviceServerTracerTest {

	@Test
	public void countsConcurrentInvocationsUntilTheContinuationResumes() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfAsyncWebserviceServerTracer tracer = new CxfAsyncWebserviceServerTracer(agent, AgentFixture.parameters("WebServices|Server|Orders", null), null, null);
		AgentFixture.TransportContinuation continuation = new AgentFixture.TransportContinuation();
		String name = "WebServices|Server|Orders:";

		InvocationData request = new InvocationData(null, new Object(), new ExchangeImpl(), continuation);
		tracer.ITracer_startTrace(0, request);
		tracer.ITracer_finishTrace(0, request);
		// The request is still outstanding, so the counter stays at 1 after finishTrace.
		assertEquals(1, metric(agent, name + "Concurrent Invocations").getValue());

		Exchange camelExchange = new DefaultExchange(new DefaultCamelContext());
		// Backdating the creation timestamp by 80 ms gives a known lower bound for the response
		// time.
		camelExchange.setProperty(Exchange.CREATED_TIMESTAMP, new Date(System.currentTimeMillis() - 80));
		camelExchange.setProperty("CorID", "5-soap");
		// Suspend, attach the Camel exchange, then resume, so that the next pass sees a resumed
		// continuation that carries the exchange.
		continuation.suspend(0);
		continuation.setObject(camelExchange);
		continuation.resume();
		InvocationData reply = new InvocationData(null, new Object(), new ExchangeImpl(), continuation);
		tracer.ITracer_startTrace(0, reply);
		tracer.ITracer_finishTrace(0, reply);

		// The reply pass closes the invocation the request opened, bringing the counter back to 0.
		assertEquals(0, metric(agent, name + "Concurrent Invocations").getValue());
		assertTrue(metric(agent, name + "Average Response Time (ms)").getValue() >= 80);
		assertEquals(1, metric(agent, name + "Responses Per Interval").getCount());
		// The exchange's CorID property becomes the current correlation id.
		assertEquals("5-soap", SharedCrossProcessData.current().getCorrelationID());
	}
}
