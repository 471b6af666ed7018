/*
 * Runs ConnectionManager and MemCache against Tomcat's in-memory naming, which is set up once
 * before the tests with webis2 bound under java:comp/env/jdbc. One test serves a remote user's
 * groups from an in-memory LDAP server whose context is bound at ldap/inchange, and checks them
 * again after the server drops its connections. The other test checks three things: a named data
 * source is bound as a Tomcat pool under jdbc/<name>; that pool is kept while its row is
 * unchanged; and a new pool replaces it once modify_time moves.
 */
package cz.sytatia.inchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.directory.InitialDirContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Inside a servlet container: Tomcat's naming holds what the container binds; JNDI settings are JVM-wide, so this class runs in a JVM of its own */
public class ContainerTest
{
	/**
	 * Created once in bindAsTheContainerDoes; every test binds into and looks up through this
	 * context.
	 */
	static InitialContext ic;

	@BeforeClass
	public static void bindAsTheContainerDoes() throws Exception
	{
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		ic = new InitialContext();
		// Each level is created on its own, because binding java:comp/env/jdbc/webis2 needs all of
		// its parent contexts to exist.
		ic.createSubcontext("java:comp");
		ic.createSubcontext("java:comp/env");
		ic.createSubcontext("java:comp/env/jdbc");
		ic.bind("java:comp/env/jdbc/webis2", ConnectionManager.getConnectionManager("webis2").getDataSource());
	}

	@Test
	public void aRemoteUserGetsItsGroupsFromLdap() throws Exception
	{
		int port;
		// Opening and closing a socket on port 0 borrows a free port for the directory's listener.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema, entries are stored without checks against object class definitions; erin
		// ends up in editors and auditors but not in others.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: uid=erin,dc=example,dc=com", "objectClass: posixAccount", "uid: erin");
		directory.add("dn: uid=frank,dc=example,dc=com", "objectClass: posixAccount", "uid: frank");
		directory.add("dn: cn=editors,dc=example,dc=com", "objectClass: posixGroup", "cn: editors", "uniqueMember: uid=erin,dc=example,dc=com");
		directory.add("dn: cn=auditors,dc=example,dc=com", "objectClass: posixGroup", "cn: auditors",
			"uniqueMember: uid=frank,dc=example,dc=com", "uniqueMember: uid=erin,dc=example,dc=com");
		directory.add("dn: cn=others,dc=example,dc=com", "objectClass: posixGroup", "cn: others", "uniqueMember: uid=frank,dc=example,dc=com");
		directory.startListening();
		try
		{
			Hashtable<String,String> env = new Hashtable<String,String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://localhost:"+port+"/dc=example,dc=com");
			// The request below carries only a remote user and no login cookie, and the expected
			// groups are exactly erin's two groups in this directory.
			ic.createSubcontext("ldap");
			ic.bind("ldap/inchange", new InitialDirContext(env));

			UserAndGroups ug = MemCache.getPolicy(Fixtures.request("erin", null), null);
			assertEquals("erin", ug.getUser());
			assertEquals(Set.of("editors", "auditors"), Set.copyOf(ug.getGroups()));

			// the directory drops its connections: the next call reconnects
			directory.shutDown(true);
			directory.startListening();
			assertEquals(Set.of("editors", "auditors"), Set.copyOf(MemCache.getPolicy(Fixtures.request("erin", null), null).getGroups()));
		}
		finally
		{
			// Runs even when an assertion fails, so the listener and its port are released.
			directory.shutDown(true);
		}
	}

	@Test
	public void aNamedDataSourceIsPooledInJndi() throws Exception
	{
		ConnectionManager webis2 = ConnectionManager.getConnectionManager("webis2");
		Fixtures.dataSource("pooled_ds");
		assertEquals(webis2.getDbname(), Fixtures.databaseOf(ConnectionManager.getConnection("pooled_ds")));
		// The pool is looked up relative to the initial context at jdbc/pooled_ds, not under
		// java:comp/env.
		DataSource pool = (DataSource) ic.lookup("jdbc/pooled_ds");
		assertEquals(org.apache.tomcat.jdbc.pool.DataSource.class, pool.getClass());
		// The test expects used_time to be filled once a connection has been taken.
		assertNotNull(Fixtures.sql("select used_time from reporting.datasources where ds_name = 'pooled_ds'"));

		ConnectionManager.getConnection("pooled_ds").close();
		// While the row is unchanged, the same pool object stays bound.
		assertSame(pool, ic.lookup("jdbc/pooled_ds"));

		// Moving modify_time forward makes the next getConnection bind a new pool, so the lookup
		// returns a different object.
		Fixtures.sql("update reporting.datasources set modify_time = now() where ds_name = 'pooled_ds'");
		ConnectionManager.getConnection("pooled_ds").close();
		assertNotSame(pool, ic.lookup("jdbc/pooled_ds"));

		// A name bound by the manager reports its relative binding; webis2 reports the
		// java:comp/env name that the container bound.
		assertEquals("jdbc/pooled_ds", ConnectionManager.getConnectionManager("pooled_ds").getJndiBindingIfAvailable());
		assertEquals("java:comp/env/jdbc/webis2", webis2.getJndiBindingIfAvailable());
	}
}
