package com.ca.apm.agent.extension.camel.tracer;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.ca.apm.agent.extension.camel.util.CamelWilyRouteObject;
import com.ca.apm.agent.extension.camel.util.RouteInfo;
import com.ca.apm.agent.extension.camel.util.RouteNodeLinkedList;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;

/**
 * Helper class for Exchange Extractor
 */
public class ExchangeHelper {
    /**
     * Every method is resolved by name at run time on whatever object is passed, so a missing
     * method shows up as an exception, not a compile error.
     */
    private static final String GET_REQUEST_FIELDS = "getRequestFields";
    private static final String ADD_REQUEST_HEADER = "addRequestHeader";
    protected static final Module kModule = CamelUtils.getModule();

    /**
     * This is a static helper only, so construction always throws.
     */
    private ExchangeHelper() {
        throw new IllegalStateException("Exchange Helper class");
    }

    /**
     * @param exchangeObject is the http exchange object
     * @param property       is the property for which the value has to be extracted
     * @return String is the value of the property.
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static String getHTTPExchangeProperty(Object exchangeObject, String property) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Unlike the other helpers, failures here are not caught. The reflection exceptions reach
        // the caller.
        Object fields = ReflectionUtils.invokeMethodOnObject(exchangeObject, GET_REQUEST_FIELDS, new Class[0], new Object[0]);
        return (String) ReflectionUtils.invokeMethodOnObject(fields, "getStringField", new Class[]{String.class}, new Object[]{property});
    }

    /**
     * Store the wily time in the exchange.
     *
     * @param exchangeObject      is the http exchange object
     * @param wilyTime            is the wily property
     * @param beginExchangeTimeMs is the current time in milliseconds
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static void storeTimeInExchange(Object exchangeObject, String wilyTime, long beginExchangeTimeMs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The time is sent as a decimal string header under the name wilyTime, so 1500 becomes
        // "1500".
        ReflectionUtils.invokeMethodOnObject(exchangeObject, ADD_REQUEST_HEADER, new Class[]{String.class, String.class}, new Object[]{wilyTime, Long.toString(beginExchangeTimeMs)});
    }

    /**
     * @param httpFieldsObject is the HttpExchange object from which the fields will be extracted
     * @param headerName       is the name of the request header
     * @param corrId           is the correlation id
     */
    public static void setExchangeCorrId(Object httpFieldsObject, String headerName, String corrId) {
        try {
            // Failures are logged and swallowed, so the caller carries on without the header.
            ReflectionUtils.invokeMethodOnObject(httpFieldsObject, ADD_REQUEST_HEADER, new Class[]{String.class, String.class}, new Object[]{headerName, corrId});
        } catch (Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in Setting corrleation Id in object");
            CamelUtils.getLogger().debug(e);
        }
    }

    /**
     * Check whether a continuation has been resumed or not
     *
     * @param continuation is the continuation object
     * @return boolean as true or false
     */
    public static boolean isResumed(Object continuation) {
        boolean isResumed = false;
        try {
            // A null result fails while unboxing. It is caught like any other error, so every
            // failure reads as false.
            isResumed = (Boolean) ReflectionUtils.invokeMethodOnObject(continuation, "isResumed", new Class[0],
                    new Object[0]);
        } catch (Exception e) {
            CamelUtils.getLogger().error(kModule, "ExchangeHelper:Error reading is resumed information: " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }
        return isResumed;
    }

    /**
     * Check whether a continuation is new or not
     *
     * @param continuation is the continuation object
     * @return boolean as true or false
     */
    public static boolean isNew(Object continuation) {
        boolean isNew = false;
        try {
            // As in isResumed, a null result or any reflection error yields false.
            isNew = (Boolean) ReflectionUtils.invokeMethodOnObject(continuation, "isNew", new Class[0],
                    new Object[0]);
        } catch (Exception e) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error reading is new information: " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }
        return isNew;
    }

    /**
     * @param exchange is the exchange form which the routeNodeLinkedList is to be obtained
     * @return RouteNodeLinkedList object
     */
    public static RouteNodeLinkedList getRouteNodeLinkedListFromExchange(Object exchange) {
        RouteNodeLinkedList routeNodeLinkedList = null;
        try {
            CamelWilyRouteObject camelWilyRouteObj = getWilyRouteObject(exchange);
            // This returns null when the exchange has no route object or list, or when the lookup
            // throws.
            if ((camelWilyRouteObj != null) && (camelWilyRouteObj.getRouteNodeLinkedList() != null)) {
                routeNodeLinkedList = camelWilyRouteObj.getRouteNodeLinkedList();
            }
        } catch (Exception ex) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in reading WilyRouteNode in getRouteNodeLinkedListFromExchange: " + ex.getMessage());
            CamelUtils.getLogger().error(ex);
        }
        return routeNodeLinkedList;
    }


    /**
     * @param exchange is the exchange form which the CamelWilyRouteObject needs to be obtained.
     * @return CamelWilyRouteObject
     */
    public static CamelWilyRouteObject getWilyRouteObject(Object exchange) {
        CamelWilyRouteObject camelWilyRouteObj = null;
        try {
            // The key "CamelWilyRouteObj" must match the setProperty calls below. Another type
            // stored under it fails the cast and makes this method return null.
            Object camelRouteNodeObject = ReflectionUtils.invokeMethodOnObject(exchange, "getProperty", new Class[]{String.class}, new Object[]{"CamelWilyRouteObj"});
            if (camelRouteNodeObject != null) {
                camelWilyRouteObj = ((CamelWilyRouteObject) camelRouteNodeObject);
            } else {
                camelWilyRouteObj = new CamelWilyRouteObject();
                // If setProperty throws, the new object is still returned but is not attached to
                // the exchange.
                ReflectionUtils.invokeMethodOnObject(exchange, "setProperty", new Class[]{String.class, Object.class}, new Object[]{"CamelWilyRouteObj", camelWilyRouteObj});
            }
        } catch (Exception ex) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in reading WilyRouteObject in getWilyRouteObject: " + ex.getMessage());
            CamelUtils.getLogger().error(ex);
        }
        return camelWilyRouteObj;
    }

    /**
     * @param exchange             is the exchange to which the routeNodeLinkedList needs to stored
     * @param routeNodeLinkedList  will contain the list of all routes and their associated child routes
     * @param currentRoute         is the current route
     * @param camelWilyRouteObj    contains the information of the current camel object
     * @param camelContext         is the current route/camel context
     * @param data contains the details of the ongoing transactions
     */
    public static void updateRouteNodeOnExchange(Object exchange, RouteNodeLinkedList routeNodeLinkedList, String currentRoute, CamelWilyRouteObject camelWilyRouteObj, String camelContext, InvocationData data) {
        try {
            // With a null list, nothing is recorded and the first route stays unset.
            if (routeNodeLinkedList != null) {
                RouteInfo routeInfo = new RouteInfo();
                routeInfo.setRouteId(currentRoute);
                routeInfo.setCamelContext(camelContext);
                // Each start records exactly one invocation for its node.
                routeInfo.setInvocationCount(1);

                if (CamelUtils.getExchangeFromEndPoint(exchange) != null) {
                    routeInfo.setFromEndPoint(CamelUtils.getExchangeFromEndPoint(exchange));
                }
                //Add the node
                routeNodeLinkedList.addNode(routeInfo);
                //Now push
                routeNodeLinkedList.push(routeInfo);
                // This is set only once per exchange, so it keeps the first route traced on it.
                // Nested routes never overwrite it.
                if (camelWilyRouteObj.getFirstRoute() == null) {
                    camelWilyRouteObj.setFirstRoute(currentRoute);
                }

                if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
                    CamelUtils.getLogger().debug(CamelUtils.getModule(), "ExchangeHelper:RouteInfo added to routeNodeLinkedList while starting route:" + routeInfo);
                }

                // The object is written back so the exchange holds it even when getWilyRouteObject
                // could not attach it.
                ReflectionUtils.invokeMethodOnObject(exchange, "setProperty", new Class[]{String.class, Object.class}, new Object[]{"CamelWilyRouteObj", camelWilyRouteObj});
            }
        } catch (Exception ex) {
            CamelUtils.getLogger().error(CamelUtils.getModule(), "ExchangeHelper:Error in reading RouteNodeLinkedList object from exchange in updateRouteNodeOnExchange: " + ex.getMessage());
            CamelUtils.getLogger().error(ex);
        }
    }

}
