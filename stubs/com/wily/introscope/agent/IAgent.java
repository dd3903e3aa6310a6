/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.Locale;

public interface IAgent {
	IModuleFeedbackChannel IAgent_getModuleFeedback();

	ConfigurationManager IAgent_getConfigurationManager();

	Locale IAgent_getStringLocalizer();

	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();
}
