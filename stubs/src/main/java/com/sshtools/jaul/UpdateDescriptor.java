/* Stand-in for the JAUL update library. */
package com.sshtools.jaul;

public interface UpdateDescriptor {
	enum MediaType {
		INSTALLER
	}
}
