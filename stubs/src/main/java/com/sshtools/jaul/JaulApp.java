/* Stand-in for the JAUL update library. */
package com.sshtools.jaul;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JaulApp {
	String id();
	String updaterId();
	String updatesUrl();
	AppCategory category();
}
