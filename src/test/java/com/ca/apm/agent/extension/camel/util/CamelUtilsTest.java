/*
 * Unit tests for three CamelUtils helpers: the name clamp, reading a processor's function from its
 * toString text, and the child route metrics computed from a tree of RouteInfo nodes. The agent is
 * started once for the whole class because the route metrics are written to its data accumulator
 * factory.
 */
package com.ca.apm.agent.extension.camel.util;

import static com.ca.apm.agent.extension.camel.AgentFixture.metric;
import static org.junit.Assert.assertEquals;

import com.ca.apm.agent.extension.camel.AgentFixture;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class CamelUtilsTest {
	private static StandInAgent agent;

	@BeforeClass
	public static void startAgent() throws Exception {
		agent = AgentFixture.startAgent();
	}

	@Test
	public void applyClampKeepsTheFirstNamesAndKnownOnes() {
		AtomicInteger counter = new AtomicInteger();
		ConcurrentMap<String, String> names = new ConcurrentHashMap<String, String>();
		// With a clamp of 2, the first two distinct names pass through and raise the counter.
		assertEquals("a", CamelUtils.applyClamp("a", 2, counter, names, "Other"));
		assertEquals("b", CamelUtils.applyClamp("b", 2, counter, names, "Other"));
		// Once two names are held, each new name gets the fallback Other and does not raise the
		// counter.
		assertEquals("Other", CamelUtils.applyClamp("c", 2, counter, names, "Other"));
		assertEquals("Other", CamelUtils.applyClamp("d", 2, counter, names, "Other"));
		// A name already held still passes after the clamp is full, and the counter stays at 2.
		assertEquals("a", CamelUtils.applyClamp("a", 2, counter, names, "Other"));
		assertEquals(2, counter.get());

		// A clamp of 0 admits no name at all.
		assertEquals("Other", CamelUtils.applyClamp("a", 0, new AtomicInteger(), new ConcurrentHashMap<String, String>(), "Other"));
		// A negative clamp sets no limit: the name passes even though this counter is already at
		// 2.
		assertEquals("a", CamelUtils.applyClamp("a", -1, counter, new ConcurrentHashMap<String, String>(), "Other"));
	}

	@Test
	public void processFunctionIsTheLayerAfterTheProcessorOrAfterSendToEndpoint() {
		assertEquals("jms_//queue_orders", function("sendTo(Endpoint[jms://queue:orders?concurrentConsumers=2])"));
		// For a bracketed layer, the function is the text inside the brackets up to the @, which
		// here is the class name without the hash.
		assertEquals("com.shop.Checker", function("Bean[com.shop.Checker@1b2c3d]"));
		// Text with no bracketed layer, or with one that holds only a space, gives Default.
		assertEquals("Default", function("ThrowException"));
		assertEquals("Default", function("Wrapped[ ]"));
	}

	private static String function(final String processor) {
		// The processor is faked by an object with only a toString override, so the result depends
		// on the given text alone.
		return CamelUtils.analyzeProcessFunction(new InvocationData(new ProbeIdentification("org.apache.camel.Processor"), new Object() {
			public String toString() {
				return processor;
			}
		}));
	}

	@Test
	public void childRoutesReportTheirNetTimeAndShareOfTheFirstRoute() {
		RouteNodeLinkedList routes = new RouteNodeLinkedList();
		RouteInfo parent = route(routes, "parent", 200);
		RouteInfo child = route(routes, "child", 120);
		RouteInfo grandChild = route(routes, "grandChild", 30);
		// Two pops go back from grandChild to parent, so sibling becomes parent's second child.
		routes.pop();
		routes.pop();
		RouteInfo sibling = route(routes, "sibling", 50);

		CamelUtils.reportChildRouteMetrics(routes, agent);

		// Net times subtract the direct children: parent 200 − 120 − 50 = 30, child 120 − 30 = 90,
		// and grandChild and sibling have no children, so they keep 30 and 50.
		assertEquals(30, parent.getRouteActualResponseTime());
		assertEquals(90, child.getRouteActualResponseTime());
		assertEquals(30, grandChild.getRouteActualResponseTime());
		assertEquals(50, sibling.getRouteActualResponseTime());
		String name = "Camel|Context|shop|Route|";
		// A child's metrics go under its direct parent's path, with the child's id after
		// ChildRoutes.
		assertEquals(90, metric(agent, name + "parent|ChildRoutes|child:Route Processing Time (ms)").getValue());
		// The share is measured against the first route's 200 ms: 90/200 = 45%, 30/200 = 15% for
		// grandChild and 50/200 = 25% for sibling.
		assertEquals(45, metric(agent, name + "parent|ChildRoutes|child:Route Net Processing Time %").getValue());
		assertEquals(1, metric(agent, name + "parent|ChildRoutes|child:Route Invocation Count").getValue());
		assertEquals(15, metric(agent, name + "child|ChildRoutes|grandChild:Route Net Processing Time %").getValue());
		assertEquals(25, metric(agent, name + "parent|ChildRoutes|sibling:Route Net Processing Time %").getValue());
	}

	private static RouteInfo route(RouteNodeLinkedList routes, String routeId, long responseTime) {
		// Builds one route in context shop with one invocation, adds it to the list, then pushes
		// it so that routes added next become its children.
		RouteInfo route = new RouteInfo();
		route.setRouteId(routeId);
		route.setCamelContext("shop");
		route.setInvocationCount(1);
		route.setRouteResponseTime(responseTime);
		routes.addNode(route);
		routes.push(route);
		return route;
	}
}
