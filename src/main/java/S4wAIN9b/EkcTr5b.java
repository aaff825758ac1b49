package S4wAIN9b;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Looks a package up; throws NameNotFoundException when it is not installed. */
public class EkcTr5b
{
	public static PackageInfo lZKgRNpX1Ds(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException
	{
		return pm.getPackageInfo(packageName, flags);
	}
}
