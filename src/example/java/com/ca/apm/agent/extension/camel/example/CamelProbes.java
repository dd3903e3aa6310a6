package com.ca.apm.agent.extension.camel.example;

import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

import org.apache.camel.AsyncCallback;
import org.apache.camel.AsyncProcessor;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.Route;
import org.apache.camel.impl.EventDrivenConsumerRoute;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.processor.DelegateAsyncProcessor;
import org.apache.camel.spi.InterceptStrategy;

/**
 * Plays the Introscope agent's probes in a running Camel application: around a traced method it calls
 * each tracer's ITracer_startTrace and ITracer_finishTrace with the call's InvocationData, as the agent does.
 */
public final class CamelProbes {

	private CamelProbes() {
	}

	/** The probe on Processor.process(Exchange), for each processor of the routes of the context. */
	public static InterceptStrategy onProcessorProcess(final ASingleInstanceTracerFactory... tracers) {
		return new InterceptStrategy() {
			public Processor wrapProcessorInInterceptors(CamelContext context, ProcessorDefinition<?> definition,
					final Processor target, Processor nextTarget) {
				return new DelegateAsyncProcessor(new Processor() {
					public void process(Exchange exchange) throws Exception {
						InvocationData data = new InvocationData(new ProbeIdentification(target.getClass().getName()), target, exchange);
						trace(tracers, data, target, exchange, null);
					}
				});
			}
		};
	}

	/**
	 * The probe on process(Exchange, AsyncCallback) of the traced class, where it is the processor that a
	 * started route hands each exchange to (a DefaultChannel or a Pipeline).
	 */
	public static void onRouteProcessor(CamelContext context, Class<?> tracedClass, final ASingleInstanceTracerFactory... tracers) {
		for (Route route : context.getRoutes()) {
			DelegateAsyncProcessor internal = (DelegateAsyncProcessor) ((EventDrivenConsumerRoute) route).getProcessor();
			final AsyncProcessor target = internal.getProcessor();
			if (tracedClass.isInstance(target)) {
				internal.setProcessor(new AsyncProcessor() {
					public boolean process(Exchange exchange, AsyncCallback callback) {
						InvocationData data = new InvocationData(new ProbeIdentification(target.getClass().getName()), target, exchange, callback);
						try {
							return trace(tracers, data, target, exchange, callback);
						} catch (Exception e) {
							exchange.setException(e);
							callback.done(true);
							return true;
						}
					}

					public void process(Exchange exchange) throws Exception {
						target.process(exchange);
					}
				});
			}
		}
	}

	private static boolean trace(ASingleInstanceTracerFactory[] tracers, InvocationData data, Processor target,
			Exchange exchange, AsyncCallback callback) throws Exception {
		for (int i = 0; i < tracers.length; i++) {
			tracers[i].ITracer_startTrace(i, data);
		}
		try {
			if (callback == null) {
				target.process(exchange);
				return true;
			}
			return ((AsyncProcessor) target).process(exchange, callback);
		} catch (Exception e) {
			data.IParameterizedMethodTracer_setThrownException(e);
			throw e;
		} finally {
			for (int i = tracers.length - 1; i >= 0; i--) {
				tracers[i].ITracer_finishTrace(i, data);
			}
		}
	}
}
