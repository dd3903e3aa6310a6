/*
 * Builds the metric name for a CXF web service server call by filling {servicename},
 * {operationname} and {Request-Reply} in the given template. The exchange at invocation parameter
 * 0 gives a qualified name through getBindingOperationInfo().getName(). Its namespace URI becomes
 * the service name and its local part becomes the operation. The continuation at parameter 1
 * decides between Request (isNew) and Reply (isResumed). Because placeholders are handled in array
 * order, getServiceName runs before getOperation whenever both placeholders are present, and the
 * qualified name it stores under "QNAME" lets getOperation skip the reflection chain.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * custom name formatter to format CXF Web Service request Url's.
 */

public class CxfWebServiceServerNameFormatter implements INameFormatter
{

    private static final String GET_BINDING_OPERATION_INFO = "getBindingOperationInfo";

    private static final String GET_NAME = "getName";

    private static final String GET_NAMESPACE_URI = "getNamespaceURI";

    private static final String GET_LOCAL_PART = "getLocalPart";

    /**
     * InvocationData key under which getServiceName stores the qualified name for getOperation to
     * reuse.
     */
    private static final String Q_NAME = "QNAME";

    // placeholder definitions which needs to be replaced by correspondent
    // values in Metric.
    private final static String[] PLACEHOLDERS =
    { "{servicename}", "{operationname}", "{Request-Reply}" };

    /**
     * Reflective method names called on the continuation object taken from invocation parameter 1.
     */
    private final static String IS_NEW = "isNew";

    private final static String IS_RESUMED = "isResumed";

    /**
     * These public indices must match the order of PLACEHOLDERS, since the switch in format
     * compares them with the loop index.
     */
    public static final int PLACEHOLDER_SERVICE_NAME = 0;

    public static final int PLACEHOLDER_OPERATION_NAME = 1;

    public static final int PLACEHOLDER_PRODUCER_PROCESSING_TYPE = 2;

    /**
     * Each thread has its own builder, and each format call overwrites it, so no call sees another
     * call's text.
     */
    private static ThreadLocal<StringBuilder> nameFormatterBuilder = CamelUtils.getNameFormatterBuilder();

    public void unload()
    {
        // ThreadLocal.remove only clears the builder of the thread that calls unload.
        nameFormatterBuilder.remove();
    }

    public CxfWebServiceServerNameFormatter(IAgent agent)
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data)
    {
        String result = null;

        if (name != null)
        {
            try
            {
                StringBuilder metricBldr = nameFormatterBuilder.get();
                // Overwrites the whole builder with the template so nothing from this thread's
                // previous call survives.
                metricBldr.replace(0, metricBldr.length(), name);

                for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++)
                {
                    // Check if the model contains placeholder string
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);

                    if (index >= 0)
                    {
                        switch (placeholder)
                        {
                            case PLACEHOLDER_SERVICE_NAME:
                                String serviceName = getServiceName(data);
                                // The returned builder is what later placeholders operate on.
                                metricBldr = CamelUtils
                                    .replaceAll(metricBldr, PLACEHOLDERS[placeholder], serviceName);
                            break;

                            case PLACEHOLDER_OPERATION_NAME:
                                String operationName = getOperation(data);
                                metricBldr = CamelUtils
                                    .replaceAll(metricBldr, PLACEHOLDERS[placeholder], operationName);
                            break;

                            case PLACEHOLDER_PRODUCER_PROCESSING_TYPE:
                                String requestReply = getProducerProcessingType(data);
                                metricBldr = CamelUtils
                                    .replaceAll(metricBldr, PLACEHOLDERS[placeholder], requestReply);
                            break;

                        }
                    }
                }

                // When name is null or an exception is caught, this line is skipped and null is
                // returned.
                result = metricBldr.toString();

            }
            catch (Exception ex)
            {
                CamelUtils
                    .getLogger()
                    .error(CamelUtils.getModule(),
                        "CxfWebServiceServerNameFormatter:Error in formatting the Cxf Server Url" + ex.getMessage());

                CamelUtils.getLogger().debug(ex);
            }
        }

        return result;
    }

    /**
     * Determines the web service name based on the parameter and Analyzes exchange and its related
     * objects to generate the WebService name
     * 
     * @param data
     *            InvocationData
     * @return String derives the web service name from tracer
     * 
     */
    public String getServiceName(InvocationData data)
    {
        // The exchange is always read from the first invocation parameter.
        Object exchange = data.getInvocationParameterAsObject(0);
        // Returned unchanged when the chain yields no namespace or when reflection throws.
        String service = "default";

        try
        {
            Object operationInfo = ReflectionUtils.invokeMethodOnObject(exchange,
                GET_BINDING_OPERATION_INFO,
                    new Class[0],
                    new Object[0]);

            Object qName = null;
            if (operationInfo != null)
            {
                qName = ReflectionUtils.invokeMethodOnObject(operationInfo,
                    GET_NAME,
                        new Class[0],
                        new Object[0]);
            }

            if (qName != null)
            {
                // Caching here is what lets getOperation avoid repeating the
                // getBindingOperationInfo/getName lookups for the same invocation.
                data.put(Q_NAME, qName);
            }

            Object serviceObject = null;

            if (qName != null)
            {
                serviceObject = ReflectionUtils.invokeMethodOnObject(qName,
                    GET_NAMESPACE_URI,
                        new Class[0],
                        new Object[0]);
            }

            if (serviceObject != null)
            {
                // The namespace URI, not a separate service name, is what ends up as the service
                // part of the metric.
                service = (String)serviceObject;
                service = CamelUtils.formatToBeResourceSafe(service);
            }
        }
        catch (Exception e)
        {
            CamelUtils.getLogger().error(CamelUtils.getModule(),
                "CxfWebServiceServerNameFormatter:Error analyzing Web Service Name " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }

        return service;
    }

    /**
     * Determine the WebService Operation based on the parameter and returns WebService Operation
     * 
     * @param data
     *            InvocationData
     * @return String derives the web service operation from tracer
     * 
     */
    public String getOperation(InvocationData data)
    {
        Object exchange = data.getInvocationParameterAsObject(0);
        // Set only if getServiceName ran earlier for this invocation and found a qualified name.
        Object qNameObject = data.get(Q_NAME);
        String operation = "default";

        try
        {
            if (qNameObject == null)
            {
                Object operationInfo = ReflectionUtils.invokeMethodOnObject(exchange,
                    GET_BINDING_OPERATION_INFO,
                        new Class[0],
                        new Object[0]);
                // Any exception from this chain or from getLocalPart below is caught and logged,
                // and "default" is returned.
                qNameObject = ReflectionUtils.invokeMethodOnObject(operationInfo,
                    GET_NAME,
                        new Class[0],
                        new Object[0]);
            }

            // Invoke method on the qualified name

            Object operationObject = ReflectionUtils.invokeMethodOnObject(qNameObject,
                GET_LOCAL_PART,
                    new Class[0],
                    new Object[0]);

            if (operationObject != null)
            {
                // The local part is made resource-safe before it replaces {operationname}.
                operation = (String)operationObject;
                operation = CamelUtils.formatToBeResourceSafe(operation);

            }
        }
        catch (Exception e)
        {
            CamelUtils.getLogger().error(CamelUtils.getModule(),
                "CxfWebServiceServerNameFormatter:Error analyzing Web Service Operation " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }
        return operation;
    }

    /**
     * Determines whether the the call is Request/Reply
     * 
     * @param data
     *            InvocationData
     * @return String Request/Reply, whether the web service invocation is Request/Reply
     */

    private String getProducerProcessingType(InvocationData data)
    {
        // Stays empty when the continuation is neither new nor resumed, or when checking it
        // throws.
        String requestReply = "";
        Object continuation = data.getInvocationParameterAsObject(1);

        try
        {
            // isNew is checked first, so a continuation reporting both states counts as Request.
            if (isNew(continuation))
            {
                requestReply = "Request";
            }
            else if (isResumed(continuation))
            {
                requestReply = "Reply";
            }
            else
            {
                CamelUtils.getLogger()
                    .error(CamelUtils.getModule(),
                        "CxfWebServiceServerNameFormatter:Web Service request which is not new or resumed");
            }
        }
        catch (Exception e)
        {
            CamelUtils.getLogger().error(CamelUtils.getModule(),
                "CxfWebServiceServerNameFormatter:Error reporting Web Service metrics: " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }

        return requestReply;
    }

    /**
     * This method returns if the the invocation is resumed/not
     * 
     * @param continuation
     * @return the value as true or false
     */

    private boolean isResumed(Object continuation)
    {
        // Defaults to false; the catch also covers a null return, because unboxing null to boolean
        // throws.
        boolean resumed = false;

        try
        {

            // Calls isResumed reflectively on the continuation and casts the result to Boolean.
            resumed = (Boolean)ReflectionUtils.invokeMethodOnObject(continuation,
                IS_RESUMED,
                    new Class[0],
                    new Object[0]);

        }

        catch (Exception e)
        {
            CamelUtils.getLogger().error(CamelUtils.getModule(),
                "CxfWebServiceServerNameFormatter:Failed to get contination status");
        }

        return resumed;
    }

    /**
     * This method returns if the the invocation is new/not
     * 
     * @return the value as true or false
     */

    private boolean isNew(Object continuation)
    {
        // Same pattern as isResumed: false if the reflective call throws or its null result fails
        // to unbox.
        boolean isNew = false;
        try
        {

            isNew = (Boolean)ReflectionUtils
                .invokeMethodOnObject(continuation, IS_NEW, new Class[0], new Object[0]);
        }

        catch (Exception e)
        {
            CamelUtils.getLogger().error("CxfWebServiceServerNameFormatter:Failed to get contination status");

        }

        return isNew;
    }
}
