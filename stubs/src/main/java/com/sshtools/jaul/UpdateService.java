/* Stand-in for the JAUL update library. */
package com.sshtools.jaul;

import java.io.IOException;

public interface UpdateService {
	void checkForUpdate() throws IOException;
	boolean isNeedsUpdating();
	String getAvailableVersion();
	void update() throws IOException;
}
