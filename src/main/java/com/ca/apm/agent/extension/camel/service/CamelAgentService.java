/*
 * Holds the Camel extension's hot-configurable settings in static state that the tracers read: two
 * sets of processor exclusion patterns and three name clamp values. On agent start, initialize
 * registers five configuration properties with the agent's configuration manager, guarded by the
 * initialized flag. Each property's set override copies the new value into the matching static
 * field. The exclusion sets are CopyOnWriteArraySets, so tracers can iterate them while an update
 * adds and removes entries.
 */
package com.ca.apm.agent.extension.camel.service;

import com.ca.apm.agent.extension.camel.constants.CamelConstants;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IAgentService;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.ConfigurationProperty;
import com.wily.util.properties.hot.StringSetConfigurationProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CamelAgentService implements IAgentService {
	private static IModuleFeedbackChannel logger = CamelUtils.getLogger();
	
	private static boolean initialized = false;
	
	/**
	 * These patterns stay in the name exclusion set whatever the configuration says, because
	 * setExcludeProcessorList never removes a default.
	 */
	private static final List<String> DEFAULT_EXCLUDED_PROCESSOR_NAMES = Arrays.asList(new String [] {"DelegateSyncProcessor.*","DelegateAsyncProcessor.*"});

	private static Set<String> excludedProcessorNameList = new CopyOnWriteArraySet<String>(DEFAULT_EXCLUDED_PROCESSOR_NAMES);
	
	/**
	 * These function-exclusion patterns are kept through every update, in the same way as the name
	 * defaults.
	 */
	private static final List<String> DEFAULT_EXCLUDED_PROCESSOR_FUNCTIONS = Arrays.asList(new String [] {"EvaluateExpressionProcessor.*","RecipientList.*","TransformProcessor.*"});

	private static Set<String> excludedProcessorFuncList = new CopyOnWriteArraySet<String>(DEFAULT_EXCLUDED_PROCESSOR_FUNCTIONS);

	/**
	 * Each clamp stays -1 until its property's set receives a non-empty String; the getters below
	 * return the current value directly.
	 */
	private static volatile int camelProcessNamesClamp = -1;
	private static volatile int camelRouteNamesClamp = -1;
	private static volatile int camelContextNamesClamp = -1;
	
	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	@SuppressWarnings("rawtypes")
	public void IAgentService_startService(IAgent agent, Map properties) throws Exception
	{
		logger.info(CamelUtils.getModule(), "CamelAgentService:Starting Apache Camel Extension");
		if(!initialized)
		{
			initialize(agent);
		}
	}
	
	public static void initialize(IAgent agent) {
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();

		// The anonymous override sends each configuration change to setExcludeProcessorList, which
		// merges it with the defaults.
		final StringSetConfigurationProperty processorExcludeList = new StringSetConfigurationProperty("introscope.agent.camel.processor.name.exclude.list", Collections.emptySet(),
				"CamelProcessorExcludeList", "", true, true, agent.IAgent_getModuleFeedback(), CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
			@SuppressWarnings("unchecked")
			public void set(Object newProcessorExcludeList) {
				setExcludeProcessorList((Set<String>) newProcessorExcludeList);
			}
		};

		final StringSetConfigurationProperty processorFuncExcludeList = new StringSetConfigurationProperty("introscope.agent.camel.processor.function.exclude.list", Collections.emptySet(),
				"CamelProcessorFunctionExcludeList", "", true, true, agent.IAgent_getModuleFeedback(), CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
			@SuppressWarnings("unchecked")
			public void set(Object newProcessorFuncExcludeList) {
				setExcludeProcessorFunctionList((Set<String>) newProcessorFuncExcludeList);
			}
		};

		cm.add(processorExcludeList, true);
		cm.add(processorFuncExcludeList, true);

		// The default comes from CamelConstants, but the static field changes only when set
		// receives a non-empty String. Integer.parseInt throws NumberFormatException for
		// non-numeric text before the assignment runs, so the previous clamp stays in place.
		ConfigurationProperty cpProcess= new ConfigurationProperty("introscope.agent.apachecamel.processlabel.clamp", Integer.valueOf(CamelConstants.CAMEL_PROCESSOR_DEFAULT_CLAMP_VALUE), "Hot_Property_Configuration_Property", null, true, false, agent.IAgent_getModuleFeedback(),
				CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
			public final void set(Object value) {
				if (value instanceof String && ((String) value).length() > 0) {
					camelProcessNamesClamp = Integer.parseInt((String) value);
					CamelUtils.getLogger().info(CamelUtils.getModule(), new StringBuilder("CamelAgentService:Camel Process Clamp Value will be updated with value:").append(camelProcessNamesClamp).toString());
					
				}
			}
		};
		cm.add(cpProcess);

		ConfigurationProperty cpRoute = new ConfigurationProperty("introscope.agent.apachecamel.route.clamp", Integer.valueOf(CamelConstants.CAMEL_ROUTE_DEFAULT_CLAMP_VALUE), "Hot_Property_Configuration_Property", null, true, false, agent.IAgent_getModuleFeedback(),
				CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
			public final void set(Object value) {
				if (value instanceof String && ((String) value).length() > 0) {
					camelRouteNamesClamp = Integer.parseInt((String) value);
					CamelUtils.getLogger().info(CamelUtils.getModule(), new StringBuilder("CamelAgentService:Camel Route Clamp Value will be updated with value:").append(camelRouteNamesClamp).toString());
				}
			}
		};
		cm.add(cpRoute);

		ConfigurationProperty cpContext = new ConfigurationProperty("introscope.agent.apachecamel.context.clamp", Integer.valueOf(CamelConstants.CAMEL_CONTEXT_DEFAULT_CLAMP_VALUE), "Hot_Property_Configuration_Property", null, true, false, agent.IAgent_getModuleFeedback(),
				CamelUtils.getModule(), agent.IAgent_getStringLocalizer()) {
			public final void set(Object value) {
				if (value instanceof String && ((String) value).length() > 0) {
					camelContextNamesClamp = Integer.parseInt((String) value);
					CamelUtils.getLogger().info(CamelUtils.getModule(), new StringBuilder("CamelAgentService:Camel Context Clamp Value will be updated with value:").append(camelContextNamesClamp).toString());
				}
			}
		};
		cm.add(cpContext);
		// The flag is set only after all five properties are registered, and
		// IAgentService_startService skips initialize once it is true.
		initialized = true;
	}

	public static int getCamelProcessNamesClamp() {
		return camelProcessNamesClamp;
	}

	public static int getCamelRouteNamesClamp() {
		return camelRouteNamesClamp;
	}
	
	public static int getCamelContextNamesClamp() {
		return camelContextNamesClamp;
	}

	/**
	 * Replaces the configured patterns while keeping the defaults: new entries are added first,
	 * then any entry found in neither the new set nor the defaults is removed. Example: {defaults,
	 * "Foo.*"} updated with {"Bar.*"} becomes {defaults, "Bar.*"}. An empty update resets the set
	 * to the defaults only.
	 */
	private static void setExcludeProcessorList(Set<String> processorNameList)
	{
		if (!processorNameList.isEmpty()) {
			for (String processName : processorNameList) {
				excludedProcessorNameList.add(processName);
				if (logger.isDebugEnabled(CamelUtils.getModule())) {
					logger.info(CamelUtils.getModule(),
							new StringBuilder("Processor Names which are excluded from metric path are: ").append(excludedProcessorNameList).toString());
				}
			}
		}
		// Because adding happens before removing, a pattern present in both the old and the new
		// configuration stays in the set throughout the update.
		excludedProcessorNameList.removeIf(processName -> !processorNameList.contains(processName) && !DEFAULT_EXCLUDED_PROCESSOR_NAMES.contains(processName));
	}
	
	/**
	 * Applies the same add-then-prune merge as setExcludeProcessorList, here to the
	 * function-exclusion set and its defaults.
	 */
	private static void setExcludeProcessorFunctionList(Set<String> processorFuncList)
	{
		if (!processorFuncList.isEmpty()) {
			for (String processFunctionName : processorFuncList) {
				excludedProcessorFuncList.add(processFunctionName);
				if (logger.isDebugEnabled(CamelUtils.getModule())) {
					logger.debug(CamelUtils.getModule(),
							new StringBuilder("Processor Names for which functions are excluded from metric path : ").append(excludedProcessorFuncList).toString());
				}
			}
		}
		excludedProcessorFuncList.removeIf(processFunctionName -> !processorFuncList.contains(processFunctionName) && !DEFAULT_EXCLUDED_PROCESSOR_FUNCTIONS.contains(processFunctionName));
	}
	
	/**
	 * Returns the live shared set, not a copy. Iterating a CopyOnWriteArraySet walks a snapshot,
	 * so concurrent updates do not disturb a loop over it.
	 */
	public static Set<String> getExcludedProcessorList()
	{
		return excludedProcessorNameList;
	}
	
	public static Set<String> getExcludedProcessorFunctionList()
	{
		return excludedProcessorFuncList;
	}

	public static boolean isCamelAgentInitialized()
	{
		return initialized;
	}
}
