/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent;

public class AgentShim {
	private static volatile IAgent agent;

	private AgentShim() {
	}

	/** Host side: installs the agent that getAgent() returns. */
	public static void install(IAgent theAgent) {
		agent = theAgent;
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		IAgent current = agent;
		if (current == null) {
			throw new AgentNotAvailableException("No Introscope agent is installed");
		}
		return current;
	}
}
