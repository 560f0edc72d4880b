package talnelor.vamos;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

class VamosSecurityPolicy extends Policy
{
	private static final boolean PRODUCTION_MODE = System.getProperty("vamos.production") != null;
	private static final Map<Class<? extends Permission>, Predicate<? extends Permission>> _permissions = new HashMap<>();
	private static final Set<Permission> _seenPermissions = ConcurrentHashMap.newKeySet();

	static
	{
		addPermission(PropertyPermission.class, p ->
		{
			return p.getActions().equals("read");
		});

		addPermission(AWTPermission.class, p ->
		{
			switch (p.getName())
			{
				case "showWindowWithoutWarningBanner":
				case "setWindowAlwaysOnTop":
				case "accessClipboard":
					return true;
				default:
					return false;
			}
		});

		addPermission(RuntimePermission.class, p ->
		{
			switch (p.getName())
			{
				case "exitVM.0":
					return true;
				default:
					return false;
			}
		});

		addPermission(FilePermission.class, p ->
		{
			switch (p.getActions())
			{
				case "read":
				{
					// Any read access is granted outside production mode.
					return PRODUCTION_MODE == false;
				}
				default:
					return false;
			}
		});
	}

	public VamosSecurityPolicy(File vamosOverlayJarFile)
	{
		// Allow reading exactly the overlay jar file, nothing else.
		addPermission(FilePermission.class, p -> vamosOverlayJarFile != null && "read".equals(p.getActions()) && new File(p.getName()).equals(vamosOverlayJarFile));
	}

	// A permission is granted when any of the rules added for its class grants it.
	private static <T extends Permission> void addPermission(Class<T> cls, Predicate<T> predicate)
	{
		_permissions.merge(cls, predicate, (a, b) -> ((Predicate<T>) a).or((Predicate<T>) b));
	}

	@Override
	public boolean implies(ProtectionDomain domain, Permission p)
	{
		boolean allowed = getPermissionPredicate(p).test(p);

		// Report each denied permission once.
		if (allowed == false && _seenPermissions.add(p))
		{
			System.out.println("DENIED : " + p);
		}

		return allowed;
	}

	private <T extends Permission> Predicate<T> getPermissionPredicate(T p)
	{
		Predicate<T> predicate = (Predicate<T>) _permissions.get(p.getClass());

		if (predicate == null)
			predicate = (T ap) -> false;

		return predicate;
	}
}
