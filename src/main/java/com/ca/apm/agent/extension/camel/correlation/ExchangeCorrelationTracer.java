/*
 * Keeps a correlation id on each Camel exchange and shares route and application context across
 * processes. When a trace starts it reads the exchange's CorID property. If the property is
 * present and differs from the cached id, it builds a CorrelationId from it and, for SEDA or VM
 * endpoints, writes a stripped outgoing id back. If the property is absent, it creates and stores
 * a new id, then fills in the start route and application name by reconciling the route object
 * from ExchangeHelper with the cross-process cache. All work happens in startTrace; any exception
 * is logged, not thrown.
 */
package com.ca.apm.agent.extension.camel.correlation;

import com.ca.apm.agent.extension.camel.constants.CamelConstants;
import com.ca.apm.agent.extension.camel.tracer.ExchangeHelper;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.CamelWilyRouteObject;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;

public class ExchangeCorrelationTracer extends ASingleInstanceTracerFactory {

	public ExchangeCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationdata) {
		// Parameter 0 of the traced call is taken as the exchange; a null exchange skips all work.
		Object exchange = invocationdata.getInvocationParameterAsObject(0);

		if (exchange != null) {
			try {
				Object result = ReflectionUtils.invokeMethodOnObject(exchange, CamelConstants.GET_PROPERTY,
						new Class[] { String.class }, new Object[] { CamelConstants.CORID });
				String fromEndPoint = CamelUtils.getExchangeFromEndPoint(exchange);
				if (result != null) {
					// Only the first comma-separated part is compared with the cached id; an empty
					// string yields one empty element, but a value made only of commas yields none
					// and the index throws into the catch block, as does a non-String value at the
					// cast.
					String[] resultArray = ((String) result).split(",");
					String correlationId = resultArray[0];
					SharedCrossProcessData crossProcessData = getComponentTracer().getCrossProcessDataCache();
					// Example: property "abc,xyz" with cached id "abc" does nothing; with a cached
					// id of "def" or none, a CorrelationId is built from the whole "abc,xyz" text.
					if (crossProcessData.getCorrelationID() == null
							|| !crossProcessData.getCorrelationID().equals(correlationId)) {
						CorrelationId crossProcessCorrelationId = new CorrelationId((String) result);
						// Matches by substring for SedaEndpoint and by whole string for
						// VmEndpoint; either way the property is replaced with the stripped
						// outgoing form of the id just built.
						if (fromEndPoint != null && (fromEndPoint.contains("SedaEndpoint") || fromEndPoint.equals("VmEndpoint")) ) {
							String corrString = crossProcessCorrelationId.getOutgoingCorrelationIdStrippedForHeader();
							ReflectionUtils.invokeMethodOnObject(exchange, CamelConstants.SET_PROPERTY,
									new Class[] { String.class, Object.class },
									new Object[] { CamelConstants.CORID, corrString });

						}
					}

				} else {

					// No CorID yet: a new id is stored on the exchange, so later traced calls on
					// the same exchange take the first branch.
					String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
					ReflectionUtils.invokeMethodOnObject(exchange, CamelConstants.SET_PROPERTY,
							new Class[] { String.class, Object.class },
							new Object[] { CamelConstants.CORID, correlationId });
					// Route and application context are set up only on this first sighting of the
					// exchange.
					updateStartRouteIdForSharedCrossProcess(invocationdata, exchange);
					updateApplicationNameForSharedCrossProcess(exchange);
				}

			} catch (Exception e) {
				// Any reflection or cast failure is logged at error level with only its message,
				// and the full exception at debug level.
				CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeCorrelationTracer:Error reading correlation information: " + e.getMessage());
				CamelUtils.getLogger().debug(e);
			}
		}

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Nothing happens when the traced call ends; all state is set in startTrace.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationdata) {

	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// The tracer never reports itself as shut off.
		return false;
	}

	/**
	 * With no incoming start route in the cache, the route object's first route is filled from the
	 * unit of work and published outward, but only while still unset; with an incoming one, it
	 * overwrites the route object's first route. A null cache or route object leaves both
	 * untouched.
	 */
	private void updateStartRouteIdForSharedCrossProcess(InvocationData invocationdata, Object exchange) {
		String firstRouteName = null;
		try {
			CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
			if (getComponentTracer().getCrossProcessDataCache() != null
					&& getComponentTracer().getCrossProcessDataCache().getStringParamIn(CamelConstants.CAMEL_START_ROUTE) == null) {
				if (camelWilyRouteObj != null && camelWilyRouteObj.getFirstRoute() == null) {
					updateStartRouteOnCrossProcessCache(invocationdata, camelWilyRouteObj);
				}
			} else if (getComponentTracer().getCrossProcessDataCache() != null && camelWilyRouteObj != null) {
				firstRouteName = getComponentTracer().getCrossProcessDataCache()
						.getStringParamIn(CamelConstants.CAMEL_START_ROUTE);
				// The message is logged at info level, but only when debug is enabled for the
				// module.
				if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
					CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Start RouteID from cross process cache is :" + firstRouteName);
				}
				camelWilyRouteObj.setFirstRoute(firstRouteName);
			}
		} catch (Exception ex) {
			CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeCorrelationTracer:Error in updateStartRouteIdForSharedCrossProcess: " + ex.getMessage());
			CamelUtils.getLogger().debug(ex);
		}

	}

	private void updateStartRouteOnCrossProcessCache(InvocationData invocationdata,
			CamelWilyRouteObject camelWilyRouteObj) {
		// A route id that is not a String fails the cast below and reaches the caller's handler; a
		// null id leaves both the route object and the cache unchanged.
		Object currentRouteId= CamelUtils.getRouteFromUnitOfWork(invocationdata);
		if (currentRouteId != null) {
			String firstRouteName = (String) currentRouteId;
			camelWilyRouteObj.setFirstRoute(firstRouteName);
			if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
				CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Updating  start routeId in cross process cache:" + firstRouteName);
			}
			// Added as an outgoing parameter under the same key that the caller's else branch
			// reads as incoming.
			getComponentTracer().getCrossProcessDataCache().addParamOut(CamelConstants.CAMEL_START_ROUTE, firstRouteName);

		}
	}

	/**
	 * Same reconciliation as for the start route, using the applicationKey parameter and the route
	 * object's application name instead.
	 */
	private void updateApplicationNameForSharedCrossProcess(Object exchange) {
		String applicationName = null;
		try {
			CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
			if (getComponentTracer().getCrossProcessDataCache() != null
					&& getComponentTracer().getCrossProcessDataCache()
							.getStringParamIn(CamelConstants.CAMEL_APPLICATION_NAME_ATTR_KEY) == null) {
				if (camelWilyRouteObj != null && camelWilyRouteObj.getApplicationName() == null) {
					updateApplicationNameOnCrossProcessCache(camelWilyRouteObj, exchange);
				}
			} else if (getComponentTracer().getCrossProcessDataCache() != null && camelWilyRouteObj != null) {
				applicationName = getComponentTracer().getCrossProcessDataCache()
						.getStringParamIn(CamelConstants.CAMEL_APPLICATION_NAME_ATTR_KEY);
				if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
					CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:ApplicationName from cross process cache is :" + applicationName);
				}
				camelWilyRouteObj.setApplicationName(applicationName);
			}
		} catch (Exception ex) {
			CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeCorrelationTracer:Error in updateApplicationNameForSharedCrossProcess: " + ex.getMessage());
			CamelUtils.getLogger().debug(ex);
		}

	}

	/**
	 * Jetty is tested first, so text containing both Jetty and File yields JettyServer; for
	 * example "FileEndpoint[...]" gives FileCosnumer. When neither matches, Default is still
	 * published to the cache, but the route object keeps its null application name.
	 */
	private void updateApplicationNameOnCrossProcessCache(CamelWilyRouteObject camelWilyRouteObj, Object exchange) {
		String fromEndPoint = CamelUtils.getExchangeFromEndPoint(exchange);
		String applicationName = CamelConstants.DEFAULT;
		if (fromEndPoint != null && fromEndPoint.contains("Jetty")) {
			applicationName = CamelConstants.JETTY_SERVER;
			camelWilyRouteObj.setApplicationName(applicationName);
			if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
				CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Updating  application name in cross process cache:" + applicationName);
			}
		} else if (fromEndPoint != null && fromEndPoint.contains("File")) {
			applicationName = CamelConstants.FILE_CONSUMER;
			camelWilyRouteObj.setApplicationName(applicationName);
			if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
				CamelUtils.getLogger().info(CamelUtils.getModule(), "ExchangeCorrelationTracer:Updating  application name in cross process cache:" + applicationName);
			}
		}

		getComponentTracer().getCrossProcessDataCache().addParamOut(CamelConstants.CAMEL_APPLICATION_NAME_ATTR_KEY,
				applicationName);
	}

}
