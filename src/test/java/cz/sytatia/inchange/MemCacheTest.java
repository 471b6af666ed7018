/*
 * Checks MemCache with logins that Fixtures.login stores in memcached and with properties held in
 * reporting.properties. One test runs Main with a login id and compares the user, groups and
 * properties it prints; it also checks that an unknown id gives -NOBODY-. The other test checks
 * how getPolicy merges a map of properties with database rows.
 */
package cz.sytatia.inchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MemCacheTest
{
	@Test
	public void mainPrintsTheUserAndGroupsOfALoginId() throws Exception
	{
		// The groups split on ':' and the empty piece between the two colons is dropped, so only
		// staff and admins are printed.
		String id = Fixtures.login("alice@example.com", "staff::admins");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is swapped for the run and restored in finally, even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try { Main.main(new String[] { id }); } finally { System.setOut(stdout); }

		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.startsWith(id+" -> alice@example.com\n\tgroup:staff\n\tgroup:admins\nug:\n\tlogin=-NOBODY-\n"));
		assertTrue(printed, printed.contains("edetektiv_locale\n\ten=English\n\tcs=Česky\n"));
		assertEquals("-NOBODY-", MemCache.getPolicy("no-such-login-id").getUser());
	}

	@Test
	public void policyTakesTheMapThenTheDatabase() throws Exception
	{
		Fixtures.sql("delete from reporting.properties where property_type = 'policy_test'",
			"insert into reporting.properties values ('policy_test', 'r_user', 'For Bob', 'bob@example.com'),"
			+ " ('policy_test', 'r_group', 'For sales', 'sales'), ('policy_test', 'r_all', 'For all', '*'),"
			+ " ('policy_test', 'r_other', 'For Carol', 'carol@example.com')");
		Map<String,String> h = new LinkedHashMap<String,String>();
		h.put("datasource", "Default:eDetektiv_bb;Bob's:bob_ds:x,bob@example.com;Carol's:carol_ds:carol@example.com;broken");
		h.put("policy_test", "From the map:r_user");

		UserAndGroups ug = MemCache.getPolicy(Fixtures.request(null, Fixtures.login("bob@example.com", "sales")), h);

		assertEquals("BOB", ug.getLogin());
		assertEquals("*,sales", ug.getGroupsString());
		assertEquals(Map.of("eDetektiv_bb", "Default", "bob_ds", "Bob's"), ug.getProps("datasource"));
		// The row's label For Bob replaces the map's label for r_user. Rows granted to bob, to
		// sales and to * are included; r_other, granted to carol, is not.
		assertEquals(Map.of("r_user", "For Bob", "r_group", "For sales", "r_all", "For all"), ug.getProps("policy_test"));
		Fixtures.sql("delete from reporting.properties where property_type = 'policy_test'");
	}
}
