package com.ca.apm.agent.extension.camel.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds a RouteInfo tree in call order. The stack's top node is the parent that newly added nodes
 * attach to as children.
 */
public class RouteNodeLinkedList {
	private RouteInfo head;
	private RouteInfo tail;
	int size;
	private Deque<RouteInfo> routeStack = new ArrayDeque<RouteInfo>();
	


	/**
	 * @return the routeStack
	 */
	public Deque<RouteInfo> getRouteStack() {
		return this.routeStack;
	}

	public RouteInfo getHead() {
		return head;
	}

	public RouteInfo getTail() {
		// The tail is cached. addNode clears it, so the next call recomputes it from the head.
		if (tail == null) {
			computeTail();
		}
		return tail;
	}

	private void computeTail() {
		RouteInfo temp = head;
		// Follow the last child of each node until a node without children is reached
		while (temp != null && temp.getNext() != null) {
			if (temp.getNext() != null && !temp.getNext().isEmpty()) {
				temp = temp.getNext().get(temp.getNext().size() - 1);
			} else {
				temp = null;
			}
		}
		tail = temp;

	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public boolean isEmpty() {
		if (head == null)
			return true;
		else
			return false;
	}

	public void addNode(RouteInfo data) {
		if (head == null) {
			head = data;
		} else {

			/*
			 * Add this node to the next of the top most node and set this as
			 * previous to current node.
			 */
			RouteInfo temp = routeStack.peek();
			// With a head present but an empty stack, the node is not linked anywhere, yet it is
			// still counted in size.
			if (temp != null) {
				data.setPrevious(temp);
				temp.setNext(data);
			}
		}
		// Clears the cached tail, because the new node may lie on the last-child path.
		tail = null;

		size++;
	}

	public void push(RouteInfo routeInfo) {
		routeStack.push(routeInfo);
	}

	public RouteInfo pop() {
		return routeStack.pop();
	}

	public RouteInfo peek() {
		return routeStack.peek();
	}
}
