/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.transactiontrace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread's cross-process correlation: its correlation id, the parameters that came in with the adopted
 * header and those that go out with the next header. A header is "id,key=value,key=value...".
 */
public class SharedCrossProcessData {
	private static final ThreadLocal<SharedCrossProcessData> CURRENT = new ThreadLocal<SharedCrossProcessData>() {
		protected SharedCrossProcessData initialValue() {
			return new SharedCrossProcessData();
		}
	};

	private String correlationID;
	private final Map<String, String> paramsIn = new LinkedHashMap<String, String>();
	private final Map<String, String> paramsOut = new LinkedHashMap<String, String>();

	/** The current thread's data. */
	public static SharedCrossProcessData current() {
		return CURRENT.get();
	}

	void start(String id, String header) {
		correlationID = id;
		paramsOut.clear();
		if (header == null) {
			return;
		}
		paramsIn.clear();
		String[] parts = header.split(",");
		for (int i = 1; i < parts.length; i++) {
			int equals = parts[i].indexOf('=');
			if (equals > 0) {
				paramsIn.put(parts[i].substring(0, equals), parts[i].substring(equals + 1));
			}
		}
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public String getStringParamIn(String key) {
		return paramsIn.get(key);
	}

	public void addParamOut(String key, String value) {
		paramsOut.put(key, value);
	}

	/** The header that goes out now: the correlation id and the params out. */
	public String getOutgoingHeader() {
		StringBuilder header = new StringBuilder(String.valueOf(correlationID));
		for (Map.Entry<String, String> param : paramsOut.entrySet()) {
			header.append(',').append(param.getKey()).append('=').append(param.getValue());
		}
		return header.toString();
	}
}
