/*
 * Times Camel processor invocations with the inherited blame-point tracer, skipping processors
 * whose label matches an exclusion pattern. ITracer_startTrace checks the label against the shared
 * exclusion set held by CamelAgentService. When nothing matches, it marks the invocation data and
 * then starts the inherited trace. ITracer_finishTrace finishes the inherited trace only when that
 * mark is present, so start and finish stay paired for each invocation.
 */
package com.ca.apm.agent.extension.camel.process;

import com.ca.apm.agent.extension.camel.service.CamelAgentService;
import com.ca.apm.agent.extension.camel.util.CamelUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;

public class ProcessorNetTimeTracer extends BlamePointTracer { 
	private static final String CAMEL_PROCESSOR_NAME_TRACER = "CamelProcessorNameTracer";
	public void ITracer_finishTrace(int traceIndex, InvocationData invocationData) 
	{
		Boolean wasStartTraceQualified = (Boolean) invocationData.get(CAMEL_PROCESSOR_NAME_TRACER);
		// A null marker means startTrace returned early for an excluded processor, so the
		// inherited finish is skipped just as its start was.
		if (wasStartTraceQualified != null && wasStartTraceQualified) 
		{
			super.ITracer_finishTrace(traceIndex, invocationData);
		}
		else
		{
			if(CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule()))
			{
				CamelUtils.getLogger().debug(CamelUtils.getModule(), "ProcessorNetTimeTracer:Failed to run ITracer_finishTrace");
			}
		}
	}
	
	public ProcessorNetTimeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTarget)
	{
		super(agent, parameters, probeIdentification, sampleTarget);
	}
	
	public void ITracer_startTrace(int traceIndex, InvocationData invocationData) 
	{		
		// This runs before the exclusion check, so excluded invocations still carry a wall-clock
		// start time.
		invocationData.storeWallClockStartTime();
		
		String processName = CamelUtils.analyzeProcessLabel(invocationData);
		for(String excludedProcessName : CamelAgentService.getExcludedProcessorList())
		{
			 // Both sides are lower-cased and must match as a whole-string regular expression, so
			 // pattern "DelegateSyncProcessor.*" matches label "DelegateSyncProcessor[x]". A null
			 // label is never excluded.
			 if(processName != null && processName.toLowerCase().matches(excludedProcessName.toLowerCase()))
			 {
				 if (CamelUtils.getLogger().isDebugEnabled(CamelUtils.getModule())) {
					 CamelUtils.getLogger().debug(CamelUtils.getModule(), new StringBuilder("ProcessorNetTimeTracer:Skipping processor ")
							 .append(processName).append(" as it is matching with excluded processor list").toString());
				 }
				return;
			 }
		}
		invocationData.put(CAMEL_PROCESSOR_NAME_TRACER, Boolean.TRUE);
		super.ITracer_startTrace(traceIndex, invocationData);
	}
}
