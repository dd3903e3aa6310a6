/*
 * Builds the metric name for a Restlet request by replacing {RestUrl} in the given template with
 * the request's path. getRestletRequestUrl takes the request from invocation parameter 0, but only
 * when the invocation has more than one parameter. It reuses a value already cached under
 * "RestletUrl" in the InvocationData. Otherwise getReferenceUrl reflects getOriginalRef and then
 * getIdentifier and getHostIdentifier, strips the host prefix by length, and the result is cached.
 * format works on a per-thread StringBuilder that is overwritten at the start of every call.
 */
package com.ca.apm.agent.extension.camel.formatter;

import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;

/**
 * custom name formatter to format RESTLET REQUEST Url's.
 * 
 */

public class RestletNameFormatter implements INameFormatter
{

    // placeholder definitions which needs to be replaced by correspondent
    // values in Metric.
    private final static String[] PLACEHOLDERS =
    { "{RestUrl}" };

    /**
     * Must equal the position of "{RestUrl}" in PLACEHOLDERS, because the switch compares it with
     * the loop index.
     */
    private final static int PLACEHOLDER_REST_REQUEST_URL = 0;

    public RestletNameFormatter(IAgent agent)
    {
    }

    /**
     * One builder per thread, reused and overwritten on each format call.
     */
    private static ThreadLocal<StringBuilder> nameFormatterBuilder = CamelUtils.getNameFormatterBuilder();

    public void unload()
    {
        // ThreadLocal.remove drops only the calling thread's builder.
        nameFormatterBuilder.remove();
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
                // Clears whatever text the previous call on this thread left in the builder.
                metricBldr.replace(0, metricBldr.length(), name);

                for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++)
                {
                    // Check if the model contains placeholder string
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);

                    if (index >= 0)
                    {
                        switch (placeholder)
                        {
                            case PLACEHOLDER_REST_REQUEST_URL:
                                // The resolution is skipped entirely when the template has no
                                // {RestUrl}.
                                String destination = getRestletRequestUrl(data);
                                metricBldr = CamelUtils
                                    .replaceAll(metricBldr, PLACEHOLDERS[placeholder], destination);
                            break;
                        }
                    }
                }

                // A null name or a caught exception skips this line and leaves the result null.
                result = metricBldr.toString();

            }
            catch (Exception ex)
            {
                CamelUtils.getLogger().error(CamelUtils.getModule(),
                    "RestletNameFormatter:Error in formatting the Rest Url" + ex.getMessage());
                CamelUtils.getLogger().debug(ex);
            }
        }

        return result;
    }

    /**
     * Determines the restRequest url
     * 
     * @param data
     *            InvocationData
     * @return String - returns the restRequest url
     * 
     */

    private String getRestletRequestUrl(InvocationData data)
    {
        String requestUrl = null;

        // With one parameter or none, nothing is looked up and the URL stays null.
        if (data.getInvocationParameterCount() > 1)
        {
            Object restletRequest = data.getInvocationParameterAsObject(0);
            // A value cached by an earlier call on the same invocation is reused without any
            // reflection.
            Object requestObj = data.get("RestletUrl");

            if (requestObj == null)
            {
                try
                {
                    if (restletRequest != null)
                    {
                        requestUrl = getReferenceUrl(restletRequest);

                        if (requestUrl != null)
                        {
                            // Only non-null URLs are cached, so a failed lookup is retried on the
                            // next call for this invocation.
                            data.put("RestletUrl", requestUrl);
                        }
                    }
                }
                catch (Exception ex)
                {
                    CamelUtils.getLogger().error(CamelUtils.getModule(),
                        "RestletNameFormatter:Error in getRestletRequestUrl" + ex.getMessage());
                    CamelUtils.getLogger().debug(ex);
                }

            }
            else
            {
                requestUrl = (String)requestObj;
            }

        }

        return requestUrl;
    }

    private String getReferenceUrl(Object restletRequest)
    {
        String requestUrl = null;

        String hostRefUrl = null;

        try
        {
            // The original reference of the request supplies both the full identifier and the host
            // identifier.
            Object referenceObj = ReflectionUtils.invokeMethodOnObject(
                restletRequest,
                "getOriginalRef",
                new Class[0],
                new Object[0]);

            if (referenceObj != null)
            {
                Object referenceUrl = ReflectionUtils.invokeMethodOnObject(
                    referenceObj,
                    "getIdentifier",
                    new Class[0],
                    new Object[0]);

                Object hostRef = ReflectionUtils.invokeMethodOnObject(
                    referenceObj,
                    "getHostIdentifier",
                    new Class[0],
                    new Object[0]);

                if (referenceUrl != null)
                {
                    // The full identifier is assigned first, so if the host stripping below
                    // throws, the catch still returns the unstripped identifier.
                    requestUrl = (String)referenceUrl;

                    if (hostRef != null)
                    {
                        // Stripping is purely by length and assumes the identifier begins with the
                        // host identifier. For example, a 23-character identifier whose
                        // 13-character host identifier is its prefix leaves the last 10
                        // characters, the path. An empty host identifier leaves the identifier
                        // unchanged.
                        hostRefUrl = (String)hostRef;

                        // strip the host part, keeping only the path
                        requestUrl = (hostRefUrl.length() > 0) ? requestUrl.substring(hostRefUrl.length()) : requestUrl;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CamelUtils.getLogger().error(CamelUtils.getModule(),
                "RestletNameFormatter:Error in getReferenceUrl" + ex.getMessage());
            CamelUtils.getLogger().debug(ex);
        }

        // Null when there is no original reference or identifier, or when reflection fails before
        // the assignment.
        return requestUrl;

    }
}
