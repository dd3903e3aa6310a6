/*
 * Checks that ExchangeCorrelationTracer, placed by CamelProbes.onRouteProcessor around each
 * started route's processor, gives each Camel exchange a correlation id, keeps it in the
 * exchange's CorID property and hands it to other threads. The first test sends exchanges with and
 * without a CorID property through a direct and a seda route, then reads the sending or consuming
 * thread's SharedCrossProcessData. The second test runs the tracer with DefaultChannelTracer and a
 * Recorder, then reads the trace parameters of the recorded call. Each test starts the agent and
 * the extension's service before building tracers against that agent.
 */
package com.ca.apm.agent.extension.camel.correlation;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.ca.apm.agent.extension.camel.example.CamelProbes;
import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.ca.apm.agent.extension.camel.tracer.DefaultChannelTracer;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.processor.interceptor.DefaultChannel;
import org.junit.Test;

public class ExchangeCorrelationTracerTest {

	@Test
	public void startsAdoptsAndPassesOnTheExchangeCorrelation() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		ExchangeCorrelationTracer tracer = new ExchangeCorrelationTracer(agent, AgentFixture.parameters("Camel", null),
				new ProbeIdentification(Processor.class.getName()), null);
		// Capacity 2 because each seda exchange adds exactly two values, in order: the consuming
		// thread's correlation id, then the exchange's CorID property.
		final BlockingQueue<String> onSeda = new ArrayBlockingQueue<String>(2);
		DefaultCamelContext context = AgentFixture.camelContext();
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				// direct:orders runs on the sending thread, so the correlation that the tracer
				// sets is still current on the test thread once send returns.
				from("direct:orders").routeId("orders").log("${body}");
				// seda:later is consumed on a thread of its own, so the processor records what
				// that thread sees and hands it back through the queue.
				from("seda:later").routeId("later").process(new Processor() {
					public void process(Exchange exchange) {
						onSeda.add(SharedCrossProcessData.current().getCorrelationID());
						onSeda.add(exchange.getProperty("CorID", String.class));
					}
				});
			}
		});
		context.start();
		// The probes go in after start, on the routes the started context holds; Processor.class
		// matches every route processor, so both routes are traced.
		CamelProbes.onRouteProcessor(context, Processor.class, tracer);

		// This exchange has no CorID property, so the tracer is expected to start a correlation on
		// this thread and write its id into the property.
		Exchange started = context.createProducerTemplate().send("direct:orders", context.getEndpoint("direct:orders").createExchange());
		String correlationId = SharedCrossProcessData.current().getCorrelationID();
		assertEquals(correlationId, started.getProperty("CorID"));
		final String outgoing = SharedCrossProcessData.current().getOutgoingHeader();
		// A new single-thread executor gives a thread with no correlation of its own, so whatever
		// current() returns there comes only from the outgoing header.
		SharedCrossProcessData adopted = Executors.newSingleThreadExecutor().submit(new Callable<SharedCrossProcessData>() {
			public SharedCrossProcessData call() {
				new CorrelationId(outgoing);
				return SharedCrossProcessData.current();
			}
		}).get();
		assertEquals(correlationId, adopted.getCorrelationID());
		// The header carries the id of the route that started the exchange and the application key
		// "Default", none having been set.
		assertEquals("orders", adopted.getStringParamIn("CamelParentRouteId"));
		assertEquals("Default", adopted.getStringParamIn("applicationKey"));

		// Built on another thread so it is not this thread's correlation; the id is the text
		// before the first comma, and CamelParentRouteId=upstream follows it.
		String header = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
			public String call() {
				return new CorrelationId().getOutgoingCorrelationIdStrippedForHeader() + ",CamelParentRouteId=upstream";
			}
		}).get();
		Exchange brought = context.getEndpoint("direct:orders").createExchange();
		brought.setProperty("CorID", header);
		context.createProducerTemplate().send("direct:orders", brought);
		// An exchange that arrives with a CorID property makes this thread adopt that id and the
		// parent route from the header, in place of the one started earlier.
		assertEquals(header.split(",")[0], SharedCrossProcessData.current().getCorrelationID());
		assertEquals("upstream", SharedCrossProcessData.current().getStringParamIn("CamelParentRouteId"));

		Exchange queued = context.getEndpoint("seda:later").createExchange();
		queued.setProperty("CorID", header);
		context.createProducerTemplate().send("seda:later", queued);
		// Both polls must return the header's id: the seda thread adopted it and the property
		// still holds it; the 5-second timeout makes a lost exchange fail with null instead of
		// hanging.
		assertEquals(header.split(",")[0], onSeda.poll(5, TimeUnit.SECONDS));
		assertEquals(header.split(",")[0], onSeda.poll(5, TimeUnit.SECONDS));
		context.stop();
	}

	@Test
	public void aNewExchangeKeepsTheStartRouteAndApplicationThatCameInWithTheThread() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		ExchangeCorrelationTracer tracer = new ExchangeCorrelationTracer(agent, AgentFixture.parameters("Camel", null),
				new ProbeIdentification(DefaultChannel.class.getName()), null);
		DefaultChannelTracer channelTracer = new DefaultChannelTracer(agent, AgentFixture.parameters("Camel|Context|{context}|Route|{route}",
				CamelNameFormatter.class), new ProbeIdentification(DefaultChannel.class.getName()), null);
		AgentFixture.Recorder recorder = new AgentFixture.Recorder(agent);
		final DefaultCamelContext context = AgentFixture.camelContext();
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:orders").routeId("orders").log("${body}");
			}
		});
		context.start();
		// trace() starts these in the given order and finishes them in reverse, so the Recorder
		// finishes first and keeps the call's InvocationData, from which the trace parameters are
		// read afterwards.
		CamelProbes.onRouteProcessor(context, DefaultChannel.class, tracer, channelTracer, recorder);
		// a thread that adopted an upstream tier's header, as JettyHttpInboundCorrelationTracer does, starts a new exchange
		Executors.newSingleThreadExecutor().submit(new Callable<Exchange>() {
			public Exchange call() {
				// The header gives id abc-1, parent route gatewayRoute and application key
				// Gateway, which come back as the trace parameters "ATTR_Start RouteId" and
				// "applicationKey".
				new CorrelationId("abc-1,CamelParentRouteId=gatewayRoute,applicationKey=Gateway");
				return context.createProducerTemplate().send("direct:orders", context.getEndpoint("direct:orders").createExchange());
			}
		}).get();
		context.stop();

		// The first call the Recorder finished, for the single exchange sent through the one
		// DefaultChannel route.
		InvocationData call = recorder.calls.get(0);
		Map<String, Object> traceParameters = AgentFixture.traceParameters(call);
		assertEquals("gatewayRoute", traceParameters.get("ATTR_Start RouteId"));
		assertEquals("Gateway", traceParameters.get("applicationKey"));
	}
}
