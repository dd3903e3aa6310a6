/*
 * Checks CXFRestServerNameFormatter's three placeholders. {basepath} comes from the request URI in
 * the CXF exchange's in-message, {bundlename} from the Bundle-Name header of the bundle behind the
 * invoked endpoint's Camel context, or Default for a context with none, and {httpurl} from the
 * path of a URI argument.
 */
package com.ca.apm.agent.extension.camel.formatter;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;

import java.net.URI;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.Test;

public class CXFRestServerNameFormatterTest {

	/** The Camel CXF REST invoker's part that the formatter reads: the endpoint it invokes. */
	static class Invoker {
		private final Endpoint endpoint;

		Invoker(Endpoint endpoint) {
			this.endpoint = endpoint;
		}
	}

	@Test
	public void fillsTheBasePathHttpUrlAndBundleName() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CXFRestServerNameFormatter formatter = new CXFRestServerNameFormatter(agent);
		Message in = new MessageImpl();
		in.put("org.apache.cxf.request.uri", "/shop/orders");
		Exchange cxfExchange = new ExchangeImpl();
		cxfExchange.setInMessage(in);
		// BundledCamelContext holds a bundle context whose bundle has Bundle-Name "Shop Bundle",
		// and the endpoint belongs to that context.
		Invoker bundled = new Invoker(new AgentFixture.BundledCamelContext("Shop Bundle").getEndpoint("direct:orders"));
		Invoker plain = new Invoker(new DefaultCamelContext().getEndpoint("direct:orders"));

		InvocationData invocation = new InvocationData(null, bundled, cxfExchange);
		assertEquals("REST|/shop/orders|Shop Bundle", formatter.INameFormatter_format("REST|{basepath}|{bundlename}", invocation));
		// The formatter also keeps each value it resolved in the invocation data under the
		// placeholder's key.
		assertEquals("/shop/orders", invocation.get("{basepath}"));
		// A plain DefaultCamelContext has no bundle context, so the bundle name falls back to
		// Default.
		assertEquals("REST|Default", formatter.INameFormatter_format("REST|{bundlename}", new InvocationData(null, plain, cxfExchange)));
		assertEquals("REST|/shop/orders/7", formatter.INameFormatter_format("REST|{httpurl}",
				new InvocationData(null, plain, URI.create("http://localhost:8080/shop/orders/7?full=true"))));
	}
}
