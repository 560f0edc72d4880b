package talnelor.vamos;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Policy;
import java.util.Arrays;
import java.util.TimeZone;

public class Vamos
{
	public static void main(String[] args) throws Exception
	{
		// Absolute: the policy grants the jar's read by that path.
		File jar = new File(args[0]).getAbsoluteFile();
		// The Security Manager refuses new class loaders.
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() });
		// The JDK loads its locale data lazily, from a module the policy refuses: load it now.
		TimeZone.getDefault().getDisplayName();

		// Set the policy before installing the Security Manager; once the manager is installed,
		// replacing the policy itself needs a permission.
		Policy.setPolicy(new VamosSecurityPolicy(jar));
		System.setSecurityManager(new SecurityManager());

		String mainClass = ((JarURLConnection) new URL("jar:" + jar.toURI() + "!/").openConnection()).getMainAttributes().getValue("Main-Class");
		// The cast passes the remaining arguments as one String[] instead of spreading them as
		// varargs.
		loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
