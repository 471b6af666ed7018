/*
 * Checks that ConnectionManager.getConnection finds a name through its reporting.datasources row
 * and reaches webis2's database, and that a name without a row throws NamingException.
 */
package cz.sytatia.inchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.naming.NamingException;

import org.junit.Test;

public class ConnectionManagerTest
{
	@Test
	public void aNamedDataSourceComesFromItsRow() throws Exception
	{
		Fixtures.dataSource("direct_ds");
		assertEquals(ConnectionManager.getConnectionManager("webis2").getDbname(), Fixtures.databaseOf(ConnectionManager.getConnection("direct_ds")));
		try
		{
			ConnectionManager.getConnection("no_such_ds");
			fail("a name with no row must not be bound");
		}
		catch (NamingException e) { }
	}
}
