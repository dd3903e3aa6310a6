package com.ca.apm.agent.extension.camel.example;

import com.ca.apm.agent.extension.camel.formatter.CamelNameFormatter;
import com.ca.apm.agent.extension.camel.process.ProcessorNetTimeTracer;
import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.ca.apm.agent.extension.camel.tracer.CamelProcessorErrorTracer;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * Plays the Introscope agent's part for a small Camel application: installs the stand-in agent, starts
 * CamelAgentService, traces each processor's call with a ProcessorNetTimeTracer and a
 * CamelProcessorErrorTracer, sends a few orders and prints what the agent recorded.
 */
public class CamelAgentExample {

	public static void main(String[] args) throws Exception {
		Properties agentProperties = new Properties();
		agentProperties.setProperty("introscope.agent.camel.processor.name.exclude.list", "LogProcessor.*");
		agentProperties.setProperty("introscope.agent.apachecamel.processlabel.clamp", "20");
		// The agent is installed first because the service and both tracers take it as an
		// argument.
		StandInAgent agent = StandInAgent.install(agentProperties);
		new CamelAgentService().IAgentService_startService(agent, new HashMap<String, String>());

		// Both tracers get these same parameters and probe, so they use one metric-name template
		// and one formatter.
		AttributeListing parameters = new AttributeListing()
				.put(ASingleInstanceTracerFactory.METRIC_NAME, "Camel|Context|{context}|Route|{route}|Processors|{processLabel}|{processFunction}")
				.put(ASingleInstanceTracerFactory.NAME_FORMATTER, CamelNameFormatter.class.getName());
		ProbeIdentification probe = new ProbeIdentification(Processor.class.getName());

		DefaultCamelContext context = new DefaultCamelContext();
		context.setName("shop");
		context.disableJMX();
		// The strategy must be registered before context.start(), since Camel wraps processors
		// while building the routes.
		context.addInterceptStrategy(CamelProbes.onProcessorProcess(new ProcessorNetTimeTracer(agent, parameters, probe, null),
				new CamelProcessorErrorTracer(agent, parameters, probe, null)));
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:orders").routeId("orders").process(new CheckOrder()).to("direct:store");
				from("direct:store").routeId("store").transform(simple("stored ${body}")).log("${body}");
			}
		});
		context.start();
		ProducerTemplate template = context.createProducerTemplate();
		// The empty third order makes CheckOrder throw, so one exchange fails while the other
		// three succeed.
		for (String order : new String[] { "apples", "pears", "", "plums" }) {
			try {
				template.sendBody("direct:orders", order);
			} catch (CamelExecutionException e) {
				// sendBody wraps the processor's failure, so getCause() yields the
				// IllegalArgumentException and prints "order '' failed: empty order".
				System.out.println("order '" + order + "' failed: " + e.getCause().getMessage());
			}
		}
		// Stopping before the readout means no exchange is still running while the metrics are
		// printed.
		context.stop();

		System.out.println("\nMetrics recorded by the agent:");
		for (Map.Entry<String, DataAccumulator> metric : agent.IAgent_getDataAccumulatorFactory().getMetrics().entrySet()) {
			System.out.println("  " + metric.getKey() + " = " + metric.getValue());
		}
		System.out.println("Error snapshots:");
		for (StandInAgent.ErrorSnapshot snapshot : agent.getErrorSnapshots()) {
			System.out.println("  " + snapshot);
		}
	}

	/** Fails on an empty order. */
	static class CheckOrder implements Processor {
		public void process(Exchange exchange) {
			if (exchange.getIn().getBody(String.class).isEmpty()) {
				throw new IllegalArgumentException("empty order");
			}
		}

		/**
		 * A fixed name replaces the default Object.toString(), which carries a changing hash code.
		 */
		public String toString() {
			return "checkOrder";
		}
	}
}
