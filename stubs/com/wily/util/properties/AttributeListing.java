/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.util.properties;

import java.util.HashMap;
import java.util.Map;

/** A tracer's parameters, as the agent reads them from its directives. */
public class AttributeListing {
	private final Map<String, String> attributes = new HashMap<String, String>();

	/** Host side: sets one parameter. */
	public AttributeListing put(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public String get(String key) {
		return attributes.get(key);
	}
}
