/*
 * Expands placeholder tokens in Camel processor metric names with values read from the traced
 * invocation. INameFormatter_format scans the seven tokens in array order. For each token present
 * in the name, it fetches a value from a CamelUtils helper or a local method and substitutes it.
 * The process-function token may instead be removed, together with the character before it, when
 * the invoked class matches an excluded pattern from CamelAgentService. The endpoint URI is cached
 * on the InvocationData under "{endpoint}", so formatting the same invocation again skips the
 * reflection.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * Custom Name Formatting Class to Format the Processor metric Name
 *
 */
public class CamelNameFormatter implements INameFormatter {


	/**
	 * Array positions must match the PLACEHOLDER_ constants below, because the switch selects its
	 * handling by index.
	 */
	private static final String[] PLACEHOLDERS = {
			"{route}",
			"{processLabel}",
			"{processFunction}",
			"{endpoint}",
			"{context}",
		    "{filepath}",		
		    "{fileconsumerapp}"
	};
	
	private static final int PLACEHOLDER_ROUTE_NAME = 0;
	private static final int PLACEHOLDER_PROCESS_NAME = 1;
	private static final int PLACEHOLDER_PROCESS_FUNCTION_NAME = 2;
	private static final int PLACEHOLDER_NMR_ENDPOINT=3;
	private static final int PLACEHOLDER_CAMEL_CONTEXT=4;
	private static final int PLACEHOLDER_CAMEL_FILE_CONSUMER_PATH=5;
	private static final int PLACEHOLDER_CAMEL_FILE_CONSUMER_APP=6;	
	
	public CamelNameFormatter(IAgent theAgent) {
		// Only the first formatter built initializes the shared CamelAgentService with the agent;
		// later instances skip this step.
		if (!CamelAgentService.isCamelAgentInitialized()) {
			CamelAgentService.initialize(theAgent);
		}
	}


	/*
	 * Replace all known placeholders in the metric string with the values
	 * taken from the invocation.
	 * 
	 * If an error occurs during processing, null is returned.
	 */
	public String INameFormatter_format(String theMetricName, InvocationData theInvocationData) {

		// This stays null when the metric name is null or any step throws, so callers get null
		// rather than a partly formatted name.
		String result = null;
		
		if (theMetricName != null) {
			try {
				// A fresh builder is used on each call, so nothing is shared between threads.
				StringBuilder metricBldr=new StringBuilder(theMetricName);
				for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
					// Each token is looked up only once, and the lookup only decides whether its
					// value is fetched. Values are fetched lazily, so a name without "{endpoint}"
					// never triggers endpoint reflection.
					int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
					if (index >= 0) {
						switch (placeholder) {
						case PLACEHOLDER_ROUTE_NAME: 
							// placeholder: route name
							String routeId = CamelUtils.analyzeRoute(theInvocationData);
							metricBldr = CamelUtils.replaceAll(metricBldr,PLACEHOLDERS[placeholder],routeId);
							break;
						case PLACEHOLDER_PROCESS_NAME: 
							// placeholder: process label
							String processLabel= CamelUtils.analyzeProcessLabel(theInvocationData);		
							metricBldr = CamelUtils.replaceAll(metricBldr,PLACEHOLDERS[placeholder],processLabel);
							break;
						case PLACEHOLDER_PROCESS_FUNCTION_NAME: 
							// placeholder: process function
							metricBldr=getProcessFunctionName(theInvocationData,metricBldr,placeholder);
							break;
						case PLACEHOLDER_NMR_ENDPOINT: 
							String endpointURI=getNmrEndpointUri(theInvocationData);					
							metricBldr = CamelUtils.replaceAll(metricBldr,PLACEHOLDERS[placeholder],endpointURI);
							break;
						case PLACEHOLDER_CAMEL_CONTEXT: 
							String camelContext=CamelUtils.getCamelContext(theInvocationData);
							metricBldr = CamelUtils.replaceAll(metricBldr,PLACEHOLDERS[placeholder],camelContext);
							break;
						case PLACEHOLDER_CAMEL_FILE_CONSUMER_PATH: 
							String filePath=CamelUtils.getFileConsumerPath(theInvocationData);
							metricBldr = CamelUtils.replaceAll(metricBldr,PLACEHOLDERS[placeholder],filePath);
							break;
						case PLACEHOLDER_CAMEL_FILE_CONSUMER_APP: 
							String fileConsumerAppName=CamelUtils.getFileConsumerAppName(theInvocationData);
							metricBldr = CamelUtils.replaceAll(metricBldr,PLACEHOLDERS[placeholder],fileConsumerAppName);
							break;							
						default:
							break;

						}
					}
				}
				result = metricBldr.toString();
			} catch (Exception ex) {
				// The exception message is appended to the error line, and the stack trace goes to
				// the debug level.
				CamelUtils.getLogger().error(CamelUtils.getModule(),"CamelNameFormatter:Error in formatting camel processor name" +
						"/processor function"+ex.getMessage());
				CamelUtils.getLogger().debug(ex);

			}
		}
		return (result);
	}

	/**
	 * Method to get the configured endpoint URI
	 * @param theInvocationData
	 * @return the endpoint uri
	 */
	private String getNmrEndpointUri(InvocationData theInvocationData) {
		// "undefined" is returned only if reflection throws before an assignment. A null endpoint
		// or URI returns null instead.
		String endpointURI="undefined";
	   	try{
			// A value cached by an earlier format call on the same invocation is reused without
			// reflection.
			Object endpointURICached=theInvocationData.get("{endpoint}");
			if(endpointURICached==null){
		    	Object endpoint = theInvocationData.getInvocationObject(); 
		    	Object camelEndpoint=ReflectionUtils.invokeMethodOnObject(endpoint, "getEndpoint", new Class[0], new Object[0]);
		    	// The invocation object's getEndpoint supplies the Camel endpoint, and
		    	// getEndpointUri gives its configured URI.
		    	endpointURI=camelEndpoint!=null?(String)ReflectionUtils.invokeMethodOnObject(camelEndpoint, "getEndpointUri", new Class[0], new Object[0]):null;
				// The URI is made resource-safe before it is cached, so the cache holds the final
				// form.
				endpointURI=endpointURI!=null?CamelUtils.formatToBeResourceSafe(endpointURI):null;
		    	if(endpointURI!=null){
		    		theInvocationData.put("{endpoint}", endpointURI);
		    	}				
			}else{
				// The cached value was stored after the resource-safe step, so it is returned as
				// is.
				endpointURI=(String)endpointURICached;
			}
	    }catch (Exception e) {	
	    	CamelUtils.getLogger().error(CamelUtils.getModule(),"CamelNameFormatter:Error getting ENDPOINT Formatting information: "+ e.getMessage());
	    	CamelUtils.getLogger().debug(e);						
		}
		return endpointURI;
	}
	
	/**
	 * Removes the process function section for excluded processor classes,
	 * otherwise fills in the process function name.
	 */
	private StringBuilder getProcessFunctionName(InvocationData theInvocationData,StringBuilder metricBldr,int placeholder) {
		boolean excluded = false;
		for (String processFuncName : CamelAgentService.getExcludedProcessorFunctionList()) {
			// Each configured entry is used as a case-insensitive regular expression against the
			// invoked class's simple name, and the first match ends the loop.
			if (theInvocationData.getInvocationObject().getClass()!=null && theInvocationData.getInvocationObject().getClass().getSimpleName().toLowerCase().matches(processFuncName.toLowerCase())){
				excluded = true;
				break;
			}
		}
		if (excluded) {
			int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
			// The character just before the token goes too: "Proc|{processFunction}" becomes
			// "Proc". Only the first occurrence of the token is removed.
			metricBldr.delete(index-1, index+PLACEHOLDERS[placeholder].length());
		} else{					
			// When the class is not excluded, the analyzed function name replaces the token the
			// same way the other placeholders are filled.
			String processFunction=CamelUtils.analyzeProcessFunction(theInvocationData);					
			metricBldr = CamelUtils.replaceAll(metricBldr,PLACEHOLDERS[placeholder],processFunction);
		}
		return metricBldr;
	}
}
