package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

public class CXFRestServerNameFormatter implements INameFormatter {


	/**
	 * The order must match the PLACEHOLDER_* indices below, because the switch dispatches on array
	 * position.
	 */
	private static final String[] PLACEHOLDERS = {
		"{basepath}",
		"{httpurl}",
		"{bundlename}"
	};
	
	private static final String EXCHANGE_GET_IN_MESSAGE = "getInMessage";
	private static final String HTTP_REQUEST_PATH = "getPath";
	private static final int PLACEHOLDER_BASE_PATH = 0;
	private static final int PLACEHOLDER_HTTP_URL_PATH = 1;
	private static final int PLACEHOLDER_BUNDLE_NAME_PATH = 2;
	
	public CXFRestServerNameFormatter(IAgent theAgent) {

	}

	/**
	 * A builder is reused per thread, so each format call on a thread overwrites the previous
	 * content.
	 */
	private static ThreadLocal<StringBuilder> nameFormatterBuilder= CamelUtils.getNameFormatterBuilder();
	
	/**
	 * Method to clean up Thread local
	 */
	public void unload(){
		// This clears only the calling thread's builder. Builders held by other threads remain.
		nameFormatterBuilder.remove();
	}
	
	/*
	 * Replace the {basepath}, {httpurl} and {bundlename} placeholders in the metric string
	 * with the rest base url, the http request path and the bundle name.
	 * 
	 * If an error occurs during processing, null is returned.
	 */
	public String INameFormatter_format(String theMetricName, InvocationData theInvocationData) {

		String result = null;
		
		if (theMetricName != null) {
			try {
				StringBuilder metricBldr=nameFormatterBuilder.get();
				// The reused builder must be fully overwritten. Otherwise text left from the
				// previous metric on this thread would leak into this one.
				metricBldr.replace(0, metricBldr.length(), theMetricName);
				
				for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
					// The lookup only tests presence; replaceAll substitutes every occurrence.
					int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
					if (index >= 0) {
						switch (placeholder) {
						case PLACEHOLDER_BASE_PATH: 
							// placeholder: base path
							metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], getRequestUrl(theInvocationData));
							break;
						case PLACEHOLDER_HTTP_URL_PATH: 
							// placeholder: getHttpClientUrl
							metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], getHttpClientUrl(theInvocationData));			
							break;
						case PLACEHOLDER_BUNDLE_NAME_PATH: 
							// placeholder: getbundle name
							metricBldr = CamelUtils.replaceAll(metricBldr, PLACEHOLDERS[placeholder], getBundleNameFromRestEndPoint(theInvocationData));		
							break;
						default:
							break;
						}
					}
				}
				// If any lookup throws, the catch below leaves result null, so the caller receives
				// null instead of a partial name.
				result = metricBldr.toString();
			} catch (Exception ex) {
				CamelUtils.getLogger().error(CamelUtils.getModule(),"CXFRestServerNameFormatter:Failed in getting the cxf rest/http request url");
				CamelUtils.getLogger().debug(ex);
			}
		}
		return (result);
	}

	/**
	 * Method to get the bundle name from rest end point which is extended from the cxf rest frontend point
	 * If in case the name is not available , the bundle name can not be shown
	 * @param theInvocationData
	 * @return the bundle name, or "Default"
	 */
	private String getBundleNameFromRestEndPoint(InvocationData theInvocationData) {
		Object camelBundleName=null;
		// "Default" is returned when the endpoint, context or bundle is missing, or when the
		// lookup throws.
		String camelBundleNameString="Default";
		
		try {
			Object cxfRsInvokerObj = theInvocationData.getInvocationObject(); 
			// The endpoint is read from the invoker's "endpoint" field, not through an accessor.
			Object endPoint = ReflectionUtils.getFieldValueOfObject(cxfRsInvokerObj.getClass(), cxfRsInvokerObj, "endpoint");
			if(endPoint!=null){
				Object context=ReflectionUtils.invokeMethodOnObject(endPoint, "getCamelContext", new Class[0], new Object[0]);
				if(context!=null){
					camelBundleName=CamelUtils.getBundleObjectFromContext(context);
				}
			}
		} catch (Exception e) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),"CXFRestServerNameFormatter:Failed in getBundleNameFromRestEndPoint");
		}
		if(camelBundleName!=null){
			camelBundleNameString=(String)camelBundleName;
		}
		
		return camelBundleNameString;
	}

	/**
	 * Method to get the base url used for the rest url
	 * @param theInvocationData
	 * @return the request uri
	 */
	private String getRequestUrl(InvocationData theInvocationData) {
		String requestUrl="Default";
		// The base URL is cached in the invocation data under the placeholder key, so repeated
		// formatting of one invocation reflects only once.
		Object requestUrlObj=theInvocationData.get(PLACEHOLDERS[PLACEHOLDER_BASE_PATH]);
		if(requestUrlObj!=null){
			requestUrl=(String)requestUrlObj;
		}else{
			try {
				Object cxfExchange = theInvocationData.getInvocationParameterAsObject(0);
				Object msgObj=ReflectionUtils.invokeMethodOnObject(cxfExchange, EXCHANGE_GET_IN_MESSAGE, new Class[0], new Object[0]);
				// A null in-message keeps "Default". An absent "org.apache.cxf.request.uri" yields
				// null, which is returned but not cached.
				requestUrl=msgObj!=null?(String)ReflectionUtils.invokeMethodOnObject(msgObj, "get", new Class[]{Object.class}, new Object[] {"org.apache.cxf.request.uri"}):requestUrl;
				if(requestUrl!=null && !requestUrl.equals("Default")){
					theInvocationData.put(PLACEHOLDERS[PLACEHOLDER_BASE_PATH], requestUrl);
				}
			} catch (Exception e) {
				CamelUtils.getLogger().error(CamelUtils.getModule(),"CXFRestServerNameFormatter:Failed in getting the cxf rest url");
			}
		}

		return requestUrl;
	}

	/**
	 * Method to get the url that came as part of the http request that includes the actuall query
	 * @param theInvocationData
	 * @return the request path
	 */
	private String getHttpClientUrl(InvocationData theInvocationData) {
		String httpUrl="Default";
		try {
			// Parameter 0 is asked for its path reflectively. A null path is returned as null
			// rather than "Default".
			Object httpMethodObject = theInvocationData.getInvocationParameterAsObject(0);
			 httpUrl=(String)ReflectionUtils.invokeMethodOnObject(httpMethodObject, HTTP_REQUEST_PATH, new Class[0], new Object[0]);
		} catch (Exception ex) {
			CamelUtils.getLogger().error(CamelUtils.getModule(),"CXFRestServerNameFormatter:Failed in getting the Http request  url");
			CamelUtils.getLogger().debug(ex);
		}
		return httpUrl;
	}


}
