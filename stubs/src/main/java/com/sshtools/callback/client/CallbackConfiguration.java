/* Stand-in for the callback-client module's CallbackConfiguration. */
package com.sshtools.callback.client;

import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.util.HashMap;
import java.util.Map;

public class CallbackConfiguration {
	final String agentName, serverHost, memo;
	final int serverPort;
	final long reconnectIntervalMs, connectTimeout;
	final SshKeyPair privateKey;
	final SshPublicKey publicKey;
	final Map<String, Object> properties = new HashMap<>();

	public CallbackConfiguration(String agentName, String serverHost, int serverPort, long reconnectIntervalMs,
			long connectTimeout, SshKeyPair privateKey, SshPublicKey publicKey, String memo) {
		this.agentName = agentName;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.reconnectIntervalMs = reconnectIntervalMs;
		this.connectTimeout = connectTimeout;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.memo = memo;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

	public long getReconnectIntervalMs() {
		return reconnectIntervalMs;
	}

	public long getConnectTimeout() {
		return connectTimeout;
	}

	public SshKeyPair getPrivateKey() {
		return privateKey;
	}

	public SshPublicKey getPublicKey() {
		return publicKey;
	}

	public CallbackConfiguration setProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
