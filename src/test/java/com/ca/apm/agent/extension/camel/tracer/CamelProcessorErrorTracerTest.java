/*
 * Checks that the processor error tracer, added as an intercept strategy, turns an exception
 * carried by an exchange into one error metric and one error snapshot, and reports nothing for an
 * exchange that succeeds. One route transforms normally and the other throws, so only the throwing
 * route's processor should show errors.
 */
package com.ca.apm.agent.extension.camel.tracer;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static com.ca.apm.agent.extension.camel.AgentFixture.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.ca.apm.agent.extension.camel.example.CamelProbes;
import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

public class CamelProcessorErrorTracerTest {

	@Test
	public void anExchangeCarryingAnExceptionGivesOneErrorAndOneSnapshot() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CamelProcessorErrorTracer tracer = new CamelProcessorErrorTracer(agent,
				parameters("Camel|Route|{route}|Processors|{processLabel}", CamelNameFormatter.class),
				new ProbeIdentification("org.apache.camel.Processor"), null);
		DefaultCamelContext context = AgentFixture.camelContext();
		context.addInterceptStrategy(CamelProbes.onProcessorProcess(tracer));
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:ok").routeId("ok").transform(constant("done"));
				from("direct:fail").routeId("fail").throwException(new IllegalStateException("out of stock"));
			}
		});
		context.start();
		context.createProducerTemplate().sendBody("direct:ok", "apples");
		// Sending a whole exchange returns it with the exception set on it instead of throwing, so
		// the test carries on to its assertions.
		context.createProducerTemplate().send("direct:fail", new DefaultExchange(context));
		context.stop();

		// A successful processor must not even create the error metric, which is why this is
		// assertNull rather than a count of zero.
		assertNull(agent.IAgent_getDataAccumulatorFactory().getMetric("Camel|Route|ok|Processors|TransformProcessor:Errors Per Interval"));
		assertEquals(1, metric(agent, "Camel|Route|fail|Processors|ThrowExceptionProcessor:Errors Per Interval").getCount());
		// Only the failing exchange produced a snapshot.
		assertEquals(1, agent.getErrorSnapshots().size());
		StandInAgent.ErrorSnapshot snapshot = agent.getErrorSnapshots().get(0);
		// The snapshot message is the exception's toString form: class name, a colon, then the
		// message.
		assertEquals("java.lang.IllegalStateException: out of stock", snapshot.getMessage());
		assertEquals("ThrowExceptionProcessor", snapshot.getParameters().get("ProcessName"));
		// A throw-exception processor has no bracketed layer to name its function, so the function
		// falls back to Default.
		assertEquals("Default", snapshot.getParameters().get("ProcessFunction"));
	}
}
