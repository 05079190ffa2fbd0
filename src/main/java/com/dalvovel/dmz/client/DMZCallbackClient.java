/*
 * Starts the agent: each conf subfolder holding agent.properties becomes a callback configuration,
 * and one CallbackClient opens an outbound connection for each of them and acts as the SSH server
 * side. Three custom global requests are handled on those connections. One asks the agent to open
 * an extra connection to a given host and port, one asks whether brokering is allowed, and one
 * delivers update information that starts an AgentUpdater. The static instance and callbacks let
 * restart() and shutdown() stop the running client. The synchronized currentUpdater field allows
 * only one update at a time.
 */
package com.dalvovel.dmz.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.callback.client.CallbackClient;
import com.sshtools.callback.client.CallbackConfiguration;
import com.sshtools.common.forwarding.ForwardingPolicy;
import com.sshtools.common.logger.Log;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.jce.JCEProvider;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.common.util.IOUtils;
import com.sshtools.jaul.AppCategory;
import com.sshtools.jaul.AppRegistry;
import com.sshtools.jaul.JaulApp;
import com.sshtools.jaul.UpdateDescriptor;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.SshEngine;
import com.sshtools.synergy.nio.SshEngineContext;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.ConnectionTaskWrapper;
import com.sshtools.synergy.ssh.GlobalRequestHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;

@JaulApp(updaterId = "427", category = AppCategory.SERVICE, updatesUrl = DMZCallbackClient.UPDATE_URL, id = "com.logonbox.LegacySecureNode")
public class DMZCallbackClient {

	public static final String UPDATE_URL = "https://updates.example/${phase}/updates.xml";
	/**
	 * Both callbacks stay null until runApplication sets them; restart() and shutdown() skip a
	 * null callback.
	 */
	static Runnable restartCallback;
	static Runnable shutdownCallback;
	static DMZCallbackClient instance = null;
	boolean onDemand = false;
	CallbackClient app;

	/**
	 * Non-null while an update is running; set in onUpdateRequest and cleared by finishedUpdate.
	 */
	AgentUpdater currentUpdater;

	public static void restart() {
		if (instance != null) {
			instance.stop();
		}
		if (restartCallback != null)
			restartCallback.run();
	}

	private void stop() {
		if (app != null)
			app.stop();
	}

	public static void shutdown() {
		if (instance != null) {
			instance.stop();
		}
		if (shutdownCallback != null)
			shutdownCallback.run();
	}

	/**
	 * main passes this class for both restart and shutdown, so with the default launcher both end
	 * the JVM with status 0.
	 */
	static class DefaultRestartCallback implements Runnable {

		@Override
		public void run() {
			if (Log.isInfoEnabled()) {
				Log.info("There is no restart mechanism available. Shutting down");
			}
			System.exit(0);
		}

	}

	public static void runApplication(Runnable restartCallback, Runnable shutdownCallback, String[] args)
			throws IOException {

		// For example "--jaul-register INSTALLER" registers the app and returns without starting;
		// args[1] must name a MediaType constant or valueOf throws.
		if (args.length > 0 && args[0].equals("--jaul-register")) {
			AppRegistry.get().register(DMZCallbackClient.class,
					args.length > 1 ? UpdateDescriptor.MediaType.valueOf(args[1]) : UpdateDescriptor.MediaType.INSTALLER);
			return;
		} else if (args.length > 0 && args[0].equals("--jaul-deregister")) {
			AppRegistry.get().deregister(DMZCallbackClient.class);
			return;
		}

		DMZCallbackClient.restartCallback = restartCallback;
		DMZCallbackClient.shutdownCallback = shutdownCallback;

		// Enabled before any context creation or key generation so those use the Bouncy Castle
		// provider.
		JCEProvider.enableBouncyCastle(true);

		// Failure to create the starter context is ignored
		try {
			new SshServerContext(SshEngine.getDefaultInstance());
		} catch (Throwable t) {
		}

		try {
			// start() blocks until the engine shuts down, so in normal operation this call does
			// not return; startup errors are logged, not rethrown.
			instance = new DMZCallbackClient();
			instance.start();
		} catch (Throwable t) {
			Log.error("Failed to start DMZ Callback Client", t);
		}
	}

	public static void main(String[] args) throws Exception {
		runApplication(new DefaultRestartCallback(), new DefaultRestartCallback(), args);
	}

	public void start() {

		/* Get all the configurations as working files */
		var configFolders = new File("conf").listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && new File(pathname, "agent.properties").exists();
			}
		});
		var configs = new HashSet<CallbackConfiguration>();
		// listFiles returns null when conf is missing or is not a directory, which leaves no
		// configurations and no outbound connections.
		for (var configFolder : configFolders == null ? new File[0] : configFolders) {
			try {
				// A folder whose configuration fails is logged and skipped, and the other folders
				// still load.
				configs.add(createConfiguration(configFolder));
			} catch (IOException e) {
				Log.error(String.format("Failed to start configuration %s", configFolder.getName()), e);
			}
		}

		app = new CallbackClient() {

			@Override
			public SshServerContext createContext(SshEngineContext context, CallbackConfiguration config)
					throws IOException, SshException {
				var ctx = super.createContext(context, config);
				// Each context created here gets a policy whose broker flag is false, while
				// setDefaultPolicies below supplies one with the flag true.
				ctx.setPolicy(ConnectionBrokerPolicy.class, new ConnectionBrokerPolicy());
				ctx.setExtendedIdentificationSanitization(false);
				return ctx;
			}

			@Override
			protected void configureContext(SshServerContext sshContext, CallbackConfiguration config) {
				sshContext.addGlobalRequestHandler(new GlobalRequestHandler<SshServerContext>() {

					@Override
					public String[] supportedRequests() {
						return new String[] { "broker-connection@dalvovel.com", "update@dalvovel.com",
								"broker-query@dalvovel.com" };
					}

					@Override
					public boolean processGlobalRequest(GlobalRequest request,
							ConnectionProtocol<SshServerContext> connectionProtocol, boolean wantReply,
							ByteArrayWriter replyWriter) throws GlobalRequestHandlerException, IOException {
						// The returned boolean is the reply's success status; a truncated payload
						// raises IOException while reading, which gives false.
						var msg = new ByteArrayReader(request.getData());
						try {
							if (request.getName().equals("broker-connection@dalvovel.com")) {
								// createConfiguration sets this property to TRUE and
								// brokerConnection sets it to FALSE, so a connection opened by
								// brokering cannot broker again.
								var broker = (Boolean) config.getProperty("broker");
								if (broker == null || !broker.booleanValue()) {
									return false;
								}
								// The payload is a string host name followed by a 32-bit port,
								// read in that order.
								String hostname = msg.readString();
								int port = (int) msg.readInt();
								brokerConnection(config, hostname, port);
								return true;
							} else if (request.getName().equals("broker-query@dalvovel.com")) {
								var val = (Boolean) config.getProperty("broker");
								return val == null ? false : val.booleanValue();
							} else if (request.getName().equals("update@dalvovel.com")) {
								// When the development system property is true, the request is
								// acknowledged but no update starts.
								if (!Boolean.getBoolean("dalvovel.development"))
									onUpdateRequest(connectionProtocol.getConnection(), msg.readString());
								return true;
							} else {
								return false;
							}
						} catch (IOException ioe) {
							return false;
						} finally {
							msg.close();
						}
					}

				});
			}
		};
		try {
			// A new RSA key pair is generated on every start, so the host key changes each launch;
			// it is added as plain ssh-rsa and with SHA-256 and SHA-512 signatures.
			SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa");
			app.addHostKey(pair);
			app.addHostKey(SshKeyUtils.makeRSAWithSHA256Signature(pair));
			app.addHostKey(SshKeyUtils.makeRSAWithSHA512Signature(pair));
			app.setDefaultPolicies(new ForwardingPolicy().allowForwarding(), ConnectionBrokerPolicy.createBroker());

			// The catch is outside the loop, so a failure starting one configuration stops the
			// remaining ones from starting.
			for (CallbackConfiguration cfg : configs) {
				app.start(cfg);
			}
		} catch (IOException | SshException e) {
			Log.error("Startup failure", e);
		}

		// Blocks the calling thread until the engine's shutdown completes, even if startup failed
		// above.
		app.getSshEngine().getShutdownFuture().waitForever();
	}

	private void brokerConnection(CallbackConfiguration config, String hostname, int port) throws IOException {
		// The new connection copies agent name, timings and keys from the requesting configuration
		// and only replaces host and port.
		var newConfig = new CallbackConfiguration(config.getAgentName(), hostname, port, config.getReconnectIntervalMs(),
				config.getConnectTimeout(), config.getPrivateKey(), config.getPublicKey(), "")
				.setProperty("broker", Boolean.FALSE);
		app.start(newConfig);
	}

	/**
	 * Synchronized with finishedUpdate so two concurrent requests cannot both create an updater. A
	 * JSON parse failure leaves currentUpdater null, so a later request can try again.
	 */
	protected synchronized void onUpdateRequest(SshConnection con, String updateInfo) {
		if (Objects.isNull(currentUpdater)) {
			var mapper = new ObjectMapper();
			try {
				var update = mapper.readValue(updateInfo, ExtensionUpdate.class);
				con.addTask(
						new ConnectionTaskWrapper(con, currentUpdater = new AgentUpdater(update, this)));
			} catch (IOException e) {
				Log.error("Failed to parse update info\r\n{}", e, updateInfo);
			}
		} else {
			Log.info("Ignoring update request. An updater is already in progress");
		}
	}

	/**
	 * Requires agent.name and server.host. The port defaults to 22, the reconnect interval to 5000
	 * ms and the connect timeout to 30000 ms.
	 */
	protected CallbackConfiguration createConfiguration(File confFolder) throws IOException {
		var agentProperties = new File(confFolder, "agent.properties");
		if (!agentProperties.exists())
			throw new IOException(
					String.format("agent.properties %s file is missing!", agentProperties.getAbsolutePath()));

		var props = new Properties();
		InputStream in = new FileInputStream(agentProperties);
		try {
			props.load(in);
		} finally {
			IOUtils.closeStream(in);
		}

		if (props.containsKey("agent.name") && props.containsKey("server.host")) {
			try {
				// The key pair is read from remote.key and remote.pub in the same folder.
				SshKeyPair privateKey = SshKeyUtils.getPrivateKey(new File(confFolder, "remote.key"), "");
				SshPublicKey publicKey = SshKeyUtils.getPublicKey(new File(confFolder, "remote.pub"));
				return new CallbackConfiguration(
						props.getProperty("agent.name", InetAddress.getLocalHost().getHostName()),
						props.getProperty("server.host", null),
						Integer.parseInt(props.getProperty("server.port", "22")),
						Long.parseLong(props.getProperty("reconnect.intervalMs", "5000")),
						Long.parseLong(props.getProperty("connectTimeout.intervalMs", "30000")),
					privateKey, publicKey, "").setProperty("broker", Boolean.TRUE);
			} catch (InvalidPassphraseException ipe) {
				// Wrapped as IOException so start() logs it and skips this folder like any other
				// bad configuration.
				throw new IOException(ipe.getMessage(), ipe);
			}
		} else {
			throw new IOException("agent.name and server.host are required properties in agent.properties");
		}
	}

	/**
	 * AgentUpdater calls this on every outcome that does not exit the JVM, which lets the next
	 * update request through.
	 */
	public synchronized void finishedUpdate() {
		currentUpdater = null;
	}
}
