/*
 * Resolves who the current web request belongs to and which groups and property sets apply. A
 * static initializer loads optional override values from a properties file beside the jar, then
 * starts a memcached client on localhost whose values are UTF-8 strings. getPolicyN reads the
 * login_id cookie and parses the cached text stored under it. If that yields no user but the
 * container authenticated one, it looks up the user's DN and posixGroup names in LDAP. Properties
 * are then layered in order: the caller's map, then file overrides, then database rows, with each
 * later source overwriting names already present.
 */
package cz.sytatia.inchange;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.schooner.MemCached.SockOutputStream;
import com.schooner.MemCached.TransCoder;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class MemCache {
	/**
	 * Shared client built once in the static block; every cache lookup goes through it.
	 */
	static MemCachedClient mc;
	/**
	 * When non-null, these file values replace the user and groups parsed from the cache.
	 */
	static String fake_user = null;
	static String fake_groups = null;
	static Map<String,String> fake_props = null;
	static Logger log = Logger.getLogger(MemCache.class);

	static
         {
		String[] serverlist = {"localhost:11211"};

		try
		{
			// The properties file is expected in the jar's directory, e.g.
			// file:/opt/app/lib/inchange.jar becomes file:/opt/app/lib/memcacheclient.properties.
			String cp = MemCache.class.getProtectionDomain().getCodeSource().getLocation().toString().replace("inchange.jar","");
			String prop_file = cp + "memcacheclient.properties"; 
			URL url = new URL(prop_file);
		
			if (url == null) log.info("cannot get prop file: "+prop_file);
			else {
				log.info("loading fakes from prop file: "+prop_file);
				Properties p = new Properties();
				p.load(new FileInputStream(new File(url.getFile())));
				fake_user = p.getProperty("memcacheclient.user");
				fake_groups = p.getProperty("memcacheclient.groups");

				// Keys lose the prefix, so memcacheclient.properties.region=x is stored as
				// region=x, later fed to readPropsFromHash.
				fake_props = new LinkedHashMap<String,String>();
				String prefix = "memcacheclient.properties.";
				for (String pName : p.stringPropertyNames())
				{
					if (!pName.startsWith(prefix)) continue;
					log.debug("fake_props:"+pName.replaceFirst("^"+prefix,"")+"="+p.getProperty(pName));
					fake_props.put(pName.replaceFirst("^"+prefix,""),p.getProperty(pName));
				}
			}
		}
		catch(Exception e)
		{
			// Any load failure is only logged and the pool is still set up; fields assigned before
			// the failure keep their values, the rest stay null.
			log.error("error: "+e.toString());
		}

		// The pool must be initialized before the client below can reach the server.
		SockIOPool pool = SockIOPool.getInstance();
		pool.setServers( serverlist );
		pool.initialize();
		mc = new MemCachedClient();
		mc.setTransCoder(new MyTransCoder());
	}

	/**
	 * Stores and reads cache values as UTF-8 text; encode casts, so a non-String value fails with
	 * ClassCastException.
	 */
	static class MyTransCoder implements TransCoder
	{
		public Object decode( InputStream input ) throws IOException
		{
			// fixed-size buffer; only the first 1000 bytes of the value are read
			byte[] bytes = new byte[4001];
			int len = input.read(bytes,0,1000);
			// A single read may return fewer bytes than are available; -1 at end of stream or 0
			// yields an empty string.
			if (len > 0) return new String(bytes,0,len,"utf8");
			return "";
		}
		public int encode( SockOutputStream output, Object obj ) throws IOException
		{
			byte[] bytes = ((String)obj).getBytes("utf8");
			output.write(bytes);
			return bytes.length;
		}
	}

	/**
	 * Case-sensitive prefix match, e.g. ("UserName=abc", "UserName") gives "abc" and any other
	 * line gives null.
	 */
	static String getItem(String line, String attrName)
	{
		if (line.startsWith(attrName+"="))
			return line.substring(attrName.length()+1);
		return null;
	}

	/**
	 * Starts from -NOBODY- and the override groups, then parses the cached value; override values
	 * always win over cached ones.
	 */
	public static UserAndGroups getPolicy(String key)
	{
		String user = "-NOBODY-";
		List<String> groups = new ArrayList<String>();

		if (fake_user != null) user = fake_user;
		if (fake_groups != null)
		{
			// Unlike cached groups, empty parts are kept here: "a,,b" gives a, "", b.
			for (String g: fake_groups.split(","))
				groups.add(g);
		}

		String val = key==null ? null : (String) mc.get(key);
		if (val != null)
		{
			// E.g. "UserName=abc\r\nGroups=g1::g2" gives user abc and groups g1, g2, skipping the
			// empty segment.
			String[] vals = val.split("\r\n");
			for (String s : vals) {

				String x = getItem(s,"UserName");
				if (x != null) {
					if (log.isDebugEnabled()) log.debug("getPolicy(login_id) UserName: "+x+"\n");
					if (fake_user == null) user = x;
					continue;
				} else {
					x = getItem(s,"Groups");
					if (x != null) {
						if (log.isDebugEnabled()) log.debug("getPolicy(login_id) Groups: "+x+"\n");
						if (fake_groups == null)
							for (String g: x.split(":")) if (!g.isEmpty()) groups.add(g);
						continue;
					}
				}
				if (log.isDebugEnabled()) log.debug("getPolicy(login_id) unparsed line: "+s+"\n");
			}
		}
		// The cookie value is kept on the result; it is null when called without a key.
		return new UserAndGroups(user,groups,key);
	}


	public static UserAndGroups getPolicy(HttpServletRequest request, Map<String,String> h)
	{
		// Allows three LDAP reconnect retries, so up to four attempts.
		return getPolicyN(request, h, 3);
	}

	public static UserAndGroups getPolicyN(HttpServletRequest request, Map<String,String> h, int maxReconnect)
	{
		/* from mc */
		String cs=null;

		String remote_user = null;
		Principal principal = null;

		if (request != null)
		{
			remote_user = request.getRemoteUser();
			principal = request.getUserPrincipal();

		        if (remote_user != null) {
				if (log.isDebugEnabled())	log.debug("remote_user="+remote_user);
			}
        		else {
				if (log.isDebugEnabled())	log.debug("remote_user=NULL");
			}
			if (request.getCookies() != null)
			{
				// If several login_id cookies are present, the last one wins.
				for (Cookie c : request.getCookies())
					if (c.getName().equals("login_id"))
						cs = c.getValue();
			}
		}
		else
		{
			log.error("no-request");
		}

        	UserAndGroups ug = null;
		if (cs != null)
		{
			if (log.isDebugEnabled()) log.debug("cookie login_id found");
			ug = getPolicy(cs);
		}
		else log.info("no-cookie login_id");

		// LDAP is consulted only when the container authenticated a user and the cookie gave none,
		// or only -NOBODY-.
		if ((remote_user != null) && (ug == null || ("-NOBODY-".equals(ug.getUser()))))
		{
			List<String> groups = new ArrayList<String>();

			DirContext context = null;
			Context ctx = null;
			String ctxName = "ldap/inchange";
			try
			{
				ctx = new InitialContext();
				try
				{
					context = (DirContext) ctx.lookup(ctxName);
				}
				catch (NamingException e1)
				{
					// Falls back to the environment-prefixed name used by container resource
					// references.
					context = (DirContext) ctx.lookup("java:comp/env/"+ctxName);
				}
				// Get the user's DN
				SearchControls ctrl = new SearchControls();
				ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// An empty attribute list returns no attributes, since only the entry's DN is
				// needed.
				ctrl.setReturningAttributes(new String[0]);

				String dn = null;
				NamingEnumeration<SearchResult> enumeration = null;
				try
				{
					// The uid is passed as a filter argument, which JNDI escapes; if several
					// entries match, the last DN is kept.
					enumeration = context.search("", "(&(uid={0})(objectClass=posixAccount)(!(objectClass=sambaSamAccount)))", new Object[]{remote_user}, ctrl);
					while (enumeration.hasMore())
					{
						SearchResult result = enumeration.next();
						dn = result.getNameInNamespace();
					}
				}
				finally
				{
					if (enumeration != null)
					{
						try
						{
							enumeration.close();
						}
						catch (NamingException e)
						{
							log.error("Error closing LDAP results", e);
						}
					}
				}

				if (dn != null)
				{
					// Get the list of groups containing this user as a member
					ctrl.setReturningAttributes(new String[]{"cn"});

					enumeration = null;
					try
					{
						// Groups list members by full DN, which is why the DN is resolved first.
						enumeration = context.search("", "(&(uniqueMember={0})(objectClass=posixGroup))", new Object[]{dn}, ctrl);
						while (enumeration.hasMore())
						{
							SearchResult result = enumeration.next();
							Attributes attribs = result.getAttributes();
							NamingEnumeration values = attribs.get("cn").getAll();
							while (values.hasMore())
							{
								// Every cn value is appended, so a group with several cn values
								// adds several names.
								groups.add(values.next().toString());
							}
						}
					}
					finally
					{
						if (enumeration != null)
						{
							try
							{
								enumeration.close();
							}
							catch (NamingException e)
							{
								log.error("Error closing LDAP results", e);
							}
						}
					}
				}
			}
			catch (NoInitialContextException e)
			{
				log.error("no-ldap-ds - "+e.getClass().getName()+":"+e.getLocalizedMessage(),e);
			}
			catch (CommunicationException e)
			{
				// Rebuilds a directory context from the old environment, rebinds it under the same
				// name, waits one second and recurses with one fewer retry; at zero it falls
				// through with whatever groups were gathered.
				log.warn("reconnecting to ldap: maxReconnect="+maxReconnect);
				try {
					DirContext newCtx = new InitialDirContext(context.getEnvironment());
					context.close();
					// Errors are ignored so an already existing subcontext does not stop the
					// rebind.
					try { ctx.createSubcontext("ldap");                 } catch (Exception ex) { }
					ctx.rebind(ctxName, newCtx);
				} catch (Exception ex) {
					log.error("reconnecting to ldap: "+ex.getClass().getName()+":"+ex.getLocalizedMessage());
				}
				if (maxReconnect>0) {
					try { Thread.sleep(1000);	} catch (InterruptedException ex) { }
					return getPolicyN(request, h, maxReconnect-1);
				}
			}
			catch (NamingException e)
			{
				log.error("no-ldap-ds "+ctxName+" - "+e.getClass().getName()+":"+e.getExplanation(),e);
			}
			catch (Exception e)
			{
				log.error("no-ldap-ds - "+e.getClass().getName()+":"+e.getLocalizedMessage(),e);
			}

			// LDAP failures still produce the container user, possibly with no groups and no
			// cookie value.
			ug = new UserAndGroups(remote_user,groups,null);
		}

		// No cookie and no container user: falls back to override values or -NOBODY-.
		if (ug == null) ug = getPolicy(null);

		/* read properties from config hashtable a priori */
		if (h != null) ug.readPropsFromHash(h);
		/* do not let user override those */
		if (fake_props != null)	ug.readPropsFromHash(fake_props);

		/* read most fresh properties from DB, append and possibly override to those from config file a priori */
		try
		{
			// Rows from the webis2 data source overwrite same-named entries from the maps above.
			ug.readPropsFromDB("webis2");
		}
		catch (NoInitialContextException e)
		{
			// A missing data source is only a warning; either way the result is returned with the
			// properties read so far.
			log.warn("cannot read props from DB: "+e.getLocalizedMessage());
		}
		catch (NameNotFoundException e)
		{
			log.warn("cannot read props from DB: "+e.getLocalizedMessage());
		}
		catch (Exception e)
		{
			log.error("cannot read props from DB",e);
		}

		log.info("user="+ug.getUser()+", groups="+ug.getGroupsString());

		return ug;
	}
}
