/* Stand-in for the JAUL update library. install4j is not rebuilt: this runs the installer the feed names. */
package com.sshtools.jaul;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public class Install4JUpdater {

	public static class Install4JUpdaterBuilder {
		AppRegistry.App app;
		String[] args = {};
		IntConsumer onExit;

		public static Install4JUpdaterBuilder builder() {
			return new Install4JUpdaterBuilder();
		}

		public Install4JUpdaterBuilder withApp(AppRegistry.App app, UpdateableAppContext context) {
			this.app = app;
			return this;
		}

		public Install4JUpdaterBuilder withArgs(String... args) {
			this.args = args;
			return this;
		}

		public Install4JUpdaterBuilder onExit(IntConsumer onExit) {
			this.onExit = onExit;
			return this;
		}

		void run(Path installer) throws IOException {
			var command = new ArrayList<>(List.of(installer.toString()));
			command.addAll(List.of(args));
			var process = new ProcessBuilder(command).directory(app.dir()).inheritIO().start();
			try {
				onExit.accept(process.waitFor());
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}
}
