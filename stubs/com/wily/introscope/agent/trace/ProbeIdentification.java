/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace;

/** Names the traced class. */
public class ProbeIdentification {
	private final String probeClassName;

	public ProbeIdentification(String probeClassName) {
		this.probeClassName = probeClassName;
	}

	public String getProbeClassName() {
		return probeClassName;
	}
}
