/*
 * Carries one flag saying whether a connection may broker further connections; it is false by
 * default and true through createBroker().
 */
package com.dalvovel.dmz.client;

public class ConnectionBrokerPolicy {
	boolean isBroker = false;

	public ConnectionBrokerPolicy() {
	}

	public ConnectionBrokerPolicy(boolean isBroker) {
		this.isBroker = isBroker;
	}
	
	boolean isBroker() {
		return isBroker;
	}
	
	public static ConnectionBrokerPolicy createBroker() {
		return new ConnectionBrokerPolicy(true);
	}
}
