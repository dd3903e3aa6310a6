/*
 * Picks up an inbound correlation header on the server side of CXF REST running on Jetty. At trace
 * start, when the fourth invocation argument is exactly a Jetty Request, the request's private
 * "_fields" header holder is read by reflection and its "CorID" value is passed to
 * handleInboundCorrelation. That method compares the value's first comma-separated token with the
 * cached cross-process correlation ID and creates a CorrelationId from the full value when they
 * differ. No metric is recorded: finish and both single-metric hooks do nothing, and no repository
 * is supplied. Failures are swallowed and logged only when debug logging is on.
 */
package com.ca.apm.agent.extension.camel.cxf.rest;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.IRepository;
import com.wily.introscope.agent.trace.cas.ISharedMetricHolder;
import com.wily.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.Set;

/**
 * Extension to handle CXF REST Back End/Server side correlation
 * 
 */
public class CxfRsServerCorrelationTracer extends ASingleMetricTracerFactory {

	protected static final Module kModule = CamelUtils.getModule();
	/**
	 * This is the name of the Jetty Request field that holds the HTTP headers, read reflectively
	 * because the field is not public.
	 */
	private static final String HTTP_FIELDS ="_fields";
	/**
	 * The class name is compared exactly, so subclasses and other request types are skipped.
	 */
	private static final String REQUEST_CLASS = "org.eclipse.jetty.server.Request";
	
	public CxfRsServerCorrelationTracer(IAgent theAgent,AttributeListing theParameters,ProbeIdentification theProbeIdentification,Object theSampleTracedObject) {
		super(theAgent, theParameters, theProbeIdentification, theSampleTracedObject);
	}
	
	/**
	 * There is nothing to do here, because all correlation work happens at start.
	 */
	public void ITracer_finishTrace(int theTracerStateObject, InvocationData theInvocationData) {
		
	}

	/**
	 * Extract the correlation id out of the http headers of the request object.
	 * If the correlationId is not available, then simply return.
	 */
	public void ITracer_startTrace(int theTracerStateObject, InvocationData theInvocationData) {
		// Argument index 3 is expected to carry the incoming HTTP request.
		Object request = theInvocationData.getInvocationParameterAsObject(3);
		try {
			if (request != null && request.getClass().getName().equals(REQUEST_CLASS)) {
				Set<String> sourceFieldList = CamelUtils.getAllFields(request.getClass());
				// The field's presence is checked first, so a Jetty version without "_fields" is
				// skipped instead of throwing during the read.
				if (CamelUtils.ifPropertyPresent(sourceFieldList,HTTP_FIELDS)) {
					Object httpFields = ReflectionUtils.getFieldValueOfObject(request.getClass(), request,HTTP_FIELDS);
					// A null header holder or a missing "CorID" header leaves result null, and no
					// correlation happens.
					Object result = httpFields != null ? ReflectionUtils.invokeMethodOnObject(httpFields, "getStringField",new Class[] {String.class}, new Object[] {"CorID"}) : null;
					if(result!=null){
						handleInboundCorrelation(result);
					}
				}
			}
		} catch (Exception e) {
			// The error is written only when debug logging is enabled for the module, and the
			// exception itself is not logged.
			if(CamelUtils.getLogger().isDebugEnabled(kModule)){
				CamelUtils.getLogger().error(kModule,"Error getting the correlationId from the httpfields of request object");
			}
		}
	}

	/**
	 * Extracts the correlationID value from the http headers
	 * @param result correlation header value
	 */
	private void handleInboundCorrelation(Object result) {

		// Get correlation information and use it to set this transaction trace's correlation data.
		if (result != null) {
			// For "abc,def" the compared ID is "abc". A value made only of commas splits to an
			// empty array and is ignored.
			String resultArray[] = ((String) result).split(",");
			String correlationId = resultArray.length > 0 ? resultArray[0] : null;
			
			if (correlationId != null) {
				SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();
				// A CorrelationId is built from the full header value only when no ID is cached
				// yet or the cached ID differs from the first token.
				if (crossProcessData.getCorrelationID() == null || !crossProcessData.getCorrelationID().equals(correlationId)) {
					new CorrelationId((String) result);
				}
			}
		}
	}

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void doOnStartTrace(int theTracerStateObject, IStackElement theStackElement, ISingleMetricHolder theMetricHolder) {
        // nothing here.        
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void doOnEndTrace(int theTracerStateObject, IStackElement theStackElement, ISingleMetricHolder theMetricHolder) {
        //nothing here.
    }
    
    
    /**
     * Returns no repository.
     * {@inheritDoc}
     */
    @Override
    protected IRepository getRepository(InvocationData theInvocationData, ISharedMetricHolder theMetricHolder) {

        return null;
    }
}
