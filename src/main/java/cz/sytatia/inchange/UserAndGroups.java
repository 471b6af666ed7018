/*
 * Carries a resolved user, group list, cookie value and a two-level property map from type to name
 * to description. Properties enter only through addPropValue, so a later value for the same type
 * and name replaces the description. readPropsFromHash adds config entries filtered by user, and
 * readPropsFromDB adds rows from a database function queried with the user and group string.
 */
package cz.sytatia.inchange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UserAndGroups
{
	static Logger log = Logger.getLogger(UserAndGroups.class);
	private String user;
	private List<String> groups;
	/**
	 * A null user is always reported as -NOBODY-.
	 */
	public String getUser() { if (user==null) return "-NOBODY-"; else return user; }
	public void setUser(String user) { this.user = user; }
	public String getLogin() { return getUser().split("@")[0].toUpperCase(); }
	public List<String> getGroups() { return groups; }
	public void setGroups(List<String> groups) { this.groups = groups; }
	/**
	 * Always starts with "*": groups a, b give "*,a,b" and no groups give "*"; this form is sent
	 * to the database query.
	 */
	public String getGroupsString() {
		String gtxt = "*";
		for (String g : getGroups()) { gtxt+=','; gtxt+=g; };
		return gtxt;
	}

	private String cookiestring = null;
	public String getCookiestring() { return cookiestring; }
	public void setCookiestring(String cookiestring) { this.cookiestring = cookiestring; }

	/**
	 * Types and names keep insertion order.
	 */
	private Map<String, Map<String,String> > props = new LinkedHashMap<String, Map<String,String> >();

	UserAndGroups(String user, List<String> groups, String cookiestring)
	{
		this.user = user;
		this.groups = groups;
		this.cookiestring = cookiestring;
	}

	public Set<String> getPropTypes() { return props.keySet(); }
	/**
	 * Unknown or null types get a fresh empty map, so writes to it are not stored; known types
	 * return the live map.
	 */
	public Map<String,String> getProps(String propType) { 
		if ((propType!=null) && props.containsKey(propType))
			return props.get(propType);
		else
			return new LinkedHashMap<String,String>(); // prazdna hashtable
	}
	/**
	 * Tests only that the name exists under the type; the description is not checked.
	 */
	public boolean isPropEnabled(String propType, String newValue) { 
		if (propType==null) return false;
		if (newValue==null) return false;
		Map<String,String> h = props.get(propType);
		if (h==null) return false;
		return h.containsKey(newValue);
	}
	/**
	 * Null type or name is ignored; a null description is stored as is.
	 */
	public void addPropValue(String propType, String newValue, String description)
	{
		if (propType==null) return;
		if (newValue==null) return;
		Map<String,String> h = props.get(propType);
		if (h==null) {
			h = new LinkedHashMap<String,String>();
			props.put(propType,h);
		}
		/* override existing hashtable entries */
		h.put(newValue,description);
	}

	public void readPropsFromDB(String dsName) throws Exception
	{
		// query
		if (log.isDebugEnabled()) log.debug("reading properties from DB for the user='"+this.getUser()+"', groups='"+this.getGroupsString()+"'");
		Connection con = ConnectionManager.getConnection(dsName);
		// Each returned row becomes one addPropValue call, so rows override values from earlier
		// sources.
		PreparedStatement pstmt = con.prepareStatement("select * from reporting.get_properties_list(?,?)");
		pstmt.setString(1,this.getUser());
		pstmt.setString(2,this.getGroupsString());
		ResultSet rs = pstmt.executeQuery();
		while (rs.next())
		{
			this.addPropValue(rs.getString("property_type"),rs.getString("property_name"),rs.getString("property_description"));
			if (log.isDebugEnabled()) log.debug("DB -> propType="+rs.getString("property_type")+",propName="+rs.getString("property_name")+",propValue="+rs.getString("property_description"));
		}
		rs.close();
		pstmt.close();
		con.close();
	}
	// key = property_type, value = records separated by ';'
	// record format:
	// property_description:property_name:uidlist
	// uidlist = empty -> any user
	public void readPropsFromHash(Map<String,String> h)
	{
		for (Map.Entry<String, String> e : h.entrySet())
		{
			String propType = e.getKey();
			/* separate values */
			for (String s : e.getValue().split(";"))
			{
				// "Desc:name:u1,u2" gives description Desc, name name and users u1, u2;
				// "Desc:name" or "Desc:name:" allows any user; a record without a name is skipped.
				String av[] = s.split(":");
				if (av.length < 2) continue;
				/* separate authorized users */
				String[] users = {"*"};
				if (av.length > 2) users = av[2].split(",");
				/* validate authorized users */
				boolean validUser = false;
				// Compares against the full user name, not the login form, with "*" matching
				// anyone.
				for (String u: users) if (this.getUser().equals(u) || u.equals("*"))  { validUser = true; break; }

				if (log.isDebugEnabled()) log.debug("HA -> propType="+propType+",propName="+av[1]+",propValue="+av[0]+",validUser="+validUser);
				if (!validUser) continue;

				this.addPropValue(propType,av[1],av[0]);
			}
		}
	}
}
