/* Stand-in for the CA APM Introscope Java agent API (the host that loads this extension); not the agent itself. */
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

/** One traced call: the traced object, the method's parameters and what the tracers keep for the call. */
public class InvocationData {
	private final ProbeInformation probeInformation;
	private final Object invocationObject;
	private final Object[] parameters;
	private final Map<Object, Object> values = new HashMap<Object, Object>();
	private long wallClockStartTime;
	private IInvocationDataParameterCallback parameterCallback;
	private Object thrownException;
	private int errorCount;

	/** Host side: the call of a method of the probe's class on invocationObject with these parameters. */
	public InvocationData(ProbeIdentification probe, Object invocationObject, Object... parameters) {
		this.probeInformation = new ProbeInformation(probe);
		this.invocationObject = invocationObject;
		this.parameters = parameters;
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public Object getInvocationParameterAsObject(int index) {
		return index >= 0 && index < parameters.length ? parameters[index] : null;
	}

	public int getInvocationParameterCount() {
		return parameters.length;
	}

	public Object get(Object key) {
		return values.get(key);
	}

	public void put(Object key, Object value) {
		values.put(key, value);
	}

	public void storeWallClockStartTime() {
		wallClockStartTime = System.currentTimeMillis();
	}

	/** Milliseconds since the stored start time. */
	public long getWallClockElapsedTime() {
		return System.currentTimeMillis() - wallClockStartTime;
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}

	public void setParameterCallback(IInvocationDataParameterCallback callback) {
		this.parameterCallback = callback;
	}

	/** Host side: the callback that adds the call's parameters to its trace. */
	public IInvocationDataParameterCallback getParameterCallback() {
		return parameterCallback;
	}

	public void IParameterizedMethodTracer_setThrownException(Object exception) {
		this.thrownException = exception;
	}

	/** The exception the call threw, set by the agent or a tracer, else null. */
	public Object getThrownException() {
		return thrownException;
	}

	/** Marks the call's trace as an error. */
	public void incrementErrorMetric() {
		errorCount++;
	}

	public int getErrorCount() {
		return errorCount;
	}
}
