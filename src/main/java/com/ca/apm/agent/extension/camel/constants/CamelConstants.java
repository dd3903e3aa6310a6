/*
 * Collects the constants the Camel tracers share: agent property names with their default values,
 * names of methods called by reflection on Camel, CXF and Restlet objects, keys for exchange
 * properties and cross-process parameters, metric path fragments, and separator characters. The
 * correlation tracers, for example, read and write the CorID exchange property through the
 * getProperty and setProperty names. They publish the start route and the application name under
 * CamelParentRouteId and applicationKey. Many values must match a method name or a key that other
 * code uses, so changing a string changes what that code finds.
 */
package com.ca.apm.agent.extension.camel.constants;

public class CamelConstants {
	
	  /**
	   * Throws on any call, so the class holds only static members, and a reflective construction
	   * attempt gets an IllegalStateException.
	   */
	  private  CamelConstants() {
	        throw new IllegalStateException("Constants class");
	    } 

    public static final String CAMEL_PROCESSOR_EXCLUDE_LIST_PROPERTY = "introscope.agent.camel.processor.name.exclude.list";
    public static final String CAMEL_PROCESSOR_FUNCTION_EXCLUDE_LIST_PROPERTY = "introscope.agent.camel.processor.function.exclude.list";
    /**
     * Property names for the processor label, route and context clamp settings; each pairs with a
     * DEFAULT_CLAMP_VALUE constant of 10 declared just below.
     */
    public static final String CAMEL_PROCESSOR_NAME_CLAMP_VALUE   = "introscope.agent.apachecamel.processlabel.clamp";
    public static final String CAMEL_ROUTE_NAME_CLAMP_VALUE		  = "introscope.agent.apachecamel.route.clamp";
    public static final String CAMEL_CONTEXT_NAME_CLAMP_VALUE	  = "introscope.agent.apachecamel.context.clamp";
    public static final int    CAMEL_PROCESSOR_DEFAULT_CLAMP_VALUE = 10;
    public static final int    CAMEL_ROUTE_DEFAULT_CLAMP_VALUE	  = 10;
    public static final int    CAMEL_CONTEXT_DEFAULT_CLAMP_VALUE   = 10;

    public static final String FROM_ROUTE_ID = "fromRouteId";

    public static final String CAMEL_BUNDLE_NAME = "Bundle-Name";



    /**
     * Metric path prefix ending in the pipe separator, while the metric suffixes further down
     * begin with a colon; those two characters are the ones listed in kIllegalResourceChars.
     */
    public static final String CAMEL_ROUTE_METRICS = "Camel|Route|";
 
   
    /**
     * Method names that tracers pass to ReflectionUtils.invokeMethodOnObject; lookup is by string,
     * so each must match the target class's method name exactly.
     */
    public static final String GET_PROPERTY 					= "getProperty";
    public static final String SET_PROPERTY 					= "setProperty";
	/**
	 * Exchange property key holding the correlation string; ExchangeCorrelationTracer reads it,
	 * compares only the text before the first comma, and writes a fresh value when the property is
	 * absent.
	 */
	public static final String CORID 							= "CorID";
	public static final String GET_ENDPOINT_URI 				= "getEndpointUri";
	public static final String GET_ENDPOINT 					= "getEndpoint";
	/**
	 * Application name published when the from-endpoint text contains neither Jetty nor File.
	 */
	public static final String DEFAULT 							= "Default";
	public static final String GET_FROM_ROUTE_ID 				= "getFromRouteId";
	public static final String GET_UNIT_OF_WORK 				= "getUnitOfWork";
	public static final String GET_ROUTE_CONTEXT 				= "getRouteContext";
	public static final String GET_ROUTE 						= "getRoute";

	public static final String GET_CAMEL_CONTEXT = "getCamelContext";


	/**
	 * Same value as GET_FROM_ENDPOINT further down.
	 */
	public static final String FROM_END_POINT = "getFromEndpoint";
	public static final String GET_EXCEPTION = "getException";
	public static final String UNDEFINED = "undefined";
	public static final String EXCEPTION_CAUGHT = "CamelExceptionCaught";
	public static final String CAMEL_ROUTE = "RouteName";
	public static final String CAMEL_START_ROUTE_PARAM_KEY = "ATTR_Start RouteId";
	public static final String CAMEL_PARENT_ROUTE_PARAM_KEY = "ATTR_Parent RouteId";
	/**
	 * Cross-process parameter key under which the application name (JettyServer, FileCosnumer or
	 * Default) is read as incoming and added as outgoing.
	 */
	public static final String CAMEL_APPLICATION_NAME_ATTR_KEY = "applicationKey";
	
    public static final String FROM_CAMEL_ROUTE 							= "FROM_CAMLE_ROUTE";
	public static final String ROUTE_FROM_UNIT_OF_WORK 						= "ROUTE_FROM_UNIT_OF_WORK";
	public static final String CAMEL_CONTEXT 								= "CamelContext";
	public static final String PARENT_ROUTE 								= "ParentRoute";
	/**
	 * Cross-process parameter key for the start route id; ExchangeCorrelationTracer reads it as an
	 * incoming parameter and adds it as an outgoing one.
	 */
	public static final String CAMEL_START_ROUTE							= "CamelParentRouteId";
	public static final String CAMEL_OSGI_BUNDLE_NAME						= "CamelBundleName";
	public static final String WILY_ROUTE_ROUTE_RESPONSE_TIMES				= "WilyRouteResponeTimes";
	public static final String CAMEL_WILY_ROUTE_OBJ 						= "CamelWilyRouteObj";
	
	public static final String INTERNAL_CALLBACK_NAME						= "InternalCallback";
	public static final String MDC_CALLBACK_NAME							= "MDCCallback";
	public static final String ALLOWED_CALLBACK_PARAMETER					= "allowed_callback";
	/**
	 * Same value as QUES_MARK; likewise NEXT equals PIPE and VALUE_SEPARATOR equals COMMA.
	 */
	public static final String QUESTIONMARK									= "?";
	
	/**
	 * Colon and pipe, the two separators that appear in the metric path pieces of this class.
	 */
	protected static final char[] kIllegalResourceChars        				= new char[] {':' , '|'};
	protected static final char[] specialCharacters        					= new char[] {'_' , '?' , '#' , '{' , '[' , ']' , '{' , '}'};
	public static final String AT = "@";
	public static final String NEXT = "|";
	/**
	 * Regular expression matching any single '[', ']', '(', ')', '{' or ','; for example
	 * "a[b]c".split(SPLIT_REGEX) gives a, b and c.
	 */
	public static final String SPLIT_REGEX = "\\[|\\]|\\(|\\)|\\{|\\,";
	public static final String VALUE_SEPARATOR = ",";
	

	/**
	 * Brace-delimited tokens; REQUEST_URL further down follows the same form.
	 */
	public static final String ROUTE                       = "{route}";
	public static final String PROCESS_FUNCTION            = "{processFunction}";
	public static final String PROCESS_LABEL               = "{processLabel}";
	public static final String ENDPOINT                    = "{endpoint}";
	
	
	public static final String SEND_PROCESSOR_NAME    = "sendTo";
	/**
	 * Fully qualified names held as strings; CAMEL_PROCESSOR_PACKAGE_NAME ends with a dot, so it
	 * can serve as a prefix for class names in that package.
	 */
	public static final String DEFAULT_CHANNEL_PROCESSOR_CLASS_NAME = "org.apache.camel.processor.interceptor.DefaultChannel";
	public static final String CAMEL_PROCESSOR_PACKAGE_NAME = "org.apache.camel.processor.";
    public static final String GET_CONTEXT = "getContext";
    
    public  static final String GET_ROUTES = "getRoutes";
    public static final String GET_CONSUMER =  "getConsumer";
    public static final String GET_FROM_ENDPOINT = "getFromEndpoint";
    public static final String GET_ID = "getId";
    public static final String GET_NAME = "getName";
    public static final String EXCHANGE_GET_IN = "getIn";
	public static final String EXCHANGE_GET_HEADER = "getHeader";

	/**
	 * Begins with a hyphen, while the two metric suffixes after it begin with a colon.
	 */
	public static final String ROUTE_START_TIME = "-CamelRouteStartTime";
	public static final String RESPONSES_PER_INTERVAL = ":Responses Per Interval";
	public static final String AVERAGE_PROCESSING_TIME_MS = ":Average Processing Time (ms)";
	public static final String CAMEL_TO_ENDPOINT = "CamelToEndpoint";
	/**
	 * Text marker and class name for CXF BindingOperationInfo; the marker ends with an opening
	 * brace, and CLOSE_BRACE holds the matching '}'.
	 */
	public static final String BINDING_OPERATION_INFO = "[BindingOperationInfo: {";
	public static final String ORG_APACHE_CXF_SERVICE_MODEL_BINDING_OPERATION_INFO = "org.apache.cxf.service.model.BindingOperationInfo";


	public static final String CAMEL_CREATED_TIMESTAMP = "CamelCreatedTimestamp";
	public static final String EXCHANGE_POSITION = "exchangePosition";
	public static final String CLOSE_BRACE = "}";
	public static final String PIPE = "|";
	public static final String COLON = ":";
	public static final String QUES_MARK = "?";
	public static final String URL_PROTOCOL = "http://";
	public static final String IS_NEW = "isNew";
	public static final String IS_RESUMED = "isResumed";
	public static final String GET_OBJECT = "getObject";
	public static final String COMMA = ",";
	public static final String IS_PENDING = "isPending";
	public static final String REQUEST_CONTEXT = "RequestContext";
	public static final String GET = "get";
	public static final String ORG_APACHE_CXF_INVOCATION_CONTEXT = "org.apache.cxf.invocation.context";
	public static final String NEW = "NEW";
	public static final String PROCESSED = "PROCESSED";
	/**
	 * OSGi-related names: a field name and two method names for reaching a bundle and its manifest
	 * headers, where CAMEL_BUNDLE_NAME is the standard Bundle-Name header.
	 */
	public static final String CAMEL_BUNDLE_CONTEXT_NAME = "bundleContext";
    public static final String CAMEL_GET_BUNDLE = "getBundle";
    public static final String CAMEL_GET_BUNDLE_HEADERS = "getHeaders";
    public static final String WS_START_TIME = "com.wily.ws.starttime";
    public static final String WS_STATUS = "com.wily.ws.status";
    public static final String WS_ELAPSED_TIME = "com.wily.ws.elapsedtime";
	public static final String GET_EXCHANGE = "getExchange";
    public static final String PUT = "put";
    /**
     * Method called on Jetty's request-fields object to read one header by name;
     * JettyHttpInboundCorrelationTracer calls it with CORID.
     */
    public static final String GET_STRING_FIELD = "getStringField";
	/**
	 * Application name published when the from-endpoint text contains Jetty.
	 */
	public static final String JETTY_SERVER = "JettyServer";
   
    /**
     * To get REquest URL
     */
    public static final String CXF_REST_REQUEST_URI = "org.apache.cxf.request.uri";
    public static final String REQUEST_URL = "{request-url}";



    /**
     * Restlet method names and a key; getOriginalRef, getIdentifier and getHostIdentifier are
     * called by name, so they must match the Restlet API.
     */
    public static final String RESTLET_REFERENCE_OBJECT   = "getOriginalRef";
    public static final String RESTLET_REFERENCE_URI      = "getIdentifier";
    public static final String RESTLET_URL                = "RestletUrl";
    public static final String RESTLET_HOST_IDENTIFIER    = "getHostIdentifier";
    /**
     * Application name published when the from-endpoint text contains File; the exact string,
     * spelling included, is what goes into the cross-process cache.
     */
    public static final String FILE_CONSUMER   = "FileCosnumer";
   
}
