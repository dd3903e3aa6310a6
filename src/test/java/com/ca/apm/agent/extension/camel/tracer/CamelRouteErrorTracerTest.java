/*
 * Checks the route error tracer on Pipeline processing: a route that throws gives one error metric
 * and one snapshot tagged with its route id, and a route that succeeds gives neither. It then
 * replays the finish call of the failed route with a different async callback and expects nothing
 * more to be reported, so an error counts only for a call whose callback the tracer accepts.
 */
package com.ca.apm.agent.extension.camel.tracer;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static com.ca.apm.agent.extension.camel.AgentFixture.parameters;
import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.ca.apm.agent.extension.camel.example.CamelProbes;
import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

import org.apache.camel.AsyncCallback;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.processor.Pipeline;
import org.junit.Test;

public class CamelRouteErrorTracerTest {

	@Test
	public void aFailedRouteCallWithAnAllowedCallbackGivesOneErrorAndOneSnapshot() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CamelRouteErrorTracer tracer = new CamelRouteErrorTracer(agent, parameters("Camel|Context|{context}|Route|{route}", CamelNameFormatter.class),
				new ProbeIdentification(Pipeline.class.getName()), null);
		// The recorder collects the invocation data of traced calls, which the test later takes
		// from recorder.calls to replay one of them.
		AgentFixture.Recorder recorder = new AgentFixture.Recorder(agent);
		DefaultCamelContext context = AgentFixture.camelContext();
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:ok").routeId("ok").log("${body}").transform(constant("done"));
				from("direct:fail").routeId("fail").log("${body}").throwException(new IllegalStateException("no stock"));
			}
		});
		context.start();
		// The probe is attached after the context has started. From then on each Pipeline call
		// goes through both the tracer and the recorder.
		CamelProbes.onRouteProcessor(context, Pipeline.class, tracer, recorder);
		// Exchanges are created from each endpoint and sent whole, so the failure stays on the
		// returned exchange instead of being thrown here.
		context.createProducerTemplate().send("direct:ok", context.getEndpoint("direct:ok").createExchange());
		context.createProducerTemplate().send("direct:fail", context.getEndpoint("direct:fail").createExchange());
		context.stop();

		// Only the fail route gets an error; the ok route adds none.
		assertEquals(1, metric(agent, "Camel|Context|shop|Route|fail:Errors Per Interval").getCount());
		assertEquals(1, agent.getErrorSnapshots().size());
		assertEquals("java.lang.IllegalStateException: no stock", agent.getErrorSnapshots().get(0).getMessage());
		// The snapshot carries the failing route's id under the RouteId key.
		assertEquals("fail", agent.getErrorSnapshots().get(0).getParameters().get("RouteId"));

		// Each route has one Pipeline and ok is sent first, so the second recorded call belongs to
		// the fail route.
		InvocationData failed = recorder.calls.get(1);
		// This uses the same probe, invocation object and exchange as the failed call, but a new
		// AsyncCallback in place of the original one.
		InvocationData otherCallback = new InvocationData(new ProbeIdentification(Pipeline.class.getName()), failed.getInvocationObject(),
				failed.getInvocationParameterAsObject(0), new AsyncCallback() {
					public void done(boolean doneSync) {
					}
				});
		// With only the callback changed, the finish call must report nothing: the snapshot count
		// and the error count both stay at 1.
		tracer.ITracer_finishTrace(0, otherCallback);
		assertEquals(1, agent.getErrorSnapshots().size());
		assertEquals(1, metric(agent, "Camel|Context|shop|Route|fail:Errors Per Interval").getCount());
	}
}
