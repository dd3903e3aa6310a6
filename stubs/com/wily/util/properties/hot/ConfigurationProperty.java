/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.Locale;

/** One hot agent property: its set(Object) gets the property's string value. */
public class ConfigurationProperty {
	private final String name;
	private Object value;

	public ConfigurationProperty(String name, Object defaultValue, String displayName, String description,
			boolean hot, boolean visible, IModuleFeedbackChannel feedback, Module module, Locale localizer) {
		this.name = name;
		this.value = defaultValue;
	}

	public String getName() {
		return name;
	}

	public void set(Object newValue) {
		value = newValue;
	}

	/** The value handed to set(Object) for the agent property's string value. */
	protected Object convert(String propertyValue) {
		return propertyValue;
	}
}
