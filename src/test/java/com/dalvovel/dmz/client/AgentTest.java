/*
 * Runs the agent's entry point on a background thread against loopback SSH listeners from
 * ServerStandIn, which log in each time the agent calls back and queue that connection for the
 * tests to take in arrival order. Everything printed to System.out is copied into a shared buffer,
 * and each test waits only for log text past its own mark. The tests cover config folders, keys,
 * brokering, port forwarding, reconnecting, registration with the update library and updates from
 * a local file feed. After any test that started the agent, shutdown must end that thread and fire
 * its callback.
 */
package com.dalvovel.dmz.client;

import static org.junit.jupiter.api.Assertions.*;
import static standin.ServerStandIn.send;

import com.sshtools.client.SshClient;
import com.sshtools.common.logger.Log;
import com.sshtools.common.publickey.*;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.jaul.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Objects;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;
import standin.ServerStandIn;

class AgentTest {
	/**
	 * Shared by every test and never cleared, so each test reads it only from its own mark onward;
	 * StringBuffer is synchronized, which matters because agent and listener threads print into
	 * it.
	 */
	static final StringBuffer out = new StringBuffer();
	static SshKeyPair key;
	/**
	 * Filled from the listeners' per-login threads; next polls it, so each callback is consumed
	 * exactly once.
	 */
	final BlockingQueue<SshClient> agents = new LinkedBlockingQueue<>();
	/**
	 * Counted down by the shutdown callback that start passes to runApplication; the after-each
	 * check needs it at zero.
	 */
	final CountDownLatch shutdown = new CountDownLatch(1);
	/**
	 * Stays null when a test never calls start, which turns the after-each check into a no-op.
	 */
	Thread agent;
	/**
	 * JUnit creates a fresh instance per test method, so mark starts at the buffer's current end
	 * and output from earlier tests cannot satisfy await.
	 */
	int mark = out.length();

	@BeforeAll
	static void setUp() throws Exception {
		// Tees System.out so text still reaches the console while a copy collects in out;
		// autoflush is on and each byte is appended as one char.
		var console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				out.append((char) b);
			}
		}, true));
		Log.enableConsole(Log.Level.INFO);
		// One ed25519 pair serves all tests: conf saves it as both remote.key and remote.pub, and
		// listen(key) logs in with the same pair, so only a freshly generated key is refused.
		key = SshKeyPairGenerator.generateKeyPair("ed25519");
	}

	/** Job 7 */
	@AfterEach
	void shutdownStopsAgentAndRunsCallback() throws Exception {
		// Shutdown must end runApplication within 20 s and run the callback, counting the latch
		// from 1 to 0.
		if (agent != null) {
			DMZCallbackClient.shutdown();
			agent.join(20000);
			assertFalse(agent.isAlive());
			assertEquals(0, shutdown.getCount());
		}
	}

	/**
	 * Port 0 lets the OS choose a free port; the actual bound port is read back from the first
	 * listening interface and returned for the agent's configuration.
	 */
	int listen(SshKeyPair serverKey) throws IOException {
		var engine = ServerStandIn.listen(0, "agent1", serverKey, agents::add);
		return engine.getContext().getListeningInterfaces()[0].getActualPort();
	}

	/**
	 * Every folder gets agent1's name and a 300 ms reconnect interval, plus the caller's extra
	 * properties, and stores the shared key unencrypted beside its OpenSSH public form.
	 */
	void conf(String name, String props) throws IOException {
		var dir = Files.createDirectories(Path.of("conf", name));
		Files.writeString(dir.resolve("agent.properties"), "agent.name=agent1\nreconnect.intervalMs=300\n" + props);
		SshKeyUtils.savePrivateKey(key, "", "", dir.resolve("remote.key").toFile());
		Files.writeString(dir.resolve("remote.pub"), SshKeyUtils.getOpenSSHFormattedKey(key.getPublicKey()));
	}

	/**
	 * The thread keeps the test thread free while the agent runs; the method returns the agent's
	 * first login, so a failing callback fails here through next.
	 */
	SshClient start(int port) throws Exception {
		conf("good", "server.host=127.0.0.1\nserver.port=" + port);
		agent = new Thread(() -> assertDoesNotThrow(() -> DMZCallbackClient.runApplication(null, shutdown::countDown, new String[0])));
		agent.start();
		return next();
	}

	/**
	 * poll returns null after 30 s without a login, which requireNonNull turns into a "no
	 * callback" failure.
	 */
	SshClient next() throws InterruptedException {
		return Objects.requireNonNull(agents.poll(30, TimeUnit.SECONDS), "no callback");
	}

	/**
	 * Checks every 100 ms, up to 300 times (about 30 s), then moves mark past the match, so
	 * awaiting the same text twice needs two occurrences, as with the second "No updates
	 * available." in the last test.
	 */
	void await(String text) throws InterruptedException {
		for (int i = 0; i < 300 && out.indexOf(text, mark) < 0; i++)
			Thread.sleep(100);
		assertTrue(out.indexOf(text, mark) >= 0, text);
		mark = out.indexOf(text, mark) + text.length();
	}

	@Test
	void callsBackWithItsKeysSkippingBadFolders() throws Exception {
		// This folder has no server.host or server.port, so the agent is expected to log that it
		// cannot start it yet still call back from the good folder.
		conf("bad", "");
		var server = start(listen(key));
		assertEquals("SSH-2.0-agent1", server.getRemoteIdentification().strip());
		await("Failed to start configuration bad");
		// A listener with a new key the agent doesn't hold: the broker request is accepted, but
		// logging in to the agent fails and the listener prints the refusal.
		int wrongKey = listen(SshKeyPairGenerator.generateKeyPair("ed25519"));
		assertTrue(send(server, "broker-connection@dalvovel.com", "127.0.0.1", wrongKey));
		await("agent refused login as agent1");
	}

	@Test
	void brokersOnlyFromConf() throws Exception {
		// Brokering works only on the connection the configuration made; on the brokered
		// connection, both query and broker requests must be rejected.
		var first = start(listen(key));
		assertTrue(send(first, "broker-query@dalvovel.com"));
		assertTrue(send(first, "broker-connection@dalvovel.com", "127.0.0.1", listen(key)));
		// The agent's brokered callback arrives as the next queued login.
		var brokered = next();
		assertFalse(send(brokered, "broker-query@dalvovel.com"));
		assertFalse(send(brokered, "broker-connection@dalvovel.com", "127.0.0.1", listen(key)));
	}

	@Test
	void forwardsBothWays() throws Exception {
		var server = start(listen(key));
		// Backlog 1 on loopback; the 20 s accept timeout keeps a broken tunnel from hanging the
		// test.
		var target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		target.setSoTimeout(20000);
		// Local port 0 lets the SSH client choose a free port, which it returns; traffic to it
		// goes through the agent to target.
		int port = server.startLocalForwarding("127.0.0.1", 0, "127.0.0.1", target.getLocalPort());
		try (target; var local = new Socket("127.0.0.1", port); var remote = target.accept()) {
			local.setSoTimeout(20000);
			// One byte each way shows the tunnel carries data in both directions.
			local.getOutputStream().write('x');
			assertEquals('x', remote.getInputStream().read());
			remote.getOutputStream().write('y');
			assertEquals('y', local.getInputStream().read());
		}
	}

	@Test
	void callsBackAgainAfterDrop() throws Exception {
		// Dropping the first connection must bring a second login within next's 30 s; the 300 ms
		// reconnect interval from conf keeps the wait short.
		start(listen(key)).disconnect();
		next();
	}

	@Test
	void registersAndDeregisters() throws Exception {
		// The stored updatesUrl must read back unchanged, and after deregistering, get must throw
		// because the app's node is gone.
		register("file:/feed");
		assertEquals("file:/feed", AppRegistry.get().get(DMZCallbackClient.class).updatesUrl());
		DMZCallbackClient.runApplication(null, null, new String[] { "--jaul-deregister" });
		assertThrows(IllegalStateException.class, () -> AppRegistry.get().get(DMZCallbackClient.class));
	}

	static void register(String url) throws IOException {
		// Overrides the annotation's updatesUrl at registration and stays set for later tests in
		// the same JVM.
		System.setProperty("jaul.updatesUrl", url);
		DMZCallbackClient.runApplication(null, null, new String[] { "--jaul-register" });
	}

	/**
	 * The URL keeps a ${phase} placeholder that the update service fills with the lower-case phase
	 * name, e.g. STABLE gives feed/stable/updates.xml.
	 */
	static void feed(String version) throws IOException {
		var dir = Files.createDirectories(Path.of("feed/stable"));
		Files.writeString(dir.resolve("updates.xml"), "<u><entry newVersion='" + version + "' fileName='i.sh'/></u>");
		// The installer writes its arguments to args in its working directory and exits with 3, so
		// the test can check both the arguments and the logged non-zero status.
		Files.writeString(dir.resolve("i.sh"), "#!/bin/sh\necho \"$@\" > args\nexit 3\n");
		register(Path.of("feed").toUri() + "${phase}/updates.xml");
	}

	@Test
	void updateRunsNewerInstaller() throws Exception {
		// Expects a feed offering 99.0 to make the agent run the installer, whose exit status 3
		// must reach the log.
		feed("99.0");
		send(start(listen(key)), "update@dalvovel.com", "{\"currentVersion\":\"99.0\"}");
		await("Installer exited with non-zero status 3");
		assertEquals("-q -console -Dinstall4j.log=logs/updating.log -Dinstall4j.logToStderr=true -Dinstall4j.debug=true\n",
				Files.readString(Path.of("args")));
	}

	@Test
	void upToDateOrInvalidRequestLeavesAgentTakingRequests() throws Exception {
		// The feed offers exactly the agent's own version from its pom.properties, and an equal
		// version is not newer, so the check finds no update.
		feed(ArtifactVersion.getVersion("", "com.dalvovel", "dalvovel-dmz-agent"));
		var server = start(listen(key));
		send(server, "update@dalvovel.com", "{\"currentVersion\":\"1\"}");
		await("No updates available.");
		// Resends the malformed "{" every 100 ms, up to 50 times (about 5 s), until the parse
		// failure shows up in the log.
		for (int i = 0; i < 50 && out.indexOf("Failed to parse", mark) < 0; i++) {
			send(server, "update@dalvovel.com", "{"); // taken once the updater is freed
			Thread.sleep(100);
		}
		await("Failed to parse update info");
		// A valid request after the bad one must still be answered, showing the failed parse left
		// the agent taking requests.
		send(server, "update@dalvovel.com", "{\"currentVersion\":\"1\"}");
		await("No updates available.");
	}
}
