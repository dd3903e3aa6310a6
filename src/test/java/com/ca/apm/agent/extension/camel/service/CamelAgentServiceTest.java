/*
 * Starts the Camel agent service against an agent whose properties set both exclude lists and the
 * three name clamps, then reads the results back through the service's static getters. The
 * expected sets show that configured entries are added to built-in entries rather than replacing
 * them.
 */
package com.ca.apm.agent.extension.camel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wily.introscope.agent.StandInAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

public class CamelAgentServiceTest {

	@Test
	public void startedByTheAgentTakesTheExcludeListsAndClamps() throws Exception {
		Properties properties = new Properties();
		// The space after the comma is expected to be trimmed, since the expected set holds
		// SendProcessor without it.
		properties.setProperty("introscope.agent.camel.processor.name.exclude.list", "LogProcessor.*, SendProcessor");
		properties.setProperty("introscope.agent.camel.processor.function.exclude.list", "ChoiceProcessor.*");
		properties.setProperty("introscope.agent.apachecamel.processlabel.clamp", "7");
		properties.setProperty("introscope.agent.apachecamel.route.clamp", "5");
		properties.setProperty("introscope.agent.apachecamel.context.clamp", "3");
		StandInAgent agent = StandInAgent.install(properties);

		// The map passed here is empty, so every value checked below comes from the agent's
		// properties.
		new CamelAgentService().IAgentService_startService(agent, new HashMap<String, String>());

		assertTrue(CamelAgentService.isCamelAgentInitialized());
		// DelegateSyncProcessor.* and DelegateAsyncProcessor.* are present although only
		// LogProcessor.* and SendProcessor were configured.
		assertEquals(new HashSet<String>(Arrays.asList("DelegateSyncProcessor.*", "DelegateAsyncProcessor.*",
				"LogProcessor.*", "SendProcessor")), CamelAgentService.getExcludedProcessorList());
		assertEquals(new HashSet<String>(Arrays.asList("EvaluateExpressionProcessor.*", "RecipientList.*",
				"TransformProcessor.*", "ChoiceProcessor.*")), CamelAgentService.getExcludedProcessorFunctionList());
		// Each clamp is read from its own property as an integer.
		assertEquals(7, CamelAgentService.getCamelProcessNamesClamp());
		assertEquals(5, CamelAgentService.getCamelRouteNamesClamp());
		assertEquals(3, CamelAgentService.getCamelContextNamesClamp());
	}
}
