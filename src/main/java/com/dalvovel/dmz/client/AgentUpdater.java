/*
 * Checks for and installs a newer agent release when the server sends update information, and also
 * supplies the update library with its settings through the UpdateableAppContext methods. A
 * DMZCallbackClient creates it and runs it as a connection task. run() builds an Install4J update
 * service, compares versions and either starts the installer or reports back at once. Every path
 * that does not end in a JVM exit calls client.finishedUpdate(), so the client will accept a later
 * update request.
 */
package com.dalvovel.dmz.client;

import com.sshtools.common.logger.Log;
import com.sshtools.jaul.AppRegistry;
import com.sshtools.jaul.ArtifactVersion;
import com.sshtools.jaul.Install4JUpdateService;
import com.sshtools.jaul.Install4JUpdater;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.UpdateService;
import com.sshtools.jaul.UpdateableAppContext;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.prefs.Preferences;

public class AgentUpdater implements Runnable, UpdateableAppContext {
	/**
	 * Per-user preferences node that stores only the update deferral time under the key "defer".
	 */
	Preferences pref = Preferences.userNodeForPackage(AgentUpdater.class);
	ExtensionUpdate updateInfo;
	DMZCallbackClient client;
	ScheduledExecutorService sched;
	
	public AgentUpdater(ExtensionUpdate updateInfo, DMZCallbackClient client) {
		this.updateInfo = updateInfo;
		this.client = client;
		// One scheduler thread per updater, handed to the update library through getScheduler().
		sched = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void run() {

		try {

			// Boolean.getBoolean is true only when the system property equals "true", ignoring
			// case, so an unset property means updates are applied.
			boolean ignoreUpdates = Boolean.getBoolean("dalvovel.ignoreUpdates");

			if (Log.isInfoEnabled()) {
				Log.info("Starting update check ignore={}", String.valueOf(ignoreUpdates));
			}

			// The installer is only described here; the builder lambda runs when the service
			// starts an update, with quiet console arguments that send the installer log to
			// logs/updating.log and stderr.
			UpdateService service = new Install4JUpdateService(this,
					() -> Install4JUpdater.Install4JUpdaterBuilder.builder()
							.withApp(AppRegistry.get().get(DMZCallbackClient.class), this)
							.withArgs("-q", "-console", "-Dinstall4j.log=logs/updating.log",
									"-Dinstall4j.logToStderr=true", "-Dinstall4j.debug=true")
							.onExit(rs -> {
								// Status 0 means the installer succeeded, so the JVM exits with 0
								// and a restart is left to whatever launched it; any other status
								// keeps this process running.
								if (rs == 0) {
									if (Log.isInfoEnabled()) {
										Log.info("Restarting application");
									}
									System.exit(rs);
								} else {
									Log.info("Installer exited with non-zero status {}", rs);
									// Clears the client's current updater so a new update request
									// can be accepted after a failed install.
									client.finishedUpdate();
								}
							}));
			Log.info("Server declared it is version {}, this client is {}", updateInfo.getCurrentVersion(), getVersion());
			service.checkForUpdate();
			if (service.isNeedsUpdating()) {
				if (!ignoreUpdates) {
					Log.info("Needs updating to {} on {}", service.getAvailableVersion(), getPhase());
					// finishedUpdate is not called on this path; the installer exit callback above
					// handles it.
					service.update();
					return;
				}
				Log.info("Needs updating to {} on {}, but this app is configured to ignore updates.",
						service.getAvailableVersion(), getPhase());
			} else {
				Log.info("No updates available.");
			}
			// Reached when nothing is newer or updates are ignored, so the client is released
			// immediately.
			client.finishedUpdate();
		} catch (IOException e) {
			// Released before logging so a failed check never blocks later update requests.
			client.finishedUpdate();
			Log.error("Error checking updates", e);
		}
	}

	@Override
	public ScheduledExecutorService getScheduler() {
		return sched;
	}

	@Override
	public boolean isAutomaticUpdates() {
		// Read from a system property each time; the setter cannot change it.
		return Boolean.getBoolean("securenode.autoUpdate");
	}

	@Override
	public void setAutomaticUpdates(boolean automaticUpdates) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Phase getPhase() {
		// Defaults to STABLE; the value is upper-cased, so "beta" gives BETA, and a name that
		// matches no Phase constant makes valueOf throw IllegalArgumentException.
		return Phase.valueOf(System.getProperty("securenode.phase", "STABLE").toUpperCase());
	}

	@Override
	public void setPhase(Phase phase) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getUpdatesDeferredUntil() {
		// Returns 0 when no deferral has been stored yet.
		return pref.getLong("defer", 0L);
	}

	@Override
	public void setUpdatesDeferredUntil(long timeMs) {
		pref.putLong("defer", timeMs);
	}

	@Override
	public String getVersion() {
		return ArtifactVersion.getVersion("callback-service", "com.dalvovel", "dalvovel-dmz-agent");
	}
}
