/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {
	int IAgentService_getServiceVersion();

	@SuppressWarnings("rawtypes")
	void IAgentService_startService(IAgent agent, Map properties) throws Exception;
}
