/* Stand-in for the JAUL update library. */
package com.sshtools.jaul;

import java.io.IOException;
import java.util.Properties;

public class ArtifactVersion {
	public static String getVersion(String name, String group, String artifact) {
		try (var in = ArtifactVersion.class.getResourceAsStream("/META-INF/maven/" + group + "/" + artifact + "/pom.properties")) {
			var props = new Properties();
			props.load(in);
			return props.getProperty("version");
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("No version for " + name, e);
		}
	}
}
