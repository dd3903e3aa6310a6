/*
 * Checks the same parent and child route reporting as the channel tracer test, this time through a
 * tracer hooked onto Pipeline processing. Each route has two steps, and the parent sends to the
 * child over direct, so the child runs within the parent's call.
 */
package com.ca.apm.agent.extension.camel.tracer;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static com.ca.apm.agent.extension.camel.AgentFixture.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.ca.apm.agent.extension.camel.example.CamelProbes;
import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.processor.Pipeline;
import org.junit.Test;

public class PipelineTracerTest {

	@Test
	public void aParentPipelineReportsItsChildRoutes() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		PipelineTracer tracer = new PipelineTracer(agent, parameters("Camel|Context|{context}|Route|{route}", CamelNameFormatter.class),
				new ProbeIdentification(Pipeline.class.getName()), null);
		AgentFixture.Recorder recorder = new AgentFixture.Recorder(agent);
		DefaultCamelContext context = AgentFixture.camelContext();
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:parent").routeId("parent").log("${body}").to("direct:child");
				// The child reuses the 30 ms WORK processor, which gives its processing time a
				// lower bound of 30.
				from("direct:child").routeId("child").process(DefaultChannelTracerTest.WORK).log("${body}");
			}
		});
		context.start();
		CamelProbes.onRouteProcessor(context, Pipeline.class, tracer, recorder);
		context.createProducerTemplate().sendBody("direct:parent", "apples");
		context.stop();

		String child = "Camel|Context|shop|Route|parent|ChildRoutes|child";
		assertEquals(1, metric(agent, child + ":Route Invocation Count").getValue());
		assertTrue(metric(agent, child + ":Route Processing Time (ms)").getValue() >= 30);
		// The child's net time is more than half of the parent's, since the parent's own steps are
		// only a log and the send.
		assertTrue(metric(agent, child + ":Route Net Processing Time %").getValue() > 50);
		// Under this tracer the child route is also counted as a route in its own right, with one
		// response.
		assertEquals(1, metric(agent, "Camel|Context|shop|Route|child:Responses Per Interval").getCount());

		InvocationData parent = recorder.calls.get(1);
		Map<String, Object> traceParameters = AgentFixture.traceParameters(parent);
		// The recorded call's trace parameters name parent as the route that started it.
		assertEquals("parent", traceParameters.get("ATTR_Start RouteId"));
	}
}
