/*
 * Checks the client response tracer, which reads the status and start time left on a CXF exchange
 * and records the elapsed time when the response message arrives. A second tracer on the same
 * response, run after the first, must report the same elapsed time. A response whose exchange has
 * no start time must record nothing.
 */
package com.ca.apm.agent.extension.camel.webservice;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.Test;

public class CxfWebserviceClientResponseTracerTest {

	@Test
	public void recordsTheResponseTimeFromTheRequestStart() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfWebserviceClientResponseTracer tracer = new CxfWebserviceClientResponseTracer(agent, AgentFixture.parameters("WebServices|Client|Orders", null), null, null);
		// A second tracer with a different metric path, used to see what a later tracer on the
		// same response records.
		CxfWebserviceClientResponseTracer second = new CxfWebserviceClientResponseTracer(agent, AgentFixture.parameters("Backends|Orders", null), null, null);
		Exchange exchange = new ExchangeImpl();
		exchange.put("com.wily.ws.status", "NEW");
		// Backdating the start by 60 ms gives a lower bound for the recorded time.
		exchange.put("com.wily.ws.starttime", System.currentTimeMillis() - 60);
		// The trailing ,applicationKey=Default part is expected to be cut off the correlation id.
		exchange.put("CorID", "3-client,applicationKey=Default");
		Message response = new MessageImpl();
		response.setExchange(exchange);
		InvocationData data = new InvocationData(null, new Object(), response);

		tracer.ITracer_startTrace(0, data);
		// The start time is zeroed after the first tracer runs. A time recomputed from it would
		// span the whole epoch, so an equal value below shows the second tracer reuses the first
		// result.
		exchange.put("com.wily.ws.starttime", 0L);
		second.ITracer_startTrace(1, data);

		long elapsed = metric(agent, "WebServices|Client|Orders:Average Response Time (ms)").getValue();
		// The upper bound of 10 seconds rules out a time measured from a zero start.
		assertTrue(elapsed >= 60 && elapsed < 10000);
		assertEquals(1, metric(agent, "WebServices|Client|Orders:Responses Per Interval").getCount());
		assertEquals(elapsed, metric(agent, "Backends|Orders:Average Response Time (ms)").getValue());
		// After recording, the status on the exchange changes from NEW to PROCESSED.
		assertEquals("PROCESSED", exchange.get("com.wily.ws.status"));
		// Only the part before the comma becomes the current correlation id.
		assertEquals("3-client", SharedCrossProcessData.current().getCorrelationID());
	}

	@Test
	public void recordsNoResponseTimeWithoutTheRequestStart() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfWebserviceClientResponseTracer tracer = new CxfWebserviceClientResponseTracer(agent, AgentFixture.parameters("WebServices|Client|Orders", null), null, null);
		Message response = new MessageImpl();
		// The exchange has no status or start time on it.
		response.setExchange(new ExchangeImpl());

		tracer.ITracer_startTrace(0, new InvocationData(null, new Object(), response));

		// Without a start time the response time metric is never created.
		assertNull(agent.IAgent_getDataAccumulatorFactory().getMetric("WebServices|Client|Orders:Average Response Time (ms)"));
	}
}
