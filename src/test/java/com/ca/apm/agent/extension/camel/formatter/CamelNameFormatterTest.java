/*
 * Checks CamelNameFormatter in two ways. A live file route, traced by ProcessorNetTimeTracer
 * through CamelProbes.onProcessorProcess, must produce metric names with every placeholder filled
 * from the call. Hand-built invocation data then shows the clamps set at agent start: past a
 * clamp's count of distinct names, each new name falls back to its default.
 */
package com.ca.apm.agent.extension.camel.formatter;

import static com.ca.apm.agent.extension.camel.AgentFixture.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.ca.apm.agent.extension.camel.example.CamelProbes;
import com.ca.apm.agent.extension.camel.process.ProcessorNetTimeTracer;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CamelNameFormatterTest {
	/**
	 * Shared by both tests and started once, so the clamps count names across them; both use the
	 * same context, route and labels, so whichever runs first fills the clamps with the same
	 * values.
	 */
	private static StandInAgent agent;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startAgent() throws Exception {
		// Properties go as key, value pairs: at most 2 process labels, 1 route and 1 context.
		agent = AgentFixture.startAgent("introscope.agent.apachecamel.processlabel.clamp", "2",
				"introscope.agent.apachecamel.route.clamp", "1", "introscope.agent.apachecamel.context.clamp", "1");
	}

	@Test
	public void fillsEachPlaceholderFromTheCallAndRemovesExcludedFunctions() throws Exception {
		final File inbox = folder.newFolder("inbox");
		ProcessorNetTimeTracer tracer = new ProcessorNetTimeTracer(agent,
				parameters("{context}|{route}|{processLabel}|{processFunction}|{endpoint}|{filepath}|{fileconsumerapp}", CamelNameFormatter.class),
				new ProbeIdentification("org.apache.camel.Processor"), null);
		DefaultCamelContext context = AgentFixture.camelContext();
		// Added before the routes, so each processor is wrapped as the route is built.
		context.addInterceptStrategy(CamelProbes.onProcessorProcess(tracer));
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				// noop=true leaves the file in place once read; the route sets the body to "read"
				// and then sends it to mock:out.
				from("file:" + inbox.getPath() + "?noop=true").routeId("files").transform(constant("read")).to("mock:out");
			}
		});
		context.start();
		Files.write(new File(inbox, "order.txt").toPath(), "apples".getBytes("UTF-8"));
		Set<String> names = agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet();
		// The file is consumed on a Camel thread, so this polls every 100 ms, for about ten
		// seconds at most, until six or more metric names exist.
		for (int wait = 0; wait < 100 && names.size() < 6; wait++) {
			Thread.sleep(100);
			names = agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet();
		}
		context.stop();

		// The expected {filepath} is the inbox path with each ':' turned into '/'.
		String path = inbox.getPath().replace(':', '/');
		assertTrue(names.toString(), names.contains("shop|files|SendProcessor|mock_//out|mock_//out|" + path + "|FileCosnumer:Responses Per Interval"));
		// This name has one segment fewer than the seven-part format, so one placeholder of the
		// transform call is dropped and another reads undefined.
		assertTrue(names.toString(), names.contains("shop|files|TransformProcessor|undefined|" + path + "|FileCosnumer:Responses Per Interval"));
	}

	@Test
	public void namesPastTheClampsGoUnderTheDefaults() {
		CamelNameFormatter formatter = new CamelNameFormatter(agent);
		String format = "{context}|{route}|{processLabel}";

		assertEquals("shop|files|TransformProcessor", formatter.INameFormatter_format(format, call("shop", "files", "TransformProcessor")));
		assertEquals("shop|files|SendProcessor", formatter.INameFormatter_format(format, call("shop", "files", "SendProcessor")));
		// Each part is new and past its clamp: shop, files, and the two labels already fill the
		// counts 1, 1 and 2, so all three parts become defaults.
		assertEquals("DefaultContext|DefaultRoute|DefaultProcess", formatter.INameFormatter_format(format, call("other", "second", "LogProcessor")));
		// A name seen before the clamp filled keeps being used.
		assertEquals("shop|files|SendProcessor", formatter.INameFormatter_format(format, call("shop", "files", "SendProcessor")));
	}

	/**
	 * The context goes under the key CamelContext, while route and label go under their
	 * placeholder keys.
	 */
	private static InvocationData call(String context, String route, String processLabel) {
		InvocationData data = new InvocationData(new ProbeIdentification("org.apache.camel.Processor"), new Object());
		data.put("CamelContext", context);
		data.put("{route}", route);
		data.put("{processLabel}", processLabel);
		return data;
	}
}
