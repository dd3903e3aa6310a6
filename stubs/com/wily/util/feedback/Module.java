/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.util.feedback;

public class Module {
	private final String name;

	public Module(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
