package com.ca.apm.agent.extension.camel;

import static org.junit.Assert.assertNotNull;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Properties;

/** The agent's part in the tests: the stand-in agent, the extension's service and tracer parameters. */
public final class AgentFixture {

	private AgentFixture() {
	}

	/** Installs a stand-in agent with these properties (key, value, ...) and starts CamelAgentService. */
	public static StandInAgent startAgent(String... properties) throws Exception {
		Properties agentProperties = new Properties();
		for (int i = 0; i < properties.length; i += 2) {
			agentProperties.setProperty(properties[i], properties[i + 1]);
		}
		StandInAgent agent = StandInAgent.install(agentProperties);
		new CamelAgentService().IAgentService_startService(agent, new HashMap<String, String>());
		return agent;
	}

	public static AttributeListing parameters(String metricName, Class<?> nameFormatter) {
		AttributeListing parameters = new AttributeListing().put(ASingleInstanceTracerFactory.METRIC_NAME, metricName);
		return nameFormatter == null ? parameters : parameters.put(ASingleInstanceTracerFactory.NAME_FORMATTER, nameFormatter.getName());
	}

	/** The metric of that name; fails when none was recorded. */
	public static DataAccumulator metric(StandInAgent agent, String name) {
		DataAccumulator metric = agent.IAgent_getDataAccumulatorFactory().getMetric(name);
		assertNotNull("no metric " + name + " in " + agent.IAgent_getDataAccumulatorFactory().getMetrics().keySet(), metric);
		return metric;
	}
}
