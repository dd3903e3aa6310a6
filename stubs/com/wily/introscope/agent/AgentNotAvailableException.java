/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {
	public AgentNotAvailableException(String message) {
		super(message);
	}
}
