/* Stand-in for the callback-client module's CallbackClient. */
package com.sshtools.callback.client;

import com.sshtools.common.auth.AbstractPublicKeyAuthenticationProvider;
import com.sshtools.common.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.SshEngine;
import com.sshtools.synergy.nio.SshEngineContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CallbackClient {
	final SshEngine engine = new SshEngine();
	final List<SshKeyPair> hostKeys = new ArrayList<>();
	final ScheduledExecutorService connector = Executors.newScheduledThreadPool(2);
	Object[] defaultPolicies = {};
	volatile boolean stopped;

	public CallbackClient() {
		try {
			engine.startup();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void addHostKey(SshKeyPair key) {
		hostKeys.add(key);
	}

	public void setDefaultPolicies(Object... policies) {
		defaultPolicies = policies;
	}

	public SshEngine getSshEngine() {
		return engine;
	}

	public SshServerContext createContext(SshEngineContext context, CallbackConfiguration config)
			throws IOException, SshException {
		var ctx = new SshServerContext(context.getEngine());
		ctx.addHostKeys(hostKeys);
		ctx.addHostKey(config.getPrivateKey());
		for (var policy : defaultPolicies) {
			ctx.setPolicy(policy.getClass(), policy);
		}
		ctx.setSoftwareVersionComments(config.getAgentName());
		var auth = new DefaultAuthenticationMechanismFactory<SshServerContext>();
		auth.addPublicKeyAuthenticationProvider(new AbstractPublicKeyAuthenticationProvider() {
			@Override
			public boolean isAuthorizedKey(SshPublicKey key, SshConnection con) {
				return config.getAgentName().equals(con.getUsername()) && config.getPublicKey().equals(key);
			}
		});
		ctx.setAuthenicationMechanismFactory(auth);
		return ctx;
	}

	protected void configureContext(SshServerContext sshContext, CallbackConfiguration config) {
	}

	public void start(CallbackConfiguration config) {
		connector.execute(() -> connect(config));
	}

	private void connect(CallbackConfiguration config) {
		var server = config.getServerHost() + ":" + config.getServerPort();
		try {
			var ctx = createContext(engine.getContext(), config);
			configureContext(ctx, config);
			Log.info("Calling back {}", server);
			var future = engine.connect(config.getServerHost(), config.getServerPort(), ctx);
			if (!future.waitFor(config.getConnectTimeout()).isSuccess()) {
				throw new IOException("no connection", future.getLastError());
			}
			future.getConnection().getDisconnectFuture().addFutureListener(f -> retry(config, server));
		} catch (IOException | SshException e) {
			Log.info("Callback to {} failed: {}", server, e.getMessage());
			retry(config, server);
		}
	}

	private void retry(CallbackConfiguration config, String server) {
		if (!stopped) {
			Log.info("Calling back {} again in {} ms", server, config.getReconnectIntervalMs());
			connector.schedule(() -> connect(config), config.getReconnectIntervalMs(), TimeUnit.MILLISECONDS);
		}
	}

	public void stop() {
		stopped = true;
		connector.shutdownNow();
		engine.shutdownNow(false, 0);
	}
}
