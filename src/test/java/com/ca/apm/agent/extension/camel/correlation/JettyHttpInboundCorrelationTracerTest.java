/*
 * Checks that JettyHttpInboundCorrelationTracer makes the request thread adopt the correlation id
 * from an incoming CorID HTTP header. A Jetty handler records the thread's correlation id, calls
 * the tracer's start and finish by hand with the request and response as arguments, then records
 * the id again. Two requests go in, one with the header and one without.
 */
package com.ca.apm.agent.extension.camel.correlation;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

public class JettyHttpInboundCorrelationTracerTest {

	@Test
	public void aRequestWithACorIDHeaderIsAdoptedByItsThread() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		final JettyHttpInboundCorrelationTracer tracer = new JettyHttpInboundCorrelationTracer(agent, AgentFixture.parameters("Jetty", null),
				new ProbeIdentification("javax.servlet.http.HttpServlet"), null);
		final List<String> correlations = new CopyOnWriteArrayList<String>();
		Server server = new Server();
		// LocalConnector hands raw request text straight to the server in the same process, with
		// no socket.
		LocalConnector connector = new LocalConnector();
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
				// String.valueOf turns a missing id into the text "null", so the list always gets
				// a value to compare.
				correlations.add(String.valueOf(SharedCrossProcessData.current().getCorrelationID()));
				InvocationData data = new InvocationData(new ProbeIdentification("javax.servlet.http.HttpServlet"), this, request, response);
				tracer.ITracer_startTrace(0, data);
				tracer.ITracer_finishTrace(0, data);
				correlations.add(String.valueOf(SharedCrossProcessData.current().getCorrelationID()));
				baseRequest.setHandled(true);
			}
		});
		server.start();
		// The header value holds id 42-abc before the first comma and a CamelParentRouteId after
		// it.
		connector.getResponses("GET /orders HTTP/1.1\r\nHost: localhost\r\nCorID: 42-abc,CamelParentRouteId=orders\r\n\r\n");
		connector.getResponses("GET /orders HTTP/1.1\r\nHost: localhost\r\n\r\n");
		server.stop();

		// Two entries per request, before and after tracing: entry 1 holds the adopted id, and
		// entries 2 and 3 must match because a request without the header leaves the thread's
		// correlation as it was.
		assertEquals(4, correlations.size());
		assertEquals("42-abc", correlations.get(1));
		assertEquals(correlations.get(2), correlations.get(3));
	}
}
