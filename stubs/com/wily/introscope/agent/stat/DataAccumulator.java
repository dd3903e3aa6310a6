/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.stat;

/**
 * One metric. Data points count and add up (value is the last one); a fluctuating counter moves value up and
 * down; an interval counter counts incidents.
 */
public class DataAccumulator {
	private long count;
	private long total;
	private long value;

	public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint) {
		count++;
		total += dataPoint;
		value = dataPoint;
	}

	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint) {
		ILongAggregatingDataAccumulator_recordDataPoint(dataPoint);
	}

	public synchronized void IIntegerFluctuatingCounterDataAccumulator_increment() {
		value++;
	}

	public synchronized void IIntegerFluctuatingCounterDataAccumulator_decrement() {
		value--;
	}

	public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident() {
		count++;
		value = count;
	}

	/** Data points or incidents recorded. */
	public synchronized long getCount() {
		return count;
	}

	/** The last data point, the counter's value or the incidents. */
	public synchronized long getValue() {
		return value;
	}

	public synchronized long getAverage() {
		return count == 0 ? 0 : total / count;
	}

	public synchronized String toString() {
		return "value=" + value + " count=" + count + " average=" + getAverage();
	}
}
