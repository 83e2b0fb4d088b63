/*
 * Runs Valvanor_2.main in the same JVM and checks its printed output and exit status;
 * HostCommandsTest uses run as well. run sends System.out to a buffer and installs a
 * SecurityManager whose checkExit throws Exit. A System.exit inside main therefore ends only that
 * call, and its code is kept in the static status. Both are restored in finally.
 */
package Valvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Valvanor_2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The status of the last run: what main exited with, or 0 when it returned. */
	static int status;

	/** Thrown in place of System.exit. */
	private static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	/** Runs the command line and returns what it printed. */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setSecurityManager(new SecurityManager() {
			// An empty checkPermission grants everything else, including the
			// setSecurityManager(null) call in finally.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		status = 0;
		try {
			Valvanor_2.main(args);
		} catch (Exit e) {
			status = e.status;
		} finally {
			System.setSecurityManager(null);
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void helpPrintsUsageAndNoArgumentsPrintsHint() {
		assertTrue(run("-h").contains("VALVANOR COMMAND LINE UTILITY"));
		assertEquals(0, status);
		assertTrue(run("--help").contains("valvanor -payinit --path"));
		assertTrue(run().startsWith("Error: not enough parameters specified;"));
		assertEquals(1, status);
		assertEquals("", run("-unknown"));
		assertEquals(1, status);
	}

	@Test
	public void configureIntoNewFolderWithoutHostEndsWithSetupError() throws Exception {
		int port;
		// Binding port 0 and closing the socket again yields a port where nothing listens, so the
		// setup request fails with an IO error.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File dir = new File(tmp.getRoot(), "new/valvanor");

		String out = run("-conf", "-p", dir.getPath() + "/", "-r", "http://127.0.0.1:" + port + "/setup", "-u", "a", "-w", "b");

		assertEquals("Setup: IO error", out.trim());
		assertEquals(1, status);
		// The key folders already exist although setup failed.
		assertTrue(new File(dir, "keys/private").isDirectory());
	}
}
