/*
 * Checks that the channel tracer, hooked onto DefaultChannel, reports each child route a parent
 * route calls: the invocation count, the child's processing time, and its net time as a share of
 * the parent's time. Two shapes are covered. In the direct call, the child runs inside the parent.
 * In the seda hand-off, the child runs later, so the test polls for its metric. The test also
 * checks the trace parameters set on the parent call, and that a call whose invocation object is
 * not a channel is ignored.
 */
package com.ca.apm.agent.extension.camel.tracer;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static com.ca.apm.agent.extension.camel.AgentFixture.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.ca.apm.agent.extension.camel.example.CamelProbes;
import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.interceptor.DefaultChannel;
import org.junit.Test;

public class DefaultChannelTracerTest {

	/** Child routes that take a while. */
	public static final Processor WORK = new Processor() {
		public void process(Exchange exchange) throws Exception {
			// Sleeping 30 ms gives each child a floor for its processing time, which the
			// assertions below use as their lower bound.
			Thread.sleep(30);
		}
	};

	@Test
	public void aParentRouteReportsItsChildRoutes() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		DefaultChannelTracer tracer = new DefaultChannelTracer(agent, parameters("Camel|Context|{context}|Route|{route}", CamelNameFormatter.class),
				new ProbeIdentification(DefaultChannel.class.getName()), null);
		AgentFixture.Recorder recorder = new AgentFixture.Recorder(agent);
		// The bundle name given here is what the test expects back as the applicationKey trace
		// parameter.
		CamelContext context = new AgentFixture.BundledCamelContext("Shop Bundle");
		// The explicit name makes the context appear as shop in every expected metric name.
		context.setNameStrategy(new org.apache.camel.impl.ExplicitCamelContextNameStrategy("shop"));
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:parent").routeId("parent").to("direct:child");
				from("direct:child").routeId("child").process(WORK);
				// The seda endpoint queues the exchange, so the later route runs on another thread
				// after sendBody has returned.
				from("direct:async").routeId("async").to("seda:later");
				from("seda:later").routeId("later").process(WORK);
			}
		});
		context.start();
		CamelProbes.onRouteProcessor(context, DefaultChannel.class, tracer, recorder);
		context.createProducerTemplate().sendBody("direct:parent", "apples");
		context.createProducerTemplate().sendBody("direct:async", "pears");
		String later = "Camel|Context|shop|Route|async|ChildRoutes|later:Route Processing Time (ms)";
		// Polls up to 50 times at 100 ms, about 5 seconds in all, for the asynchronous child's
		// metric, and stops the context only after the metric appears or the wait runs out.
		for (int wait = 0; wait < 50 && agent.IAgent_getDataAccumulatorFactory().getMetric(later) == null; wait++) {
			Thread.sleep(100);
		}
		context.stop();

		String child = "Camel|Context|shop|Route|parent|ChildRoutes|child";
		assertEquals(1, metric(agent, child + ":Route Invocation Count").getValue());
		// The child's processing time includes the 30 ms sleep.
		assertTrue(metric(agent, child + ":Route Processing Time (ms)").getValue() >= 30);
		// The parent does little besides calling the child, so the child's net time is more than
		// half of the parent's.
		assertTrue(metric(agent, child + ":Route Net Processing Time %").getValue() > 50);
		assertTrue(metric(agent, later).getValue() >= 30);
		assertEquals(1, metric(agent, "Camel|Context|shop|Route|parent:Responses Per Interval").getCount());

		InvocationData parent = recorder.calls.get(1);
		Map<String, Object> traceParameters = AgentFixture.traceParameters(parent);
		// The trace parameters of the recorded call name parent as the route that started it.
		assertEquals("parent", traceParameters.get("ATTR_Start RouteId"));
		assertEquals("Shop Bundle", traceParameters.get("applicationKey"));

		// This keeps the parent call's arguments but uses a plain Object as the invocation object
		// and a probe that is not DefaultChannel.
		InvocationData other = new InvocationData(new ProbeIdentification(Object.class.getName()), new Object(), parent.getInvocationParameterAsObject(0),
				parent.getInvocationParameterAsObject(1));
		tracer.ITracer_startTrace(0, other);
		tracer.ITracer_finishTrace(0, other);
		// The tracer ignores that call: it sets no parameter callback, and the parent's response
		// count stays at 1.
		assertNull(other.getParameterCallback());
		assertEquals(1, metric(agent, "Camel|Context|shop|Route|parent:Responses Per Interval").getCount());
	}
}
