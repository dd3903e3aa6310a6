/*
 * Checks that the client setting tracer marks an outgoing CXF message when a call starts: it
 * writes a NEW status and a start time into the RequestContext map found in the message's
 * invocation context. A message without an invocation context must be left untouched.
 */
package com.ca.apm.agent.extension.camel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.Test;

public class CxfWebServiceClientSettingTracerTest {

	@Test
	public void marksTheRequestContextOfTheOutgoingMessage() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfWebServiceClientSettingTracer tracer = new CxfWebServiceClientSettingTracer(agent, AgentFixture.parameters("WebServices|Client", null), null, null);
		Map<String, Object> requestContext = new HashMap<String, Object>();
		Map<String, Object> invocationContext = new HashMap<String, Object>();
		// The tracer finds the map to mark under the RequestContext key of the invocation context.
		invocationContext.put("RequestContext", requestContext);
		Message message = new MessageImpl();
		message.put(Message.INVOCATION_CONTEXT, invocationContext);
		// This is read before the call, so the stored start time must be at least this value.
		long before = System.currentTimeMillis();

		// The message is passed as the second invocation argument; the first argument is null.
		tracer.ITracer_startTrace(0, new InvocationData(null, new Object(), null, message));

		assertEquals("NEW", requestContext.get("com.wily.ws.status"));
		assertTrue((Long) requestContext.get("com.wily.ws.starttime") >= before);

		Message withoutContext = new MessageImpl();
		tracer.ITracer_startTrace(0, new InvocationData(null, new Object(), null, withoutContext));
		// With no invocation context there is nowhere to write, and nothing is added to the
		// message itself.
		assertTrue(withoutContext.isEmpty());
	}
}
