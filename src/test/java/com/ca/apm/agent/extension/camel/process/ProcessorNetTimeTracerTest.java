/*
 * Checks that the processor tracer, added to a Camel context as an intercept strategy, records
 * each processor call under a name built from the context, route and processor label, and leaves
 * out processors on the name exclude list. Two messages go through one route that has a transform
 * step and a log step. The transform's metrics should therefore count two calls, and the log step
 * should leave no metric at all.
 */
package com.ca.apm.agent.extension.camel.process;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static com.ca.apm.agent.extension.camel.AgentFixture.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.ca.apm.agent.extension.camel.example.CamelProbes;
import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.Test;

public class ProcessorNetTimeTracerTest {

	@Test
	public void recordsEachProcessorCallUnderItsNameButNotExcludedOnes() throws Exception {
		// The agent starts with LogProcessor on the processor name exclude list, which is why the
		// log step below must not produce any metric.
		StandInAgent agent = AgentFixture.startAgent("introscope.agent.camel.processor.name.exclude.list", "LogProcessor");
		ProcessorNetTimeTracer tracer = new ProcessorNetTimeTracer(agent,
				parameters("Camel|Context|{context}|Route|{route}|Processors|{processLabel}", CamelNameFormatter.class),
				new ProbeIdentification("org.apache.camel.Processor"), null);
		DefaultCamelContext context = AgentFixture.camelContext();
		context.addInterceptStrategy(CamelProbes.onProcessorProcess(tracer));
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:orders").routeId("orders").transform(constant("done")).log("${body}");
			}
		});
		context.start();
		context.createProducerTemplate().sendBody("direct:orders", "apples");
		context.createProducerTemplate().sendBody("direct:orders", "pears");
		context.stop();

		// The expected name puts shop in the context slot, so the fixture's context carries that
		// name.
		String name = "Camel|Context|shop|Route|orders|Processors|TransformProcessor";
		// Each of the two sends runs the transform once, so the response count and the number of
		// data points behind the average are both 2.
		assertEquals(2, metric(agent, name + ":Responses Per Interval").getCount());
		assertEquals(2, metric(agent, name + ":Average Response Time (ms)").getCount());
		// The fluctuating counter must be back at 0 once both calls have returned, so every
		// increment on entry was matched by a decrement on exit.
		assertEquals(0, metric(agent, name + ":Concurrent Invocations").getValue());
		// Checks every metric name at once: none may contain the excluded processor's name.
		assertFalse(agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet().toString().contains("LogProcessor"));
	}
}
