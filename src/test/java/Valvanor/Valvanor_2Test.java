package Valvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Valvanor_2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the command line and returns what it printed. */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Valvanor_2.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void helpPrintsUsageAndNoArgumentsPrintsHint() {
		assertTrue(run("-h").contains("VALVANOR COMMAND LINE UTILITY"));
		assertTrue(run("--help").contains("valvanor -payinit --path"));
		assertTrue(run().startsWith("Error: not enough parameters specified;"));
	}

	@Test
	public void configureIntoNewFolderWithoutHostEndsWithSetupError() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File dir = new File(tmp.getRoot(), "new/valvanor");

		String out = run("-conf", "-p", dir.getPath() + "/", "-r", "http://127.0.0.1:" + port + "/setup", "-u", "a", "-w", "b");

		assertEquals("Setup: IO error", out.trim());
		assertTrue(new File(dir, "keys/private").isDirectory());
	}
}
