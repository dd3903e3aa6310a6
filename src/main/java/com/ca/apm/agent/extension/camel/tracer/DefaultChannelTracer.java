/*
 * Traces Camel channel invocations whose async callback class is allowed, timing each route and
 * recording it on the exchange. ITracer_startTrace filters by the exact invocation class name and
 * by the callback's simple name. It then starts the blame-point trace, sets a flag in the
 * InvocationData and pushes a RouteInfo onto the list kept in the exchange's CamelWilyRouteObj
 * property through ExchangeHelper. ITracer_finishTrace acts only when that flag is set, passing
 * the elapsed time and the route list to CamelUtils for metric reporting. The registered parameter
 * callback later adds the exchange's first route id and application name to the trace parameters.
 */
package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.CamelWilyRouteObject;
import com.ca.apm.agent.extension.camel.util.RouteNodeLinkedList;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Track metrics and call flow for camel routes and all its child route and auto naming of the ATTN
 */
public class DefaultChannelTracer
        extends BlamePointTracer
        implements IInvocationDataParameterCallback {

    /**
     * Computed once per tracer instance by the inherited calculateReentrancyLevel from kNone, and
     * returned unchanged by ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReEntryLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    /**
     * Key in the InvocationData under which startTrace stores TRUE; finishTrace uses it to tell
     * traced invocations from those that were filtered out.
     */
    private static final String CHANNEL_ROUTE_PROCESSOR = "DefaultChannelTracer";
    //Only invocations on this router class are traced
    private static final String DEFAULT_CHANNEL_CLASS_NAME = "org.apache.camel.processor.interceptor.DefaultChannel";
    /**
     * Holds simple class names, not fully qualified ones, because startTrace compares them against
     * getSimpleName of the callback.
     */
    private Set<String> allowedCallBack = new HashSet<String>();


    public DefaultChannelTracer(IAgent agent_, AttributeListing parameters_, ProbeIdentification probeIdentification_,
                                Object sampleTracedObject_) {
        super(agent_, parameters_, probeIdentification_, sampleTracedObject_);
        // A null or empty value falls back to the CamelUtils defaults.
        String allowedCallBackValue = parameters_.get("allowed_callback");
        //Configured callback classes take precedence over the defaults
        if (allowedCallBackValue != null && !allowedCallBackValue.isEmpty()) {
            // Trimming first and then splitting on commas with optional surrounding whitespace
            // turns " A , B " into the two names A and B.
            allowedCallBack.addAll(Arrays.asList(allowedCallBackValue.trim().split("\\s*,\\s*")));
        } else {
            allowedCallBack.addAll(CamelUtils.getAllowedCallBackClasses());
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        try {
            Object invocationObject = data.getInvocationObject();

            if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule()) && invocationObject != null) {
                CamelUtils.getLogger().debug(CamelUtils.getModule(), "DefaultChannelTracer:Invocation object inside ITracer_startTrace:" + invocationObject.getClass().getName());
            }
            // A null object ends the method without tracing, and so does any other class; because
            // names are compared exactly, this includes subclasses of DefaultChannel.
            if (invocationObject == null || !invocationObject.getClass().getName().equals(DEFAULT_CHANNEL_CLASS_NAME)) {
                return;
            }

            // Parameter 0 is taken as the Camel exchange and parameter 1, when present, as the
            // async callback; a call with one argument leaves callback null and is skipped below.
            Object exchange = data.getInvocationParameterAsObject(0);
            Object callback = null;
            if (data.getInvocationParameterCount() > 1) {
                callback = data.getInvocationParameterAsObject(1);
            }
            if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule()) && callback != null) {
                CamelUtils.getLogger().debug(CamelUtils.getModule(), "DefaultChannelTracer:Callback inside ITracer_startTrace:" + callback.getClass().getName());
            }
            // An unlisted or missing callback leaves no trace, no flag and no route entry.
            if (callback == null || !allowedCallBack.contains(callback.getClass().getSimpleName())) {
                return;
            }

            // The route id comes from the unit of work and is cast to String later; without one
            // nothing is started, so finishTrace also does nothing.
            Object routeIdObject = CamelUtils.getRouteFromUnitOfWork(data);
            if (routeIdObject != null) {
                // getWallClockElapsedTime in finishTrace measures from this point, so it must be
                // stored before the blame-point trace starts.
                data.storeWallClockStartTime();
                super.ITracer_startTrace(tracerIndex, data);
                // Set only after the trace has started, so finishTrace closes only traces opened
                // here.
                data.put(CHANNEL_ROUTE_PROCESSOR, Boolean.TRUE);

                String camelContext = CamelUtils.getCamelContext(data);
                // Adds this route to the exchange's route list and records it as the first route
                // when none is set, which the parameter callback reports later.
                updateRouteOnExchange(exchange, routeIdObject, camelContext, data);

                //only if one of the above conditions are true then add the callback
                data.setParameterCallback(this);
            }
        } catch (Exception ex) {
            //To be safe if any exceptions need to catch and eat it
            CamelUtils.getLogger().error(CamelUtils.getModule(), "DefaultChannelTracer:Failed to start ITracer_startTrace");
            // Exceptions inside the try are logged and swallowed rather than passed to the
            // intercepted Camel call.
            CamelUtils.getLogger().debug(ex);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        Object routeProcessing = data.get(CHANNEL_ROUTE_PROCESSOR);
        Object exchange = data.getInvocationParameterAsObject(0);
        // Invocations rejected by startTrace carry no flag and skip all work here.
        if (routeProcessing != null && ((Boolean) routeProcessing).equals(Boolean.TRUE)) {

            try {

                // The blame-point trace is finished before the route lookup, so it closes even
                // when no route id is found below.
                super.ITracer_finishTrace(tracerIndex, data);
                Object routeIdObject = CamelUtils.getRouteFromUnitOfWork(data);

                if (routeIdObject == null) {
                    return;
                }

                // Time since storeWallClockStartTime in startTrace, passed as the route's finish
                // time to the metric calculation.
                long routeFinishTime = data.getWallClockElapsedTime();

                String currentRouteId = (String) routeIdObject;

                if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                    CamelUtils.getLogger().debug(CamelUtils.getModule(), "DefaultChannelTracer:Inside FinishTrace for route:" + currentRouteId);
                }
                // Reads the list through the exchange's CamelWilyRouteObj property; if that
                // property is absent, getWilyRouteObject attaches a new object to the exchange.
                RouteNodeLinkedList routeNodeLinkedList = ExchangeHelper.getRouteNodeLinkedListFromExchange(exchange);
                if (routeNodeLinkedList != null) {
                    CamelUtils.calculateRouteTimesAndReportChildRouteMetrics(routeNodeLinkedList, getAgent(), currentRouteId, routeFinishTime);
                }
            } catch (Exception ex) {
                //To be safe if any exceptions need to catch and eat it
                CamelUtils.getLogger().error(CamelUtils.getModule(), "DefaultChannelTracer:Failed to run ITracer_finishTrace");
                CamelUtils.getLogger().debug(ex);
            }
        }
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReEntryLevel;
    }

    /**
     * Always false, so this tracer never reports itself as shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * Called by the agent after startTrace has registered this object as the parameter callback;
     * it adds extra trace attributes to map.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map) {
        try {
            Object exchange = data.getInvocationParameterAsObject(0);

            // add the start route id to the list of params
            CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
            // getWilyRouteObject returns null only when the reflective property access fails;
            // otherwise the object exists, though a newly created one has no first route.
            if (camelWilyRouteObj != null) {
                String startRoute = camelWilyRouteObj.getFirstRoute();
                if (startRoute != null) {
                    if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                        CamelUtils.getLogger().debug(CamelUtils.getModule(), "DefaultChannelTracer:Start route in callback" + startRoute);
                    }
                    // The key contains a space as written, and readers must match it exactly.
                    map.put("ATTR_Start RouteId", startRoute);
                }
            }
            // Runs even when camelWilyRouteObj is null.
            CamelUtils.updateApplicationNameInCallBack(data, map, camelWilyRouteObj);
        } catch (Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "DefaultChannelTracer:Error in IInvocationDataParameterCallback_addParameters: " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }
    }

    /**
     * Stores the bundle name in the InvocationData, then appends the current route to the list
     * held by the exchange's CamelWilyRouteObj.
     */
    private void updateRouteOnExchange(Object exchange, Object routeIdObject, String camelContext, InvocationData data) {
        RouteNodeLinkedList routeNodeLinkedList;
        CamelWilyRouteObject camelWilyRouteObj;
        String bundleName = CamelUtils.getBundleName(data);
        // A null bundle name and the name "Default" are not stored, so only a specific bundle
        // reaches the "CamelBundleName" entry.
        if ((bundleName != null) && (!bundleName.equals("Default"))) {
            if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                CamelUtils.getLogger().debug(CamelUtils.getModule(), "DefaultChannelTracer:BundleName:" + bundleName);
            }
            data.put("CamelBundleName", bundleName);
        }
        String currentRoute = (String) routeIdObject;
        routeNodeLinkedList = null;
        if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
            CamelUtils.getLogger().debug(CamelUtils.getModule(), "DefaultChannelTracer:inside ITracer_startTrace for routeId:" + currentRoute);
            CamelUtils.getLogger().debug(CamelUtils.getModule(), "DefaultChannelTracer:CamelContext:" + camelContext);
        }
        //This will give the route object if it exists else will create it.
        camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
        // ExchangeHelper adds the route only when the object's route list is non-null. It pushes a
        // RouteInfo with invocation count 1, sets the first route if it is unset, and writes the
        // object back to the exchange.
        if (camelWilyRouteObj != null) {
            routeNodeLinkedList = camelWilyRouteObj.getRouteNodeLinkedList();
            ExchangeHelper.updateRouteNodeOnExchange(exchange, routeNodeLinkedList, currentRoute, camelWilyRouteObj, camelContext, data);
        }
    }
}
