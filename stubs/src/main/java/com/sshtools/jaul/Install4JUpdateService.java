/* Stand-in for the JAUL update library. The feed's first <entry> gives newVersion and fileName. */
package com.sshtools.jaul;

import java.io.IOException;
import java.lang.module.ModuleDescriptor.Version;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class Install4JUpdateService implements UpdateService {
	final UpdateableAppContext context;
	final Supplier<Install4JUpdater.Install4JUpdaterBuilder> updater;
	String availableVersion;
	URL installer;
	boolean needsUpdating;

	public Install4JUpdateService(UpdateableAppContext context,
			Supplier<Install4JUpdater.Install4JUpdaterBuilder> updater) {
		this.context = context;
		this.updater = updater;
	}

	@Override
	public void checkForUpdate() throws IOException {
		try {
			var feed = new URL(updater.get().app.updatesUrl().replace("${phase}",
					context.getPhase().name().toLowerCase()));
			try (var in = feed.openStream()) {
				var entry = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("entry").item(0);
				availableVersion = entry.getAttribute("newVersion");
				installer = new URL(feed, entry.getAttribute("fileName"));
			}
			needsUpdating = Version.parse(availableVersion).compareTo(Version.parse(context.getVersion())) > 0
					&& System.currentTimeMillis() >= context.getUpdatesDeferredUntil();
		} catch (Exception e) {
			throw new IOException("Cannot check for updates", e);
		}
	}

	@Override
	public boolean isNeedsUpdating() {
		return needsUpdating;
	}

	@Override
	public String getAvailableVersion() {
		return availableVersion;
	}

	@Override
	public void update() throws IOException {
		var file = Files.createTempFile("installer", "");
		file.toFile().deleteOnExit();
		try (var in = installer.openStream()) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
		file.toFile().setExecutable(true);
		updater.get().run(file);
	}
}
