/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace;

public final class ReentrancyLevel {
	public static final ReentrancyLevel kNone = new ReentrancyLevel("none");

	private final String name;

	private ReentrancyLevel(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
