package com.ca.apm.agent.extension.camel;

import static org.junit.Assert.assertNotNull;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.util.properties.AttributeListing;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ReentrancyLevel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.continuations.Continuation;

/** The agent's part in the tests: the stand-in agent, the extension's service and tracer parameters. */
public final class AgentFixture {

	/**
	 * Only static helpers; never instantiated.
	 */
	private AgentFixture() {
	}

	/** Installs a stand-in agent with these properties (key, value, ...) and starts CamelAgentService. */
	public static StandInAgent startAgent(String... properties) throws Exception {
		Properties agentProperties = new Properties();
		// Arguments come as key, value pairs; an odd count fails on the last key with
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2) {
			agentProperties.setProperty(properties[i], properties[i + 1]);
		}
		// The agent has to exist before the service starts, since the service takes its exclude
		// lists and clamps from these properties.
		StandInAgent agent = StandInAgent.install(agentProperties);
		new CamelAgentService().IAgentService_startService(agent, new HashMap<String, String>());
		return agent;
	}

	public static AttributeListing parameters(String metricName, Class<?> nameFormatter) {
		AttributeListing parameters = new AttributeListing().put(ASingleInstanceTracerFactory.METRIC_NAME, metricName);
		// Without a formatter the parameters hold just the metric name; a formatter is given by
		// class name, not as a class.
		return nameFormatter == null ? parameters : parameters.put(ASingleInstanceTracerFactory.NAME_FORMATTER, nameFormatter.getName());
	}

	/** A Camel context named shop, without JMX, whose routes the probes see as they are built. */
	public static DefaultCamelContext camelContext() {
		DefaultCamelContext context = new DefaultCamelContext();
		// Expected metric names such as Camel|Context|shop|Route|orders depend on this name.
		context.setName("shop");
		context.disableJMX();
		return context;
	}

	/** The metric of that name; fails when none was recorded. */
	public static DataAccumulator metric(StandInAgent agent, String name) {
		DataAccumulator metric = agent.IAgent_getDataAccumulatorFactory().getMetric(name);
		// The message lists every recorded metric name, so a misspelt expected name shows what was
		// there instead.
		assertNotNull("no metric " + name + " in " + agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet(), metric);
		return metric;
	}

	/** The parameters that the call's tracer adds to the agent's transaction trace. */
	public static Map<String, Object> traceParameters(InvocationData call) {
		Map<String, Object> traceParameters = new HashMap<String, Object>();
		// The callback fills the given map in place; the map starts empty, so it holds only what
		// this call's tracer adds.
		call.getParameterCallback().IInvocationDataParameterCallback_addParameters(call, traceParameters);
		return traceParameters;
	}

	/** Keeps each traced call that it finishes, as the agent keeps them for its transaction traces. */
	public static class Recorder extends ASingleInstanceTracerFactory {
		/**
		 * Copy-on-write because calls may finish on Camel or executor threads while the test
		 * thread reads the list.
		 */
		public final List<InvocationData> calls = new CopyOnWriteArrayList<InvocationData>();

		public Recorder(StandInAgent agent) {
			super(agent, new AttributeListing(), null, null);
		}

		/**
		 * Nothing on start: a call still running never shows up in calls.
		 */
		public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		}

		public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
			calls.add(data);
		}

		public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
			return ReentrancyLevel.kNone;
		}

		public boolean ITracerFactory_isShutoff() {
			return false;
		}
	}

	/** A Camel context deployed in an OSGi bundle: its bundleContext's bundle has a Bundle-Name header. */
	public static class BundledCamelContext extends DefaultCamelContext {
		private final BundleContext bundleContext;

		public BundledCamelContext(String bundleName) {
			bundleContext = new BundleContext(bundleName);
			disableJMX();
		}
	}

	public static class BundleContext {
		private final Bundle bundle;

		BundleContext(String bundleName) {
			bundle = new Bundle(bundleName);
		}

		public Bundle getBundle() {
			return bundle;
		}
	}

	public static class Bundle {
		private final Hashtable<String, String> headers = new Hashtable<String, String>();

		Bundle(String bundleName) {
			// The only header set; a context without a bundle is named Default by the formatter,
			// as CXFRestServerNameFormatterTest expects.
			headers.put("Bundle-Name", bundleName);
		}

		public Hashtable<String, String> getHeaders() {
			return headers;
		}
	}

	/** A CXF continuation as a transport keeps it: new until suspended, then pending until resumed. */
	public static class TransportContinuation implements Continuation {
		private boolean isNew = true;
		private boolean pending;
		private boolean resumed;
		private Object object;

		/**
		 * The timeout is ignored and suspending always succeeds.
		 */
		public boolean suspend(long timeout) {
			isNew = false;
			pending = true;
			return true;
		}

		public void resume() {
			pending = false;
			resumed = true;
		}

		/**
		 * Back to the state of a fresh continuation.
		 */
		public void reset() {
			isNew = true;
			pending = false;
			resumed = false;
		}

		public boolean isNew() {
			return isNew;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isResumed() {
			return resumed;
		}

		public boolean isTimeout() {
			// Never times out, so only resume changes what the probes see.
			return false;
		}

		public Object getObject() {
			return object;
		}

		public void setObject(Object object) {
			this.object = object;
		}
	}
}
