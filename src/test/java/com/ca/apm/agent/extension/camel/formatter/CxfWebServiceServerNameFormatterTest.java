/*
 * Checks that CxfWebServiceServerNameFormatter names a server call from the operation in the CXF
 * exchange and the state of the continuation. {servicename} comes from the interface's namespace
 * with each ':' turned into '_', {operationname} from the operation's local name, and
 * {Request-Reply} reads Request while the continuation is new and Reply once it has been suspended
 * and resumed.
 */
package com.ca.apm.agent.extension.camel.formatter;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;

import javax.xml.namespace.QName;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.InterfaceInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.junit.Test;

public class CxfWebServiceServerNameFormatterTest {

	@Test
	public void namesTheServerCallFromItsOperationAndContinuation() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfWebServiceServerNameFormatter formatter = new CxfWebServiceServerNameFormatter(agent);
		ServiceInfo service = new ServiceInfo();
		InterfaceInfo orders = new InterfaceInfo(service, new QName("urn:shop:orders", "Orders"));
		BindingOperationInfo operation = new BindingOperationInfo(new BindingInfo(service, "http://schemas.xmlsoap.org/wsdl/soap/"),
				orders.addOperation(new QName("urn:shop:orders", "placeOrder")));
		Exchange exchange = new ExchangeImpl();
		// Stored under its class as key, as a CXF exchange holds values by type.
		exchange.put(BindingOperationInfo.class, operation);
		AgentFixture.TransportContinuation continuation = new AgentFixture.TransportContinuation();
		String name = "WebServices|Server|{servicename}|{operationname}|{Request-Reply}";

		assertEquals("WebServices|Server|urn_shop_orders|placeOrder|Request",
				formatter.INameFormatter_format(name, new InvocationData(null, new Object(), exchange, continuation)));
		// After suspend and resume, isNew is false and isResumed is true, which turns the name's
		// last part into Reply.
		continuation.suspend(0);
		continuation.resume();
		assertEquals("WebServices|Server|urn_shop_orders|placeOrder|Reply",
				formatter.INameFormatter_format(name, new InvocationData(null, new Object(), exchange, continuation)));
	}
}
