package cz.sytatia.inchange;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

/** What the tests put into memcached and webis2, and the viewer's request that a container hands on. */
class Fixtures
{
	/** stores a login as the login server does and returns its login id */
	static String login(String user, String groups)
	{
		String id = UUID.randomUUID().toString();
		// The value holds lines separated by CRLF, in the form the login server stores.
		MemCache.mc.set(id, "UserName="+user+"\r\nGroups="+groups);
		return id;
	}

	/** runs the statements in webis2; returns the first value that the last query gives */
	static Object sql(String... statements) throws Exception
	{
		Object first = null;
		try (Connection con = ConnectionManager.getConnectionManager("webis2").getConnection();
		     Statement st = con.createStatement())
		{
			for (String s : statements)
				if (st.execute(s))
				{
					ResultSet rs = st.getResultSet();
					// A query with no rows sets null; statements without a result set keep the
					// value from earlier.
					first = rs.next() ? rs.getObject(1) : null;
				}
		}
		return first;
	}

	/** a row of reporting.datasources that names the webis2 database again */
	static void dataSource(String name) throws Exception
	{
		ConnectionManager webis2 = ConnectionManager.getConnectionManager("webis2");
		// host_port splits into host and port, e.g. "localhost:5432" gives "localhost" and 5432;
		// the port goes into the insert unquoted.
		String[] hostPort = webis2.getHost_port().split(":");
		// Deleting first means a rerun still leaves one row for the name.
		sql("delete from reporting.datasources where ds_name = '"+name+"'",
			"insert into reporting.datasources (ds_name, host, port, dbname, username, password) values ('"+name+"', '"
			+ hostPort[0]+"', "+hostPort[1]+", '"+webis2.getDbname()+"', '"+webis2.getUsername()+"', '"+webis2.getPassword()+"')");
	}

	/** the database that a connection reaches; closes it */
	static String databaseOf(Connection con) throws Exception
	{
		// Naming con in the try header closes the caller's connection as well.
		try (con; ResultSet rs = con.createStatement().executeQuery("select current_database()"))
		{
			rs.next();
			return rs.getString(1);
		}
	}

	/** a request with a remote user and a login_id cookie, either may be null */
	static HttpServletRequest request(String remoteUser, String loginId)
	{
		// A null loginId gives null cookies, as getCookies returns for a request that has none.
		Cookie[] cookies = loginId == null ? null : new Cookie[] { new Cookie("login_id", loginId) };
		// Every method except these two returns null; a method with a primitive return type would
		// then throw NullPointerException.
		return (HttpServletRequest) Proxy.newProxyInstance(Fixtures.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> switch (method.getName()) {
				case "getRemoteUser" -> remoteUser;
				case "getCookies" -> cookies;
				default -> null;
			});
	}
}
