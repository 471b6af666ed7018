/*
 * Writes memcacheclient.properties where MemCache's classes are loaded from before the test, and
 * deletes it after. The test checks that the file's user, groups and report properties replace
 * those of a real login. For key r_fake the file's label wins over the map's; r_map comes from the
 * map alone; r_hidden is dropped because it is granted to a different user.
 */
package cz.sytatia.inchange;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** memcacheclient.properties beside the classes; MemCache reads it once, so this class runs in a JVM of its own */
public class FakesTest
{
	static File fakes;

	@BeforeClass
	public static void writeFakes() throws Exception
	{
		// The code source location is the directory MemCache was loaded from, and the file is
		// written there.
		fakes = new File(new File(MemCache.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "memcacheclient.properties");
		fakes.deleteOnExit();
		Files.writeString(fakes.toPath(), "memcacheclient.user=fake@example.com\n"
			+ "memcacheclient.groups=fakers,testers\n"
			+ "memcacheclient.properties.report=Faked:r_fake;Not yours:r_hidden:someone@example.com\n");
	}

	@AfterClass
	public static void removeFakes() { fakes.delete(); }

	@Test
	public void fakesOverrideTheUserGroupsAndProperties()
	{
		String id = Fixtures.login("real@example.com", "real");
		UserAndGroups ug = MemCache.getPolicy(Fixtures.request(null, id), Map.of("report", "From the map:r_fake;Map only:r_map"));

		assertEquals("fake@example.com", ug.getUser());
		assertEquals(List.of("fakers", "testers"), ug.getGroups());
		assertEquals(Map.of("r_fake", "Faked", "r_map", "Map only"), ug.getProps("report"));
	}
}
