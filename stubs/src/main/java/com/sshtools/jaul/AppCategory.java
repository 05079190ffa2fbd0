/* Stand-in for the JAUL update library. */
package com.sshtools.jaul;

public enum AppCategory {
	SERVICE
}
