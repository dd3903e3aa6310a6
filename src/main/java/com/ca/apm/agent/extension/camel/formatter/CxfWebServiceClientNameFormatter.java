/*
 * Builds the metric name for a CXF web service client call by filling placeholders in the given
 * template. {Synch-Asynch} depends on whether the first invocation parameter is present.
 * {namespace} and {operationname} come from a qualified-name object that is reached by reflection
 * through the invocation object's getEndpoint, getService and getName chain. format copies the
 * template into a per-thread StringBuilder and resolves each placeholder it finds, in array order.
 * The qualified name and the derived namespace are stored in the InvocationData map, so later
 * lookups for the same invocation skip the reflection chain.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * custom name formatter to format CXF Web Service Client Url's.
 */
public class CxfWebServiceClientNameFormatter implements INameFormatter
{

    /**
     * Constructor
     */
    public CxfWebServiceClientNameFormatter(IAgent agent)
    {
    }

    private final static String GET_LOCAL_PART = "getLocalPart";

    private final static String GET_NAMESPACE_URI = "getNamespaceURI";

    private final static String GET_NAME = "getName";

    private final static String GET_SERVICE = "getService";

    private final static String GET_ENDPOINT = "getEndpoint";

    /**
     * Returned as the namespace or operation name when reflection throws before any value has been
     * assigned.
     */
    private final static String UNDEFINED = "undefined";

    private final static String OPERATIONNAME = "{operationname}";

    /**
     * Used both as a template placeholder and as the InvocationData key under which getNameSpace
     * caches the formatted namespace.
     */
    private final static String NAMESPACE = "{namespace}";

    /**
     * InvocationData key for the cached qualified-name object; getOperationObject writes it, and
     * getNameSpace and getOperationName both read it.
     */
    private final static String OPERATION_OBJECT = "OperationObject";

    // placeholder definitions which needs to be replaced by correspondent
    // values in Metric

    private final static String[] PLACEHOLDERS =
    { "{Synch-Asynch}", NAMESPACE, OPERATIONNAME };

    /**
     * These indices must match the order of PLACEHOLDERS, because the switch in format is driven
     * by the loop index.
     */
    private final static int PLACEHOLDER_REQUEST_PROCESSING_TYPE = 0;

    private final static int PLACEHOLDER_NAMESPACE = 1;

    private final static int PLACEHOLDER_OPERATION_NAME = 2;

    /**
     * Each thread gets its own builder, which is overwritten at the start of every format call, so
     * concurrent calls never see each other's text.
     */
    private static ThreadLocal<StringBuilder> nameFormatterBuilder = CamelUtils.getNameFormatterBuilder();

    public void unload()
    {
        // ThreadLocal.remove only drops the calling thread's builder; other threads keep theirs.
        nameFormatterBuilder.remove();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data)

    {
        // Stays null when name is null or when formatting throws.
        String result = null;

        if (name != null)
        {
            try
            {
                StringBuilder metricBldr = nameFormatterBuilder.get();
                // Replacing the whole content clears any text left over from this thread's
                // previous call.
                metricBldr.replace(0, metricBldr.length(), name);

                for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++)
                {
                    // A value is derived only for placeholders actually present in the template,
                    // so no reflection runs for the ones that are absent.
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);

                    if (index >= 0)
                    {
                        switch (placeholder)
                        {

                            case PLACEHOLDER_REQUEST_PROCESSING_TYPE:
                                String syncAsync = getClientRequestProcessingType(data);
                                // For example, "CXF|{Synch-Asynch}|{operationname}" with a
                                // callback at parameter 0 becomes "CXF|Async|{operationname}"
                                // before the operation name is filled in; later placeholders work
                                // on the returned builder.
                                metricBldr = CamelUtils
                                .replaceAll(metricBldr, PLACEHOLDERS[placeholder], syncAsync);
                            break;

                            case PLACEHOLDER_NAMESPACE:
                                String namespace = getNameSpace(data);

                                // place namespace
                                metricBldr = CamelUtils
                                    .replaceAll(metricBldr, PLACEHOLDERS[placeholder], namespace);
                            break;

                            case PLACEHOLDER_OPERATION_NAME:
                                String operationName = getOperationName(data);

                                // place operation name
                                metricBldr = CamelUtils
                                .replaceAll(metricBldr, PLACEHOLDERS[placeholder], operationName);
                            break;
                        }
                    }
                }

                result = metricBldr.toString();

            }
            catch (Exception ex)
            {
                // The error is logged and result stays null, so the caller receives no name for
                // this invocation.
                CamelUtils.getLogger().error(
                    CamelUtils.getModule(),
                        "CxfWebServiceClientNameFormatter:Error in formatting the Cxf WebService Client Url"
                    + ex.getMessage());
                CamelUtils.getLogger().debug(ex);
            }
        }

        return result;
    }

    /**
     * Determines whether the call is Sync/Asynch
     * 
     * @param data
     *            InvocationData
     * @return Sync/Async ,String whether the cxf webservice invocation is Asynch/Sync
     */

    private String getClientRequestProcessingType(InvocationData data)
    {
        String syncAsync = "Sync";

        // Only nullness matters: any non-null first parameter is treated as a callback and the
        // call is reported as Async; a null one gives Sync.
        Object clientCallback = data.getInvocationParameterAsObject(0);

        if (clientCallback != null)
        {
            syncAsync = "Async";
        }

        return syncAsync;

    }

    /**
     * Walks invocation object → getEndpoint → getService → getName, stopping at the first null,
     * and caches a non-null result under OPERATION_OBJECT. Returns null when the invocation object
     * is missing, when any step yields null, or when reflection throws (the exception is logged).
     */
    private Object getOperationObject(InvocationData data)
    {
        Object qName = null;
        Object endpoint = data.getInvocationObject();

        try
        {
            if (endpoint != null)
            {
                Object camelEndpoint = ReflectionUtils.invokeMethodOnObject(endpoint,
                    GET_ENDPOINT,
                        new Class[0],
                        new Object[0]);
                Object serviceObject = null;
                if (camelEndpoint != null)
                {
                    serviceObject = ReflectionUtils.invokeMethodOnObject(camelEndpoint,
                        GET_SERVICE,
                            new Class[0],
                            new Object[0]);
                }

                if (serviceObject != null)
                {
                    qName = ReflectionUtils.invokeMethodOnObject(serviceObject,
                        GET_NAME,
                            new Class[0],
                            new Object[0]);
                }

                if (qName != null)
                {
                    data.put(OPERATION_OBJECT, qName);
                }
            }
        }
        catch (Exception e)
        {
            CamelUtils.getLogger().error(
                CamelUtils.getModule(),
                    "CxfWebServiceClientNameFormatter: Failed in getting the qname for CXF WebService client");
        }

        return qName;
    }

    private String getNameSpace(InvocationData data)
    {
        String namespace = UNDEFINED;
        // A value cached by an earlier call on the same InvocationData is returned as-is, since it
        // has already been made resource-safe.
        Object nameSpaceObject = data.get(NAMESPACE);

        if (nameSpaceObject != null)
        {
            namespace = (String)nameSpaceObject;

        }
        else
        {
            // Reuses the qualified name cached by getOperationObject, if any, before falling back
            // to the reflection chain.
            nameSpaceObject = data.get(OPERATION_OBJECT);

            if (nameSpaceObject == null)
            {
                nameSpaceObject = getOperationObject(data);
            }
            // If the reflective call throws, namespace keeps "undefined"; if no qualified name can
            // be found, the result is null.
            try
            {
                // Invoke method on the qualified name

                if (nameSpaceObject != null)
                {
                    namespace = (String)ReflectionUtils
                        .invokeMethodOnObject(nameSpaceObject,
                            GET_NAMESPACE_URI,
                                new Class[0],
                                new Object[0]);
                }
                else
                {
                    namespace = null;
                }

                // The value is made resource-safe before it is cached, so a value read back from
                // the cache needs no further formatting.
                if (namespace != null)
                {
                    namespace = CamelUtils.formatToBeResourceSafe(namespace);
                }

                if (namespace != null)
                {
                    data.put(NAMESPACE, namespace);
                }
            }
            catch (Exception e)
            {
                CamelUtils.getLogger().error(
                        "CxfWebServiceClientNameFormatter: Failed in getting the namespace for CXF WebService client");
            }
        }
        return namespace;

    }

    /**
     * Resolves the operation as the local part of the cached or freshly looked-up qualified name.
     * Returns null when there is no qualified name, and "undefined" if reflection throws before an
     * assignment.
     */
    private String getOperationName(InvocationData data)
    {

        String operationName = UNDEFINED;

        try
        {
            Object operationObject = data.get(OPERATION_OBJECT);

            if (operationObject == null)
            {
                operationObject = getOperationObject(data);
            }
            if (operationObject != null)
            {
                operationName = (String)ReflectionUtils
                    .invokeMethodOnObject(operationObject,
                        GET_LOCAL_PART,
                            new Class[0],
                            new Object[0]);
            }
            else
            {
                operationName = null;
            }

            if (operationName != null)
            {
                operationName = CamelUtils.formatToBeResourceSafe(operationName);

                // Caches the formatted operation name under the "{operationname}" key of this
                // invocation's data.
                data.put(OPERATIONNAME, operationName);

            }
        }
        catch (Exception e)
        {
            CamelUtils.getLogger().error(
                "CxfWebServiceClientNameFormatter:Error getting Operation name for cxf webclient: " + e.getMessage());
            CamelUtils.getLogger().debug(e);
        }

        return operationName;
    }
}
