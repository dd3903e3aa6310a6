package com.ca.apm.agent.extension.camel.util;

/**
 * Holds one route node list plus the first route and application name. Both names stay null until
 * set, and the list exists from construction.
 */
public class CamelWilyRouteObject {
	private RouteNodeLinkedList routeNodeLinkedList = new RouteNodeLinkedList();
	private String firstRoute = null;
	private String applicationName = null;
	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}
	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	/**
	 * @return the routeNodeLinkedList
	 */
	public RouteNodeLinkedList getRouteNodeLinkedList() {
		// Returns the held list itself, so nodes added through it change this object's state.
		return routeNodeLinkedList;
	}
	/**
	 * @param firstRoute the firstRoute to set
	 */
	public void setFirstRoute(String firstRoute) {
		this.firstRoute = firstRoute;
	}
	/**
	 * @return the firstRoute
	 */
	public String getFirstRoute() {
		return firstRoute;
	}
	
}
