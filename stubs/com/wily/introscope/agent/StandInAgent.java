/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in agent: agent properties, a console feedback channel, a configuration manager fed from the
 * properties, the metrics kept by name and the error snapshots sent. Debug output is on when the property
 * log4j.logger.IntroscopeAgent starts with DEBUG.
 */
public class StandInAgent implements IAgent {
	private final IModuleFeedbackChannel feedback;
	private final ConfigurationManager configurationManager;
	private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();
	private final List<ErrorSnapshot> errorSnapshots = new CopyOnWriteArrayList<ErrorSnapshot>();

	public StandInAgent(Properties properties) {
		this.feedback = new ConsoleFeedback(properties.getProperty("log4j.logger.IntroscopeAgent", "INFO").startsWith("DEBUG"));
		this.configurationManager = new ConfigurationManager(properties);
	}

	/** Creates the agent and installs it for AgentShim. */
	public static StandInAgent install(Properties properties) {
		StandInAgent agent = new StandInAgent(properties);
		AgentShim.install(agent);
		return agent;
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	public Locale IAgent_getStringLocalizer() {
		return Locale.getDefault();
	}

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return dataAccumulatorFactory;
	}

	public void sendErrorSnapshot(ErrorSnapshot snapshot) {
		errorSnapshots.add(snapshot);
		feedback.info("Error snapshot: " + snapshot);
	}

	public List<ErrorSnapshot> getErrorSnapshots() {
		return errorSnapshots;
	}

	/** One error snapshot: the component's name, the error message and the parameters added to it. */
	public static class ErrorSnapshot {
		private final String componentName;
		private final String message;
		private final Map<String, Object> parameters;

		public ErrorSnapshot(String componentName, String message, Map<String, Object> parameters) {
			this.componentName = componentName;
			this.message = message;
			this.parameters = parameters;
		}

		public String getMessage() {
			return message;
		}

		public Map<String, Object> getParameters() {
			return parameters;
		}

		public String toString() {
			return componentName + " " + message + " " + parameters;
		}
	}

	/** Writes the extension's feedback to the console. */
	private static class ConsoleFeedback implements IModuleFeedbackChannel {
		private final boolean debug;

		ConsoleFeedback(boolean debug) {
			this.debug = debug;
		}

		private void print(String level, Module module, Object message) {
			(level.equals("ERROR") ? System.err : System.out)
					.println("[" + level + "] [IntroscopeAgent" + (module != null ? "." + module.getName() : "") + "] " + message);
		}

		public void error(Module module, String message) {
			print("ERROR", module, message);
		}

		public void error(String message) {
			print("ERROR", null, message);
		}

		public void error(Throwable throwable) {
			print("ERROR", null, throwable);
		}

		public void warn(Module module, String message) {
			print("WARN", module, message);
		}

		public void warn(String message) {
			print("WARN", null, message);
		}

		public void info(Module module, String message) {
			print("INFO", module, message);
		}

		public void info(String message) {
			print("INFO", null, message);
		}

		public void debug(Module module, String message) {
			if (debug) {
				print("DEBUG", module, message);
			}
		}

		public void debug(String message) {
			debug(null, message);
		}

		public void debug(Throwable throwable) {
			if (debug) {
				print("DEBUG", null, throwable);
			}
		}

		public boolean isDebugEnabled(Module module) {
			return debug;
		}
	}
}
