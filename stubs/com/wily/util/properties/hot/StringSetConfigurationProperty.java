/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** A hot property whose comma-separated value reaches set(Object) as a Set of String. */
public class StringSetConfigurationProperty extends ConfigurationProperty {

	@SuppressWarnings("rawtypes")
	public StringSetConfigurationProperty(String name, Set defaultValue, String displayName, String description,
			boolean hot, boolean visible, IModuleFeedbackChannel feedback, Module module, Locale localizer) {
		super(name, defaultValue, displayName, description, hot, visible, feedback, module, localizer);
	}

	protected Object convert(String propertyValue) {
		Set<String> values = new LinkedHashSet<String>();
		for (String value : propertyValue.split(",")) {
			if (value.trim().length() > 0) {
				values.add(value.trim());
			}
		}
		return values;
	}
}
