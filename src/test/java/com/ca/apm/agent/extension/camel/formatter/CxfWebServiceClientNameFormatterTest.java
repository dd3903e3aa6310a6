package com.ca.apm.agent.extension.camel.formatter;

import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;

import javax.xml.namespace.QName;

import org.apache.cxf.bus.extension.ExtensionManagerBus;
import org.apache.cxf.endpoint.ClientCallback;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.endpoint.EndpointImpl;
import org.apache.cxf.service.ServiceImpl;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.service.model.ServiceInfo;
import org.junit.Test;

public class CxfWebServiceClientNameFormatterTest {

	@Test
	public void namesTheClientCallFromItsServiceAndCallback() throws Exception {
		StandInAgent agent = AgentFixture.startAgent();
		CxfWebServiceClientNameFormatter formatter = new CxfWebServiceClientNameFormatter(agent);
		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.setName(new QName("http://shop.example.com:8080/orders", "OrderService"));
		EndpointInfo endpointInfo = new EndpointInfo(serviceInfo, "http://schemas.xmlsoap.org/soap/");
		ExtensionManagerBus bus = new ExtensionManagerBus();
		// The client is built on a real bus and endpoint so the service info can be reached
		// through it.
		ClientImpl client = new ClientImpl(bus, new EndpointImpl(bus, new ServiceImpl(serviceInfo), endpointInfo));
		String name = "WebServices|Client|{Synch-Asynch}|{namespace}|{operationname}";

		assertEquals("WebServices|Client|Async|http_//shop.example.com_8080/orders|OrderService",
				formatter.INameFormatter_format(name, new InvocationData(null, client, new ClientCallback(), null)));
		assertEquals("WebServices|Client|Sync|http_//shop.example.com_8080/orders|OrderService",
				formatter.INameFormatter_format(name, new InvocationData(null, client, null, null)));
	}
}
