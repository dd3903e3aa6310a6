/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.util.properties.hot;

import java.util.Properties;

/** Hands the agent properties to the hot configuration properties registered with it. */
public class ConfigurationManager {
	private final Properties properties;

	public ConfigurationManager(Properties properties) {
		this.properties = properties;
	}

	public void add(ConfigurationProperty property) {
		add(property, true);
	}

	/** Registers the property; when the agent property of its name is set, hands its value to set(Object). */
	public void add(ConfigurationProperty property, boolean applyNow) {
		String value = properties.getProperty(property.getName());
		if (applyNow && value != null) {
			property.set(property.convert(value));
		}
	}
}
