/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.transactiontrace;

import java.util.UUID;

/** Starts or adopts the current thread's correlation. */
public class CorrelationId {

	/** A new correlation for the current thread. */
	public CorrelationId() {
		SharedCrossProcessData.current().start(UUID.randomUUID().toString(), null);
	}

	/** The current thread adopts an incoming header: its id is the part before the first comma. */
	public CorrelationId(String header) {
		SharedCrossProcessData.current().start(header.split(",")[0], header);
	}

	/** The header to pass on, with the current thread's params out. */
	public String getOutgoingCorrelationIdStrippedForHeader() {
		return SharedCrossProcessData.current().getOutgoingHeader();
	}
}
