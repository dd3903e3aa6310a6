/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {
	@SuppressWarnings("rawtypes")
	void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
