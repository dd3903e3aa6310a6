/*
 * Traces Camel pipeline invocations whose async callback class is allowed, timing each route and
 * recording it on the exchange in the same way as the channel tracer, but without checking the
 * invoked object's class. ITracer_startTrace needs a route id from the unit of work and an allowed
 * callback simple name. It then stores the wall-clock start, starts the blame-point trace, flags
 * the InvocationData and pushes the route onto the exchange's CamelWilyRouteObj list.
 * ITracer_finishTrace runs only for flagged invocations and passes the elapsed time and the route
 * list to CamelUtils. The parameter callback adds the first route id and application name.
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
public class PipelineTracer
        extends BlamePointTracer
        implements IInvocationDataParameterCallback {

    /**
     * Derived once from kNone by the inherited calculateReentrancyLevel and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private ReentrancyLevel fReEntryLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    /**
     * Flag key linking startTrace to finishTrace within one InvocationData; it is a different
     * string from the channel tracer's key, so the two flags are stored separately.
     */
    private static final String PIPELINE_ROUTE_PROCESSOR = "PipelineProcessorTracer";
    private Set<String> allowedCallBack = new HashSet<String>();

    public PipelineTracer(IAgent agent_, AttributeListing parameters_, ProbeIdentification probeIdentification_,
                          Object sampleTracedObject_) {
        super(agent_, parameters_, probeIdentification_, sampleTracedObject_);
        // A null or empty value falls back to the CamelUtils defaults; otherwise " A , B " is
        // trimmed and split into the two simple class names A and B.
        String allowedClassesValue = parameters_.get("allowed_callback");
        if (allowedClassesValue != null && !allowedClassesValue.isEmpty()) {
            allowedCallBack.addAll(Arrays.asList(allowedClassesValue.trim().split("\\s*,\\s*")));
        } else {
            allowedCallBack.addAll(CamelUtils.getAllowedCallBackClasses());
        }
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {

        // Read before any filtering, so the unit-of-work lookup happens on every intercepted call,
        // including those rejected below.
        Object routeIdObject = CamelUtils.getRouteFromUnitOfWork(data);
        Object exchange = data.getInvocationParameterAsObject(0);

        if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule()) && data.getInvocationObject() != null) {
            CamelUtils.getLogger().debug(CamelUtils.getModule(), "PipelineTracer:Invocation object inside ITracer_startTrace:" + data.getInvocationObject().getClass().getName());
        }
        Object callback = null;
        // Parameter 1 is the callback only when present; single-argument calls leave it null and
        // are not traced.
        if (data.getInvocationParameterCount() > 1) {
            callback = data.getInvocationParameterAsObject(1);
        }
        if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
            CamelUtils.getLogger().debug(CamelUtils.getModule(), "PipelineTracer:Callback inside ITracer_startTrace:" + callback);
        }
        // All three conditions must hold. There is no check on the invocation object's class, so
        // any intercepted method with an allowed callback in position 1 qualifies.
        if (routeIdObject != null && callback!=null && allowedCallBack.contains(callback.getClass().getSimpleName())) {
            // Stored before the blame-point trace starts so that the elapsed time read in
            // finishTrace covers the whole traced call.
            data.storeWallClockStartTime();
            super.ITracer_startTrace(tracerIndex, data);
            String currentRoute = (String) routeIdObject;
            //mark the invocation as traced so that finishTrace processes it
            data.put(PIPELINE_ROUTE_PROCESSOR, Boolean.TRUE);

            if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                CamelUtils.getLogger().debug(CamelUtils.getModule(), "PipelineTracer:inside ITracer_startTrace for routeId:" + currentRoute);
            }
            // When the exchange has no CamelWilyRouteObj, a new one is created and attached; the
            // result is null only if the reflective access fails.
            CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
            // Appends the current route and sets it as the exchange's first route when none is
            // recorded; the parameter callback reports that first route.
            updateRouteNodeOnExchange(data, camelWilyRouteObj, currentRoute, exchange);

            //only if one of the above conditions are true then add the callback
            data.setParameterCallback(this);
        }

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        Object routeProcessing = data.get(PIPELINE_ROUTE_PROCESSOR);
        Object exchange = data.getInvocationParameterAsObject(0);
        // Unflagged invocations do nothing here.
        if (routeProcessing != null && ((Boolean) routeProcessing).equals(Boolean.TRUE)) {

            try {

                // The blame-point trace is closed before the route lookup, so it ends even if no
                // route id is found.
                super.ITracer_finishTrace(tracerIndex, data);
                Object routeIdObject = CamelUtils.getRouteFromUnitOfWork(data);

                if (routeIdObject == null) {
                    return;
                }

                // Time since storeWallClockStartTime in startTrace, passed on as the route's
                // finish time.
                long routeFinishTime = data.getWallClockElapsedTime();

                String currentRouteId = (String) routeIdObject;

                if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                    CamelUtils.getLogger().debug(CamelUtils.getModule(), "PipelineTracer:Inside ITracer_finishTrace for route:" + currentRouteId);
                }
                // Null when the exchange has no route object or its list is unset, in which case
                // nothing is reported.
                RouteNodeLinkedList routeNodeLinkedList = ExchangeHelper.getRouteNodeLinkedListFromExchange(exchange);
                if (routeNodeLinkedList != null) {
                    CamelUtils.calculateRouteTimesAndReportChildRouteMetrics(routeNodeLinkedList, getAgent(), currentRouteId, routeFinishTime);
                }
            } catch (Exception ex) {
                //To be safe if any exceptions need to catch and eat it
                CamelUtils.getLogger().error(CamelUtils.getModule(), "PipelineTracer:Failed to run ITracer_finishTrace");
                CamelUtils.getLogger().debug(ex);
            }
        }
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReEntryLevel;
    }

    public boolean ITracerFactory_isShutoff() {
        // Always false, so this tracer never reports itself as shut off.
        return false;
    }

    /**
     * Called by the agent only after startTrace registered this object, adding the start route id
     * and application name to map.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map) {
        try {
            Object exchange = data.getInvocationParameterAsObject(0);
            // add the start route id to the list of params
            CamelWilyRouteObject camelWilyRouteObj = ExchangeHelper.getWilyRouteObject(exchange);
            if (camelWilyRouteObj != null) {
                String startRoute = camelWilyRouteObj.getFirstRoute();
                // A route object that was just created has no first route, so no attribute is
                // added in that case.
                if (startRoute != null) {
                    if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                        CamelUtils.getLogger().info("PipelineTracer:Start route in callback:" + startRoute);
                    }
                    map.put("ATTR_Start RouteId", startRoute);
                }
            }
            // Called even when camelWilyRouteObj is null.
            CamelUtils.updateApplicationNameInCallBack(data, map, camelWilyRouteObj);
        } catch (Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "PipelineTracer:Error in IInvocationDataParameterCallback_addParameters: " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }
    }

    /**
     * Reads the camel context and bundle name only when a route object exists.
     */
    private void updateRouteNodeOnExchange(InvocationData data,
                                           CamelWilyRouteObject camelWilyRouteObj, String currentRoute, Object exchange) {
        RouteNodeLinkedList routeNodeLinkedList = null;
        if (camelWilyRouteObj != null) {
            routeNodeLinkedList = camelWilyRouteObj.getRouteNodeLinkedList();

            String camelContext = CamelUtils.getCamelContext(data);
            String bundleName = CamelUtils.getBundleName(data);
            // A null bundle name and the name "Default" are not stored under "CamelBundleName".
            if ((bundleName != null) && (!bundleName.equals("Default"))) {
                if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                    CamelUtils.getLogger().debug(CamelUtils.getModule(), "PipelineTracer:Bundlename in updateRouteNodeOnExchange" + bundleName);
                }
                data.put("CamelBundleName", bundleName);
            }
            // ExchangeHelper ignores the call when the route list is null. Otherwise it adds and
            // pushes a RouteInfo with invocation count 1 and stores the object back on the
            // exchange.
            ExchangeHelper.updateRouteNodeOnExchange(exchange, routeNodeLinkedList, currentRoute,
                    camelWilyRouteObj, camelContext, data);

        }

    }


}
