package com.ca.apm.agent.extension.camel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A node in a tree of route calls. Each node has one previous parent and zero or more children in
 * next, and carries the route id, context, endpoint, timings and invocation count.
 */
public class RouteInfo {

	private String routeId;
	private long routeResponseTime;
	private long routeActualResponseTime;

	private int invocationCount;
	
	private List<RouteInfo> next;
	private RouteInfo previous;

	private String camelContext;

	private String fromEndPoint;

	/**
	 * @return the fromEndPoint
	 */
	public String getFromEndPoint() {
		return fromEndPoint;
	}

	/**
	 * @param fromEndPoint the fromEndPoint to set
	 */
	public void setFromEndPoint(String fromEndPoint) {
		this.fromEndPoint = fromEndPoint;
	}

	/**
	 * @return the camelContext
	 */
	public String getCamelContext() {
		return camelContext;
	}

	/**
	 * @param camelContext
	 *            the camelContext to set
	 */
	public void setCamelContext(String camelContext) {
		this.camelContext = camelContext;
	}

	/**
	 * @return the invocationCount
	 */
	public int getInvocationCount() {
		return invocationCount;
	}

	/**
	 * @param invocationCount the invocationCount to set
	 */
	public void setInvocationCount(int invocationCount) {
		this.invocationCount = invocationCount;
	}

	/**
	 * @param routeActualResponseTime
	 *            the routeActualResponseTime to set
	 */
	public void setRouteActualResponseTime(long routeActualResponseTime) {
		this.routeActualResponseTime = routeActualResponseTime;
	}

	/**
	 * @return the routeActualResponseTime
	 */
	public long getRouteActualResponseTime() {
		return routeActualResponseTime;
	}

	/**
	 * @return the next
	 */
	public List<RouteInfo> getNext() {
		// Returns null until setNext has been called at least once, so callers must check for null
		// before treating it as a list.
		return next;
	}

	/**
	 * @param routeInfo
	 *            the route to append to next
	 */
	public void setNext(RouteInfo routeInfo) {
		// Appends rather than replaces. The list is created on the first call, and the same node
		// can be added twice because duplicates are not checked.
		if (next == null) {
			next = new ArrayList<RouteInfo>();
		}
		next.add(routeInfo);
	}

	/**
	 * @return the previous
	 */
	public RouteInfo getPrevious() {
		return previous;
	}

	/**
	 * @param previous
	 *            the previous to set
	 */
	public void setPrevious(RouteInfo previous) {
		this.previous = previous;
	}

	/**
	 * @return the routeResponseTime
	 */
	public long getRouteResponseTime() {
		return routeResponseTime;
	}

	/**
	 * @param routeResponseTime
	 *            the routeResponseTime to set
	 */
	public void setRouteResponseTime(long routeResponseTime) {
		this.routeResponseTime = routeResponseTime;
	}

	/**
	 * @return the routeId
	 */
	public String getRouteId() {
		return this.routeId;
	}

	/**
	 * @param routeId
	 *            the routeId to set
	 */
	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints only context, id and the two times. It leaves out next and previous, so printing
		// never walks the tree.
		String routeInfo = new StringBuilder("RouteInfo : [Context:").append(getCamelContext())
				.append("---").append("RouteId:").append(getRouteId()).append("---")
				.append("RouteResponseTime:").append(getRouteResponseTime())
				.append("----").append("RouteActualResponseTime:").append(getRouteActualResponseTime())
				.append("]").toString();
		return routeInfo;
	}
}
