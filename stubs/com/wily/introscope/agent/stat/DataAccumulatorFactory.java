/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Keeps one accumulator per metric name, whatever its kind, so that it can be read back. */
public class DataAccumulatorFactory {
	private final ConcurrentMap<String, DataAccumulator> accumulators = new ConcurrentHashMap<String, DataAccumulator>();

	private DataAccumulator safeGet(String metricName) {
		DataAccumulator accumulator = accumulators.get(metricName);
		if (accumulator == null) {
			accumulators.putIfAbsent(metricName, new DataAccumulator());
			accumulator = accumulators.get(metricName);
		}
		return accumulator;
	}

	public DataAccumulator safeGetLongAverageDataAccumulator(String metricName) {
		return safeGet(metricName);
	}

	public DataAccumulator safeGetIntegerAverageDataAccumulator(String metricName) {
		return safeGet(metricName);
	}

	public DataAccumulator safeGetIntegerPercentageDataAccumulator(String metricName) {
		return safeGet(metricName);
	}

	public DataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String metricName) {
		return safeGet(metricName);
	}

	public DataAccumulator safeGetLongIntervalCounterDataAccumulator(String metricName) {
		return safeGet(metricName);
	}

	/** Host side: the metric of that name, or null when none was recorded. */
	public DataAccumulator getMetric(String metricName) {
		return accumulators.get(metricName);
	}

	/** Host side: all metrics, sorted by name. */
	public Map<String, DataAccumulator> getMetrics() {
		return new TreeMap<String, DataAccumulator>(accumulators);
	}
}
