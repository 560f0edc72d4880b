/*
 * Tests that the policy lets a jar's main class run under the Security Manager while refusing what
 * its rules leave out. One test builds a one-class jar, runs it through Vamos in a child JVM and
 * reads the denial from its output; the others call the policy's implies directly with a null
 * domain.
 */
package talnelor.vamos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTPermission;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.PrintStream;
import java.security.AllPermission;
import java.security.Permission;
import java.util.PropertyPermission;
import java.util.spi.ToolProvider;
import org.junit.Test;

public class VamosTest
{
	/**
	 * Main class of the built jar: it tries to read the file named by its first argument.
	 */
	public static class Overlay
	{
		public static void main(String[] args) throws Exception
		{
			new FileReader(args[0]);
		}
	}

	@Test
	public void runsTheOverlayUnderThePolicy() throws Exception
	{
		// The jar holds only Overlay's class file, with Overlay as its entry point.
		ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", "target/overlay.jar", Overlay.class.getName(), "-C", "target/test-classes", "talnelor/vamos/VamosTest$Overlay.class");
		// A separate JVM, since Vamos installs a Security Manager for its whole VM.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dvamos.production", "-cp", "target/classes", "talnelor.vamos.Vamos", "target/overlay.jar", "pom.xml").start();

		// Reading pom.xml is refused, and the denial is printed on standard output.
		assertEquals("DENIED : (\"java.io.FilePermission\" \"pom.xml\" \"read\")\n", new String(process.getInputStream().readAllBytes()));
		assertEquals(1, process.waitFor());
	}

	@Test
	public void grantsOnlyWhatTheRulesAllow()
	{
		File jar = new File("/overlay.jar");
		VamosSecurityPolicy policy = new VamosSecurityPolicy(jar);

		for (Permission p : new Permission[] { new PropertyPermission("a", "read"), new AWTPermission("accessClipboard"), new AWTPermission("setWindowAlwaysOnTop"), new AWTPermission("showWindowWithoutWarningBanner"), new RuntimePermission("exitVM.0"), new FilePermission("in.txt", "read"), new FilePermission(jar.getPath(), "read") })
			assertTrue(p.toString(), policy.implies(null, p));
		for (Permission p : new Permission[] { new PropertyPermission("a", "write"), new AWTPermission("createRobot"), new RuntimePermission("exitVM.1"), new FilePermission("out.txt", "write"), new AllPermission() })
			assertFalse(p.toString(), policy.implies(null, p));
	}

	@Test
	public void reportsEachDeniedPermissionOnce()
	{
		VamosSecurityPolicy policy = new VamosSecurityPolicy(null);
		Permission denied = new RuntimePermission("setFactory");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Denials are printed to System.out, so capture it.
		System.setOut(new PrintStream(output, true));
		policy.implies(null, denied);
		policy.implies(null, denied);
		policy.implies(null, new RuntimePermission("exitVM.0"));
		System.setOut(out);

		// Two checks of the same denied permission print one line; the allowed exitVM.0 prints
		// nothing.
		assertEquals("DENIED : " + denied + System.lineSeparator(), output.toString());
	}
}
