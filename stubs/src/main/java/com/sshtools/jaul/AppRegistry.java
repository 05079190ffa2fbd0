/* Stand-in for the JAUL update library. It records each registered app under its id in java.util.prefs. */
package com.sshtools.jaul;

import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class AppRegistry {
	static final AppRegistry INSTANCE = new AppRegistry();
	final Preferences root = Preferences.userNodeForPackage(AppRegistry.class);

	public record App(String updatesUrl, File dir) {
	}

	public static AppRegistry get() {
		return INSTANCE;
	}

	public void register(Class<?> app, UpdateDescriptor.MediaType mediaType) throws IOException {
		var jaul = app.getAnnotation(JaulApp.class);
		var node = root.node(jaul.id());
		node.put("updaterId", jaul.updaterId());
		node.put("category", jaul.category().name());
		node.put("updatesUrl", System.getProperty("jaul.updatesUrl", jaul.updatesUrl()));
		node.put("mediaType", mediaType.name());
		node.put("dir", new File("").getAbsolutePath());
		store(node, false);
	}

	public void deregister(Class<?> app) throws IOException {
		store(root.node(app.getAnnotation(JaulApp.class).id()), true);
	}

	public App get(Class<?> app) {
		var id = app.getAnnotation(JaulApp.class).id();
		try {
			if (root.nodeExists(id)) {
				var node = root.node(id);
				return new App(node.get("updatesUrl", null), new File(node.get("dir", null)));
			}
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException(id + " is not registered");
	}

	private void store(Preferences node, boolean remove) throws IOException {
		try {
			if (remove)
				node.removeNode();
			root.flush();
		} catch (BackingStoreException e) {
			throw new IOException(e);
		}
	}
}
