/*
 * Stand-in for the server the agent calls back. ServerStandIn PORT KEYFILE USER [STEP...] logs in to each agent as USER
 * and runs the steps: query | broker HOST PORT | update JSON | forward LPORT HOST PORT
 */
package standin;

import com.sshtools.client.ClientStateListener;
import com.sshtools.client.KeyPairAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.forwarding.ForwardingPolicy;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.synergy.nio.SshEngine;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public class ServerStandIn {

	public static void main(String[] a) throws Exception {
		listen(Integer.parseInt(a[0]), a[2], SshKeyUtils.getPrivateKey(new File(a[1]), ""), client -> {
			System.out.println("agent connected: " + client.getRemoteIdentification());
			try {
				for (int i = 3; i < a.length; i++) {
					if (a[i].equals("query")) {
						send(client, "broker-query@dalvovel.com");
					} else if (a[i].equals("broker")) {
						send(client, "broker-connection@dalvovel.com", a[++i], Integer.parseInt(a[++i]));
					} else if (a[i].equals("update")) {
						send(client, "update@dalvovel.com", a[++i]);
					} else if (a[i].equals("forward")) {
						client.startLocalForwarding("127.0.0.1", Integer.parseInt(a[++i]), a[++i], Integer.parseInt(a[++i]));
						System.out.println("forwarding 127.0.0.1:" + a[i - 2] + " to " + a[i - 1] + ":" + a[i]);
					} else {
						throw new IllegalArgumentException(a[i]);
					}
				}
			} catch (Exception e) {
				System.out.println("step failed: " + e);
			}
		}).getShutdownFuture().waitForever();
	}

	public static SshEngine listen(int port, String user, SshKeyPair key, Consumer<SshClient> onAgent)
			throws IOException {
		var engine = new SshEngine();
		engine.getContext().addListeningInterface("127.0.0.1", port, (context, channel) -> {
			var ctx = new SshClientContext(engine);
			ctx.setUsername(user);
			var auth = new KeyPairAuthenticator(key);
			auth.addFutureListener(f -> {
				if (!f.isSuccess())
					System.out.println("agent refused login as " + user);
			});
			ctx.addAuthenticator(auth);
			ctx.setPolicy(ForwardingPolicy.class, new ForwardingPolicy().allowForwarding());
			ctx.addStateListener(new ClientStateListener() {
				@Override
				public void connected(SshConnection con) {
					con.getAuthenticatedFuture().addFutureListener(f -> {
						if (f.isSuccess())
							new Thread(() -> onAgent.accept(new SshClient(con))).start();
					});
				}
			});
			return ctx;
		}, false);
		engine.startup();
		return engine;
	}

	/** Data: each String as a string, each Integer as a uint32. */
	public static boolean send(SshClient client, String name, Object... args) throws IOException {
		var data = new ByteArrayWriter();
		for (var arg : args) {
			if (arg instanceof Integer port)
				data.writeInt(port);
			else
				data.writeString((String) arg);
		}
		var request = new GlobalRequest(name, client.getConnection(), data.toByteArray());
		client.getConnection().sendGlobalRequest(request, true);
		System.out.println(name + ": " + request.waitForever().isSuccess());
		return request.isSuccess();
	}
}
