/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
	void error(Module module, String message);

	void error(String message);

	void error(Throwable throwable);

	void warn(Module module, String message);

	void warn(String message);

	void info(Module module, String message);

	void info(String message);

	void debug(Module module, String message);

	void debug(String message);

	void debug(Throwable throwable);

	boolean isDebugEnabled(Module module);
}
