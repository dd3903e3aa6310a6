/*
 * Helpers for an agent extension that traces Apache Camel: they dig the route id, Camel context
 * name, processor label and function, and bundle name out of the exchange passed to instrumented
 * methods, mostly by reflective calls. Each lookup first checks a per-invocation cache in
 * InvocationData and writes results back, so repeated calls on one invocation skip the reflection.
 * Route, processor and context names pass through applyClamp, which uses static maps and counters
 * shared across threads to cap how many distinct names ever reach metrics. The rest turns a tree
 * of RouteInfo nodes into per-child-route metrics: calculateActualRouteTimes must run before
 * reportRouteActualResponseTimes, because the report reads the net times the first pass stores.
 */
package com.ca.apm.agent.extension.camel.util;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CamelUtils {
	/**
	 * Throwing here, not only hiding the constructor, also stops an instance being made through
	 * reflection.
	 */
	private CamelUtils() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Metric names built below use '|' between path segments and ':' before the metric name, so
	 * these two characters are replaced inside names that come from Camel.
	 */
	protected static final char[] kIllegalResourceChars = new char[] { ':', '|' };

	protected static final char[] specialCharacters = { '_', '?', '#', '{', '[', ']', '{', '}' };

	/**
	 * Holds the last channel the agent returned, so getLogger can still hand back the previous one
	 * if the agent later cannot be reached; it stays null until the first success.
	 */
	private static IModuleFeedbackChannel camelLogger = null;

	private static final Module MODULE_NAME = new Module("apache-camel");

	private static final String CAMEL_PROCESSOR_PACKAGE = "org.apache.camel.processor";

	private static final String ROUTE_PROCESSING_TIME = ":Route Processing Time (ms)";
	private static final String ROUTE_INVOCATION_COUNT = ":Route Invocation Count";
	private static final String ROUTE_PROCESSING_PERCENTAGE = ":Route Net Processing Time %";

	public static final String CAMEL_CONTEXT = "Camel|Context|";
	public static final String CHILD_ROUTE = "ChildRoutes|";
	public static final String ROUTE = "|Route|";

	/**
	 * Each map is used as a concurrent set of names already admitted under its clamp; the values
	 * are always the empty string and only the keys matter.
	 */
	private static ConcurrentMap<String, String> camelProcessorNamesMap = new ConcurrentHashMap<>();
	private static ConcurrentMap<String, String> routeNamesMap = new ConcurrentHashMap<>();
	private static ConcurrentMap<String, String> contextNamesMap = new ConcurrentHashMap<>();

	/**
	 * Each counter tracks how many names its matching map holds against the configured clamp;
	 * applyClamp rolls it back whenever a slot it reserved goes unused.
	 */
	private static AtomicInteger camelProcessorNamesCounter = new AtomicInteger(0);
	private static AtomicInteger routeNamesCounter = new AtomicInteger(0);
	private static AtomicInteger contextNamesCounter = new AtomicInteger(0);

	/**
	 * The getter returns this live set, not a copy, so any change a caller makes is seen by every
	 * later reader.
	 */
	private static Set<String> allowedCallBackClasses = new HashSet<>(
			Arrays.asList("InternalCallback", "MDCCallback"));

	public static Set<String> getAllowedCallBackClasses() {
		return allowedCallBackClasses;
	}

	/**
	 * For example "mock:out|a" becomes "mock_out_a".
	 */
	public static String formatToBeResourceSafe(String value) {
		return StringUtils.replaceIllegalChars(value, kIllegalResourceChars, '_');
	}

	public static Module getModule() {
		return MODULE_NAME;
	}

	public static IModuleFeedbackChannel getLogger() {

		try {
			// The channel is fetched again on every call; if the agent is not available, the
			// previously stored channel, possibly null, is returned.
			camelLogger = AgentShim.getAgent().IAgent_getModuleFeedback();
		} catch (AgentNotAvailableException e) {
			if (camelLogger != null) {
				camelLogger.error("Failed to get agent in CamelUtils");
			}
		}
		return camelLogger;
	}

	/**
	 * Replaces all occurrences of source with dest
	 * 
	 * @param builder
	 * @param source
	 * @param dest
	 * @return
	 */
	public static StringBuilder replaceAll(StringBuilder builder, String source, String dest) {
		// A null builder or dest returns the builder untouched; source must be non-null, because
		// indexOf is called on it.
		if (builder == null || dest == null) {
			return builder;
		}

		int index = builder.indexOf(source);
		while (index != -1) {
			builder.replace(index, index + source.length(), dest);
			// Skipping past the inserted text keeps a replacement that contains source from
			// matching again; replacing "a" with "aa" in "ab" gives "aab" rather than looping.
			index += dest.length();
			index = builder.indexOf(source, index);
		}
		return builder;
	}

	public static ThreadLocal<StringBuilder> getNameFormatterBuilder() {
		// Every call creates a new ThreadLocal, so a caller must keep the returned instance to
		// reuse one builder per thread.
		return new ThreadLocal<StringBuilder>() {
			protected StringBuilder initialValue() {
				return new StringBuilder();
			}
		};
	}

	/**
	 * Convert the Process Name labels extracted from Camel methods The following
	 * apply to Process names 1. remove Components defined throgh "@XXX" and "?XXX"
	 * strings
	 * 
	 * @param label
	 * @return
	 */
	private static String removeUnusedComponents(String label) {

		// tunel Dest and URI
		int indexAt = label.indexOf("@");
		// Cuts only when '@' or '?' is past the first character, so "mock_out?x=1" becomes
		// "mock_out", while a label starting with '@' is kept whole.
		if (indexAt > 0) {
			label = label.substring(0, indexAt);
		}

		int indexQuestionMark = label.indexOf("?");
		if (indexQuestionMark > 0) {
			label = label.substring(0, indexQuestionMark);
		}

		return label;
	}

	/**
	 * This method would use the supplied int index and return the next layer.
	 * 
	 * @param i
	 * @return
	 */
	private static String getNextValidLayer(int i, String layers[]) {

		// When i equals layers.length the loop does not run, so asking for index 2 of a two-layer
		// label also yields "Default".
		if (layers.length >= i) {
			for (int j = i; j < layers.length; j++) {
				if (!layers[j].trim().equals("")) {
					return layers[j];
				}
			}
			return "Default";
		}

		return "Default";
	}

	/**
	 * This function returns the route id, taken from the cache or the unit of work.
	 * 
	 * @param data
	 * @return
	 */
	public static String analyzeRoute(InvocationData data) {

		// "undefined" is both the starting value and a marker: a cached "{route}" equal to it
		// counts as unknown, so the unit of work is asked again.
		String routeId = "undefined";

		Object routeIdCached = data.get("{route}");

		if (routeIdCached != null && !routeIdCached.toString().equals(routeId)) {
			routeId = (String) routeIdCached;
		} else {
			Object routeIdObject = getRouteFromUnitOfWork(data);
			if (routeIdObject != null) {
				routeId = (String) routeIdObject;
			}
		}
		// The id is clamped every time, even when it came from the cache; an admitted name is
		// found in the map at once, while an overflow name comes back as "DefaultRoute".
		routeId = applyClamp(routeId, CamelAgentService.getCamelRouteNamesClamp(), routeNamesCounter, routeNamesMap,
				"DefaultRoute");
		data.put("{route}", routeId);
		return routeId;
	}

	/**
	 * This function returns routeId from unit of work
	 * 
	 * @param data
	 * @return
	 */
	public static Object getRouteFromUnitOfWork(InvocationData data) {

		// Tries exchange.getUnitOfWork().getRouteContext().getRoute().getId(); if the unit of work
		// or route context is null, it falls back to matching the exchange's from-endpoint against
		// every route in the context.
		Object routeIdObject = null;

		// This separate key caches the raw, unclamped route id for the same invocation.
		Object routeIdCached = data.get("ROUTE_FROM_UNIT_OF_WORK");
		if (routeIdCached == null) {

			try {
				Object exchange = data.getInvocationParameterAsObject(0);

				Object unitOfWork = ReflectionUtils.invokeMethodOnObject(exchange, "getUnitOfWork", new Class[] {},
						new Object[] {});

				if (unitOfWork != null) {
					Object routeContext = ReflectionUtils.invokeMethodOnObject(unitOfWork, "getRouteContext",
							new Class[] {}, new Object[] {});
					if (routeContext != null) {
						Object routeObject = ReflectionUtils.invokeMethodOnObject(routeContext, "getRoute",
								new Class[] {}, new Object[] {});
						// If the route context exists but getRoute returns null, the result stays
						// null and the endpoint-matching fallback is not tried.
						if (routeObject != null) {
							routeIdObject = ReflectionUtils.invokeMethodOnObject(routeObject, "getId", new Class[] {},
									new Object[] {});
						}
					} else {
						routeIdObject = getRouteId(exchange, data);
					}
				} else {
					routeIdObject = getRouteId(exchange, data);
				}
				// Stored only when no exception occurred; on failure the error is logged and null
				// is returned.
				data.put("ROUTE_FROM_UNIT_OF_WORK", routeIdObject);

			} catch (Exception ex) {
				getLogger().error(getModule(), "Failed to get routeId from unit of work");
				getLogger().debug(ex.getMessage());
			}
		} else {
			routeIdObject = routeIdCached;
		}

		return routeIdObject;
	}

	public static void reportChildRouteMetrics(RouteNodeLinkedList routeNodeList, IAgent agent) {
		// The tail's siblings are leaves whose net time equals their full time, so they are set
		// first; then net times are computed down from the head, and finally reported as a share
		// of the head route's full time.
		RouteInfo lastRouteInfo = routeNodeList.getTail();
		if (lastRouteInfo != null) {
			updateEndRouteTimes(lastRouteInfo);
		}

		calculateActualRouteTimes(routeNodeList.getHead());
		reportRouteActualResponseTimes(agent, routeNodeList.getHead(), getFirstRouteTotalProcessingTime(routeNodeList));
	}

	public static void calculateRouteTimesAndReportChildRouteMetrics(RouteNodeLinkedList routeNodeLinkedList,
			IAgent agent, String currentRouteId, long routeFinishTime) {
		// Called when a route finishes; only if the node that peek returns belongs to that route
		// is it popped and given the finish value as its response time.
		RouteInfo headRouteInfo = routeNodeLinkedList.peek();
		if (headRouteInfo != null && headRouteInfo.getRouteId().equals(currentRouteId)) {
			RouteInfo routeInfo = routeNodeLinkedList.pop();

			if (routeInfo != null) {
				routeInfo.setRouteResponseTime(routeFinishTime);
				RouteInfo headNode = routeNodeLinkedList.getHead();
				// The whole tree is reported only once the node that remains at the head also
				// belongs to the finishing route, so nested children are not reported before their
				// root finishes.
				if (headNode != null && headNode.getRouteId().equals(currentRouteId)) {
					reportChildRouteMetrics(routeNodeLinkedList, agent);
				}
				// A node whose from-endpoint is a seda or vm endpoint gets its child metrics
				// recorded straight away against its parent, or against the list tail when it has
				// no parent.
				if (routeInfo.getFromEndPoint() != null && (routeInfo.getFromEndPoint().contains("SedaEndpoint")
						|| routeInfo.getFromEndPoint().equals("VmEndpoint"))) {
					updateChildResponseTimeForSedaComponent(agent, currentRouteId, routeFinishTime, headRouteInfo,
							routeNodeLinkedList);
				}
			}
		} else { // this batch of nodes are from seda and vm async components that are not root
					// routes

			updateParentResponseTimeForAsyncComponents(headRouteInfo, routeFinishTime, currentRouteId);
		}

	}

	private static void updateParentResponseTimeForAsyncComponents(RouteInfo headRouteInfo, long routeFinishTime,
			String currentRouteId) {
		if (headRouteInfo != null) {
			RouteInfo parentRouteInfo = headRouteInfo.getPrevious();
			if (parentRouteInfo != null && parentRouteInfo.getRouteId().equals(currentRouteId)) {
				parentRouteInfo.setRouteResponseTime(routeFinishTime);
			}
		}
	}

	private static void updateChildResponseTimeForSedaComponent(IAgent agent, String currentRouteId,
			long routeFinishTime, RouteInfo routeInfo, RouteNodeLinkedList routeNodeLinkedList) {
		RouteInfo parentRouteInfo = routeInfo.getPrevious();
		if (parentRouteInfo == null) { // if routeInfo is root, previous would be null. Get the last node.
			parentRouteInfo = routeNodeLinkedList.getTail();
		}
		if (parentRouteInfo != null) {
			// With context "c1", parent "r1" and child "r2" this is
			// "Camel|Context|c1|Route|r1|ChildRoutes|r2", to which each metric suffix is appended.
			final String componentName = CAMEL_CONTEXT + parentRouteInfo.getCamelContext() + ROUTE
					+ parentRouteInfo.getRouteId() + '|' + CHILD_ROUTE + currentRouteId;
			if (getLogger().isDebugEnabled(getModule())) {
				getLogger().debug(getModule(), "CamelUtils:ComponentName for seda/vm component is" + componentName
						+ "---" + routeFinishTime);
			}
			// Here the finish value itself is recorded as processing time, since there is no
			// subtraction of children for this asynchronous case.
			agent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(componentName + ROUTE_INVOCATION_COUNT)
			.ILongAggregatingDataAccumulator_recordDataPoint(routeInfo.getInvocationCount());

			agent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(componentName + ROUTE_PROCESSING_TIME)
				.ILongAggregatingDataAccumulator_recordDataPoint(routeFinishTime);
			// The percentage metric is written as 0 so that all three metrics exist for this child
			// path.
			agent.IAgent_getDataAccumulatorFactory().safeGetIntegerPercentageDataAccumulator(componentName + ROUTE_PROCESSING_PERCENTAGE)
				.IIntegerAggregatingDataAccumulator_recordDataPoint(0);
		}
	}

	private static void updateEndRouteTimes(RouteInfo currentRoute) {
		// A root tail has no previous node, so nothing is set; otherwise every child of the tail's
		// parent, the tail included, gets its full response time as its net time.
		if (currentRoute.getPrevious() != null) {
			List<RouteInfo> endNodes = currentRoute.getPrevious().getNext();
			for (RouteInfo routeInfo : endNodes) {
				routeInfo.setRouteActualResponseTime(routeInfo.getRouteResponseTime());
			}
		}
	}

	/**
	 * Sums full response times, not net ones, of the given nodes; null or an empty list gives 0.
	 */
	private static long getTotalRouteTime(List<RouteInfo> nodes) {
		long routeTime = 0L;
		if (nodes != null && !nodes.isEmpty()) {
			for (RouteInfo routeInfo : nodes) {
				routeTime += routeInfo.getRouteResponseTime();
			}
		}

		return routeTime;
	}

	/**
	 * This function returns the id of the route the exchange came from.
	 * 
	 * @param data
	 * @return
	 */
	public static String getFromRouteId(Object exchange, InvocationData data) {

		String routeId = null;

		// A value already stored under "fromRouteId" is returned without calling the exchange; a
		// failed reflective call leaves the result null.
		Object fromRouteIdCached = data.get("fromRouteId");
		try {
			if (fromRouteIdCached == null) {
				Object routeIdObject = ReflectionUtils.invokeMethodOnObject(exchange, "getFromRouteId", new Class[] {},
						new Object[] {});
				if (routeIdObject != null) {
					routeId = (String) routeIdObject;
				}
			} else {
				routeId = (String) fromRouteIdCached;
			}

		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to get from  routeId from exchange");
			getLogger().debug(ex.getMessage());
		}

		return routeId;
	}

	private static Object getRouteId(Object exchange, InvocationData data) {
		Object routeId = null;
		try {
			Object camelContext = ReflectionUtils.invokeMethodOnObject(exchange, "getContext", new Class[] {},
					new Object[] {});
			List<Object> routeDefinitions = ((List<Object>) ReflectionUtils.invokeMethodOnObject(camelContext, "getRoutes",
					new Class[] {}, new Object[] {}));
			// The loop does not stop at a match, so if several routes share the exchange's
			// from-endpoint, the last one in the list wins.
			for (int i = 0; i < routeDefinitions.size(); i++) {
				Object routeDefinition = routeDefinitions.get(i);
				Object consumer = ReflectionUtils.invokeMethodOnObject(routeDefinition, "getConsumer", new Class[] {},
						new Object[] {});
				Object endPointFromConsumer = ReflectionUtils.invokeMethodOnObject(consumer, "getEndpoint", new Class[] {},
						new Object[] {});
				Object invObject = data.getInvocationParameterAsObject(0);
				Object endPointFromInv = ReflectionUtils.invokeMethodOnObject(invObject, "getFromEndpoint", new Class[] {},
						new Object[] {});
				// Endpoints are compared with equals on the endpoint objects; a null endpoint from
				// the exchange throws, which is logged, and the id found so far is returned.
				if (endPointFromInv.equals(endPointFromConsumer)) {
					routeId = ReflectionUtils.invokeMethodOnObject(routeDefinition, "getId", new Class[] {}, new Object[] {});
				}
			}

			return routeId;
		} catch (Exception ex) {
			getLogger().error(getModule(), "CamelUtils:Failed in getting route Id:" + ex.getMessage());
		}
		return routeId;
	}

	/**
	 * This function returns process label based on the properties.
	 * 
	 * @param data
	 * @return
	 */
	public static String analyzeProcessLabel(InvocationData data) {

		String processLabel = "Default";

		Object processLabelCached = data.get("{processLabel}");
		if (processLabelCached == null) {

			try {

				// A missing probe identification leaves the label null; applyClamp passes null
				// through, so the method can then return null.
				processLabel = (data.getProbeInformation().getProbeIdentification() != null)
						? data.getProbeInformation().getProbeIdentification().getProbeClassName()
						: null;
				if (processLabel != null && processLabel.contains(CAMEL_PROCESSOR_PACKAGE)) {
					// Drops the package prefix and its dot, so
					// "org.apache.camel.processor.SendProcessor" becomes "SendProcessor"; classes
					// outside that package keep their full class name.
					processLabel = processLabel.substring(CAMEL_PROCESSOR_PACKAGE.length() + 1);
					// For a send step, the current route id is put on the inbound message as
					// header "routeName", so the route that sent it can be known downstream.
					if (processLabel.equals("SendProcessor")) {
						Object message = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(0),
								"getIn", new Class[] {}, new Object[] {});
						ReflectionUtils.invokeMethodOnObject(message, "setHeader", new Class[] { String.class, Object.class },
								new Object[] { "routeName", getRouteFromUnitOfWork(data) });
					}
				}
			} catch (Exception e) {
				getLogger().error(getModule(), "Error getting the processor name: " + e.getMessage());
				getLogger().debug(e);
			}
		} else {
			processLabel = (String) processLabelCached;
		}

		// The cached label is clamped again; a name already admitted is returned at once, while an
		// overflow name becomes "DefaultProcess".
		processLabel = applyClamp(processLabel, CamelAgentService.getCamelProcessNamesClamp(), camelProcessorNamesCounter,
				camelProcessorNamesMap, "DefaultProcess");

		data.put("{processLabel}", processLabel);

		return processLabel;
	}

	/**
	 * This function returns process function based on the properties.
	 * 
	 * @param data
	 * @return
	 */
	public static String analyzeProcessFunction(InvocationData data) {

		String processorFunctionName = "Default";

		Object processorFunctionNameCached = data.get("{processFunction}");
		if (processorFunctionNameCached == null) {

			try {
				Object processorObject = data.getInvocationObject();

				// A null invocation object throws here; the exception is logged and "Default" is
				// returned without being cached.
				processorFunctionName = processorObject.toString();

				if (processorFunctionName == null) {
					processorFunctionName = "Default";
					getLogger().warn(getModule(),
							"{processFunction} cannot be retrieved from invocation data; label it as Default");
				} else {
					processorFunctionName = formatToBeResourceSafe(processorFunctionName);
					// For example "sendTo(Endpoint[mock:out?a=1])" is made safe as
					// "sendTo(Endpoint[mock_out?a=1])" and split into "sendTo", "Endpoint",
					// "mock_out?a=1".
					String[] layers = extractLayers(processorFunctionName);

					// A label starting with "sendTo" skips two layers to reach the endpoint, which
					// gives "mock_out" in that example; other labels take the first non-blank
					// layer after the outer one, so "Channel[Filter(x)]" gives "Filter".
					if ((layers.length > 0) && layers[0].equals("sendTo")) {
						processorFunctionName = getNextValidLayer(2, layers);
						processorFunctionName = removeUnusedComponents(processorFunctionName);
					} else {
						processorFunctionName = getNextValidLayer(1, layers);
						processorFunctionName = removeUnusedComponents(processorFunctionName);
					}
				}

				data.put("{processFunction}", processorFunctionName);

			} catch (Exception e) {
				getLogger().error(getModule(), "Error getting process function name: " + e.getMessage());
				getLogger().debug(e);
			}
		} else {
			processorFunctionName = (String) processorFunctionNameCached;
		}

		return processorFunctionName;
	}

	public static String[] extractLayers(String label) {

		// Splits on any of [ ] ( ) { and comma; String.split keeps a leading empty string, as
		// "[a]" gives "" and "a", but drops trailing empty ones.
		return label.split("\\[|\\]|\\(|\\)|\\{|\\,");
	}

	public static String applyClamp(String metricName, int clamp, AtomicInteger counter,
			ConcurrentMap<String, String> clampMap, String defaultName) {
		// A negative clamp turns clamping off, and a null name is returned as null.
		if (clamp >= 0 && metricName != null) {
			String result = metricName, previousValue = "";
			// Names already admitted return without touching the counter, so each distinct name
			// uses at most one slot.
			if (clampMap.containsKey(result)) {
				return result;
			}

			// checkClamp has already taken a slot; when it refuses, the slot is given back and the
			// default name is used. With clamp 3, the fourth new name pushes the counter to 4, is
			// refused, and the counter goes back to 3.
			if (!checkClamp(counter, clamp)) {
				result = defaultName;
				counter.decrementAndGet();
				return result;
			}

			// If another thread admitted the same name between the check and this insert, the slot
			// taken here is returned so the name is counted once.
			previousValue = clampMap.putIfAbsent(result, "");
			if (previousValue != null) {
				counter.decrementAndGet();
			}

			return result;
		}
		return metricName;
	}

	/**
	 * Follows exchange.getUnitOfWork().getRouteContext().getCamelContext() and returns null if any
	 * step is null or throws.
	 */
	private static Object getCamelContextObjectFromUnitOfWork(Object exchange) {
		Object camelContextObj = null;
		try {
			Object unitOfWork = ReflectionUtils.invokeMethodOnObject(exchange, "getUnitOfWork", new Class[] {},
					new Object[] {});
			if (unitOfWork != null) {
				Object routeContext = ReflectionUtils.invokeMethodOnObject(unitOfWork, "getRouteContext", new Class[] {},
						new Object[] {});
				if (routeContext != null) {
					camelContextObj = ReflectionUtils.invokeMethodOnObject(routeContext, "getCamelContext",
							new Class[] {}, new Object[] {});

				}
			}
		} catch (Exception e) {
			getLogger().error(getModule(), "Failed in getting camel context object from unit of work: " + e.getMessage());
			getLogger().debug(e);
		}
		return camelContextObj;
	}

	/**
	 * This function returns the Camel Context.
	 * 
	 * @param data
	 * @return
	 */
	public static String getCamelContext(InvocationData data) {

		Object camelContext = null;
		String camelContextString = "Default";

		// The cache holds the clamped name; when it is empty, the unit of work is tried first and
		// then exchange.getContext().
		camelContext = data.get("CamelContext");
		if (camelContext == null) {

			try {

				Object exchange = data.getInvocationParameterAsObject(0);
				Object camelContextObj = getCamelContextObjectFromUnitOfWork(exchange);

				if (camelContextObj == null) {
					camelContextObj = getCamelContextFromExchange(data);
				}

				if (camelContextObj != null) {
					camelContext = ReflectionUtils.invokeMethodOnObject(camelContextObj, "getName", new Class[] {},
							new Object[] {});
				}
			} catch (Exception ex) {
				getLogger().error(getModule(), "Failed to get camel context from unit of work");
				getLogger().debug(ex.getMessage());
			}
		}

		if (camelContext != null) {
			camelContextString = (String) camelContext;
			// Only a found name is clamped and cached; if none is found, "Default" is returned and
			// nothing is written, so the next call looks again.
			camelContextString = applyClamp(camelContextString, CamelAgentService.getCamelContextNamesClamp(),
					contextNamesCounter, contextNamesMap, "DefaultContext");
			data.put("CamelContext", camelContextString);
		}

		return camelContextString;
	}

	public static Object getCamelContextFromExchange(InvocationData data) {

		Object camelContext = null;

		try {
			Object exchange = data.getInvocationParameterAsObject(0);
			camelContext = ReflectionUtils.invokeMethodOnObject(exchange, "getContext", new Class[] {}, new Object[] {});
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to get camel context from unit of work");
			getLogger().debug(ex.getMessage());
		}

		return camelContext;
	}

	public static String getBundleName(InvocationData data) {

		Object camelBundleName = null;
		String camelBundleNameString = "Default";

		camelBundleName = data.get("CamelBundleName");
		if (camelBundleName == null) {

			try {

				Object exchange = data.getInvocationParameterAsObject(0);

				Object context = getCamelContextObjectFromUnitOfWork(exchange);
				if (context == null) {
					context = getCamelContextFromExchange(data);
				}

				// Contexts whose class is named "DefaultCamelContext" are skipped, as their bundle
				// is not looked up, so the result stays "Default".
				if (context != null && !context.getClass().getSimpleName().equals("DefaultCamelContext")) {
					camelBundleName = getBundleObjectFromContext(context);
				}

			} catch (Exception ex) {
				getLogger().error(getModule(), "Failed to get camel BundleName" + ex.getMessage());
				getLogger().debug(ex.getMessage());
			}
		}

		if (camelBundleName != null) {
			camelBundleNameString = (String) camelBundleName;
		}

		return camelBundleNameString;
	}

	public static Object getBundleObjectFromContext(Object context) {
		Object camelBundleName = null;
		try {
			// Reads a field named bundleContext declared on the context's own class, then asks
			// bundleContext.getBundle().getHeaders() for the "Bundle-Name" header; any null along
			// the way or any exception yields null.
			Object bundleContext = ReflectionUtils.getFieldValueOfObject(context.getClass(), context, "bundleContext");
			if (bundleContext != null) {

				Object bundle = ReflectionUtils.invokeMethodOnObject(bundleContext, "getBundle", new Class[] {},
						new Object[] {});

				if (bundle != null) {

					Object headers = ReflectionUtils.invokeMethodOnObject(bundle, "getHeaders", new Class[] {},
							new Object[] {});

					if (headers != null) {

						camelBundleName = ReflectionUtils.invokeMethodOnObject(headers, "get", new Class[] { Object.class },
								new Object[] { "Bundle-Name" });

					}

				}

			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed in getBundleObjectFromContext" + ex.getMessage());
			getLogger().debug(ex.getMessage());
		}
		return camelBundleName;
	}

	private static boolean checkClamp(AtomicInteger counter, int configuredClampValue) {

		// Increments first and judges the new count: below the clamp, or equal to it, the name is
		// admitted. Equal also logs that the limit was reached, so with clamp 3 the third name is
		// admitted with the message and the fourth is refused.
		if (configuredClampValue >= 0) {

			int currentClampValue = counter.incrementAndGet();

			if (currentClampValue >= configuredClampValue) {
				if (currentClampValue == configuredClampValue) {
					getLogger().info("Camel Process/Route/Context name metric clamp of " + configuredClampValue
							+ " reached, All metics will now report under the Default group.");
					return true;
				}
				return false;
			}
		}

		return true;
	}

	public static void reportRouteActualResponseTimes(IAgent agent, RouteInfo currentRoute,
			long totalRouteProcessingTime) {
		// Walks the tree depth-first; for every parent-child pair it records the child's
		// invocation count, net processing time and net share of totalRouteProcessingTime.
		if (currentRoute == null) {
			return;
		}

		try {
			String childRouteId = null;

			String currentRouteId = currentRoute.getRouteId();
			List<RouteInfo> childRouteInfos = currentRoute.getNext();
			if (childRouteInfos == null) {
				return;
			}

			RouteInfo childRouteInfo = null;
			// Metrics are skipped for a pair when the parent has no id or context, but the walk
			// still recurses into that child.
			for (int index = 0; index < childRouteInfos.size(); index++) {
				childRouteInfo = childRouteInfos.get(index);
				if (childRouteInfo != null && currentRouteId != null) {
					childRouteId = childRouteInfo.getRouteId();

					if (currentRoute.getCamelContext() != null) {
						final String componentName = CAMEL_CONTEXT + currentRoute.getCamelContext() + ROUTE + currentRouteId
								+ '|' + CHILD_ROUTE + childRouteId;

						agent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(componentName + ROUTE_INVOCATION_COUNT)
							.ILongAggregatingDataAccumulator_recordDataPoint(childRouteInfo.getInvocationCount());
					

						agent.IAgent_getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(componentName + ROUTE_PROCESSING_TIME)
							.ILongAggregatingDataAccumulator_recordDataPoint(childRouteInfo.getRouteActualResponseTime());
						

						if (getLogger().isDebugEnabled(getModule())) {
							getLogger()
									.debug("CamelUtils:Route Processing Time after subtracting :" + currentRouteId + "----"
											+ childRouteId + "-------" + childRouteInfo.getRouteActualResponseTime()
											+ "----" + totalRouteProcessingTime);
						}

						// The share is 0 unless the total is positive. For example a child net
						// time of 25 against a total of 200 gives 12.5, which Math.round makes 13.
						float roundedRoutePercentage = 0;

						if (totalRouteProcessingTime > 0) {
							float routePercentage = ((((float) childRouteInfo.getRouteActualResponseTime())
									/ (float) totalRouteProcessingTime) * 100);
							roundedRoutePercentage = Math.round(routePercentage);
						}
						
						agent.IAgent_getDataAccumulatorFactory().safeGetIntegerPercentageDataAccumulator(componentName + ROUTE_PROCESSING_PERCENTAGE)
							.IIntegerAggregatingDataAccumulator_recordDataPoint((int) roundedRoutePercentage);
						

						if (getLogger().isDebugEnabled(getModule())) {
							getLogger().debug(getModule(),
									"CamelUtils:Child Route Processing Time in percentage :" + currentRouteId + "----"
											+ childRouteId + "---" + ((int) roundedRoutePercentage));
						}
						
					}
				}
				// Recursion is per child inside the loop, so grandchildren are reported under
				// their own parent's path, not the root's.
				reportRouteActualResponseTimes(agent, childRouteInfo, totalRouteProcessingTime);

			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to report child routes response time");
			getLogger().debug(ex);
		}
	}

	public static void calculateActualRouteTimes(RouteInfo currentRoute) {
		if (currentRoute == null) {
			return;
		}

		try {
			List<RouteInfo> childRouteInfos = currentRoute.getNext();
			if (childRouteInfos == null) {
				// A leaf with a null child list keeps its full time as its net time.
				currentRoute.setRouteActualResponseTime(currentRoute.getRouteResponseTime());
				if (getLogger().isDebugEnabled(getModule())) {
					getLogger().debug(getModule(),
							"CamelUtils:RouteInfo of currentroute in calculateActualRouteTimes:" + currentRoute);
				}
				return;
			}

			long childRoutesTotalTime = getTotalRouteTime(childRouteInfos);
			// Net time is the full time minus the full times of direct children only; a parent of
			// 100 with children of 30 and 20 gets 50, and each child then subtracts its own
			// children.
			currentRoute.setRouteActualResponseTime(currentRoute.getRouteResponseTime() - childRoutesTotalTime);

			if (getLogger().isDebugEnabled(getModule())) {
				getLogger().debug(getModule(), "CamelUtils:RouteInfo in calculateActualRouteTimes:" + currentRoute);
			}

			RouteInfo childRouteInfo = null;
			for (int index = 0; index < childRouteInfos.size(); index++) {
				childRouteInfo = childRouteInfos.get(index);
				calculateActualRouteTimes(childRouteInfo);
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute calculateActualRouteTimes");
			getLogger().debug(ex);
		}
	}

	private static long getFirstRouteTotalProcessingTime(RouteNodeLinkedList routeNodeList) {
		long totalRouteProcessingTime = 0;
		RouteInfo headRouteInfo = routeNodeList.getHead();
		if (headRouteInfo != null) {
			// The head route's full time is the denominator for every percentage; an empty list
			// gives 0, which makes every reported share 0.
			totalRouteProcessingTime = headRouteInfo.getRouteResponseTime();
		}

		return totalRouteProcessingTime;
	}

	private static void reportRouteTimeInPercentage(RouteInfo currentRoute, long totalRouteProcessingTime,
			IAgent agent, RouteNodeLinkedList routeNodeList) {
		if (currentRoute == null) {
			return;
		}

		try {

			// Unlike the child report, this share is for each route on its own path,
			// Camel|Context|<context>|Route|<id>, and it also recurses through every descendant.
			float routePercentage = ((((float) currentRoute.getRouteActualResponseTime())
					/ (float) totalRouteProcessingTime) * 100);
			float roundedRoutePercentage = Math.round(routePercentage);
			if (currentRoute.getCamelContext() != null) {
				final String componentName = CAMEL_CONTEXT + currentRoute.getCamelContext() + ROUTE
						+ currentRoute.getRouteId();

				agent.IAgent_getDataAccumulatorFactory().safeGetIntegerPercentageDataAccumulator(componentName + ROUTE_PROCESSING_PERCENTAGE)
					.IIntegerAggregatingDataAccumulator_recordDataPoint((int) roundedRoutePercentage);
				

				if (getLogger().isDebugEnabled(getModule())) {
					getLogger().debug(getModule(),
							"CamelUtils:Each Route Processing Time in percentage :" + currentRoute.getRouteId() + "----"
									+ currentRoute.getCamelContext() + "---" + (int) roundedRoutePercentage);
				}
			}

			List<RouteInfo> childRouteInfos = currentRoute.getNext();
			if (childRouteInfos == null) {
				return;
			}

			RouteInfo childRouteInfo = null;
			for (int index = 0; index < childRouteInfos.size(); index++) {
				childRouteInfo = childRouteInfos.get(index);
				reportRouteTimeInPercentage(childRouteInfo, totalRouteProcessingTime, agent, routeNodeList);
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute reportRouteTimeInPercentage");
			getLogger().debug(ex);
		}
	}

	public static String getExchangeFromEndPoint(Object exchange) {
		String fromEndPointString = "Default";
		try {
			Object fromEndPointObj = ReflectionUtils.invokeMethodOnObject(exchange, "getFromEndpoint", new Class[] {},
					new Object[] {});
			// Returns the endpoint's simple class name, not its URI, or "Default" when there is
			// none or the call throws.
			if (fromEndPointObj != null && fromEndPointObj.getClass() != null) {
				fromEndPointString = fromEndPointObj.getClass().getSimpleName();
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute getExchangeFromEndPoint");
			getLogger().debug(ex);
		}
		return fromEndPointString;
	}

	public static String getFileConsumerPath(InvocationData data) {
		String fileConsumerPath = "Default";
		try {
			Object exchange = data.getInvocationParameterAsObject(0);
			if (exchange != null) {
				Object endPoint = ReflectionUtils.invokeMethodOnObject(exchange, "getFromEndpoint", new Class[] {},
						new Object[] {});
				if (endPoint != null) {
					Object fileConsumerObject = ReflectionUtils.invokeMethodOnObject(endPoint, "getEndpointUri",
							new Class[] {}, new Object[] {});
					if (fileConsumerObject != null) {
						fileConsumerPath = (String) fileConsumerObject;
						fileConsumerPath = fileConsumerPath.substring(7);
						int index = fileConsumerPath.indexOf('?');
						if (index != -1) {
							fileConsumerPath = fileConsumerPath.substring(0, index);
						}
						fileConsumerPath = fileConsumerPath.replace(':', '/');
						fileConsumerPath = formatToBeResourceSafe(fileConsumerPath);
						// Turns each URL-encoded backslash into a forward slash after the
						// illegal-character pass.
						if (fileConsumerPath.contains("%5C")) {
							fileConsumerPath = fileConsumerPath.replaceAll("%5C", "/");
						}
					}
				}
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute getFileConsumerPath");
			getLogger().debug(ex);
		}
		return fileConsumerPath;
	}

	public static String getFileConsumerAppName(InvocationData data) {
		String fileConsumerPath = "FileCosnumer";
		try {
			String bundleName = getBundleName(data);
			// Falls back to the fixed label when no bundle name is found, which includes the
			// "Default" that getBundleName returns.
			if (bundleName != null && !bundleName.equals("Default")) {
				fileConsumerPath = bundleName;
			}
		} catch (Exception ex) {
			getLogger().error(getModule(), "Failed to execute getFileConsumerPath");
			getLogger().debug(ex);
		}
		return fileConsumerPath;
	}

	public static void updateApplicationNameInCallBack(InvocationData data, Map map,
			CamelWilyRouteObject camelWilyRouteObj) {
		try {
			// A bundle name cached on the invocation takes priority over the route object's
			// application name; if neither exists, the map is left unchanged.
			if (data.get("CamelBundleName") != null) {
				String bundleName = (String) data.get("CamelBundleName");
				if (getLogger().isDebugEnabled(getModule())) {
					getLogger().debug(getModule(), "DefaultChannelTracer:BundleName in callback" + bundleName);
				}
				map.put("applicationKey", bundleName);
			} else if (camelWilyRouteObj != null) {
				String applicationName = camelWilyRouteObj.getApplicationName();
				if (applicationName != null) {
					if (getLogger().isDebugEnabled(getModule())) {
						getLogger().info("DefaultChannelTracer:ApplicationName in callback:" + applicationName);
					}
					map.put("applicationKey", applicationName);
				}
			}
		} catch (Exception e) {
			getLogger().error(getModule(),
					"DefaultChannelTracer:Error in IInvocationDataParameterCallback_addParameters: " + e.getMessage());
			getLogger().debug(e);
		}
	}

	public static boolean ifPropertyPresent(Set<String> properties, String propertyName) {
		// A null set throws here rather than returning false.
		if (properties.contains(propertyName)) {
			return true;
		}
		return false;
	}

	public static Set<String> getAllFields(Class<?> type) {
		Set<String> fields = new HashSet<>();
		// getDeclaredFields lists only the fields declared on this class, of any visibility, and
		// leaves out inherited ones.
		for (Field field : type.getDeclaredFields()) {
			fields.add(field.getName());
		}
		return fields;
	}

}
