/*
 * Resolves PostgreSQL connections and pooled DataSources from a short datasource name. The name
 * "webis2" is special: its coordinates come from a properties file next to the jar, and it is the
 * database whose reporting.datasources table describes every other name. getConnection(String)
 * first tries a JNDI lookup under java:comp/env/jdbc. Without a naming context it falls back to a
 * plain DriverManager connection; on any other lookup failure it builds a pool through
 * findOrRegisterPsqlDS, binds the pool in JNDI and caches it. A record's modify_time and used_time
 * decide whether a cached pool can be reused.
 */
package cz.sytatia.inchange;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;

public class ConnectionManager {
    static Logger log = Logger.getLogger(ConnectionManager.class);
    // registered datasources by JNDI name; also serves as the lock for registration
    private static final HashMap<String,DataSource> registeredDataSources = new HashMap<String,DataSource>(); 
    

    String ds_name = null;
    String host_port = null;
    String dbname = null;
    String username = null;
    String password = null;
    /**
     * Copied from the datasource record; isNotChanged compares them to decide whether a cached
     * pool is still current.
     */
    Timestamp modify_time = null;
    Timestamp used_time = null;
    
    /**
     * Built once in the constructor; setHost_port and setDbname do not rebuild it, so
     * getConnection keeps the old address unless setUrl is also called.
     */
    String url = null;
    
    public ConnectionManager(String ds_name, String host_port, String dbname, String username, String password, Timestamp modify_time, Timestamp used_time) {
        super();
        this.ds_name = ds_name;
        this.host_port = host_port;
        this.dbname = dbname;
        this.username = username;
        this.password = password;
        this.modify_time = modify_time;
        this.used_time = used_time;
        this.url = "jdbc:postgresql://"+host_port+"/"+dbname;
    }
    public String getDs_name() {
        return ds_name;
    }
    public void setDs_name(String ds_name) {
        this.ds_name = ds_name;
    }
    public String getHost_port() {
        return host_port;
    }
    public void setHost_port(String host_port) {
        this.host_port = host_port;
    }
    public String getDbname() {
        return dbname;
    }
    public void setDbname(String dbname) {
        this.dbname = dbname;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Prefers a Tomcat JDBC pool; any exception while building it is logged and a commons-dbcp
     * BasicDataSource is returned instead, and exceptions from that second attempt propagate to
     * the caller.
     */
    public DataSource getDataSource() throws Exception {
        DataSource ds = null;
        try {
            ds = getPoolDataSource();
        } catch(Exception e) {
            log.warn("cannot Reference(..., org.apache.tomcat.jdbc.pool.DataSourceFactory, ...)", e);
            ds = getBasicDataSource();
        }
        return ds;
    }
    private DataSource getPoolDataSource() {
        Properties props = new Properties();
        props.setProperty("driverClassName", "org.postgresql.Driver");
        props.setProperty("auth", "Container");
        // Built from host_port and dbname rather than the url field, so a setUrl override does not
        // reach the pools.
        props.setProperty("url", "jdbc:postgresql://"+host_port+"/"+dbname);
        props.setProperty("username", username);
        props.setProperty("password", password);
        // Up to 30 active connections, 10 opened at start, between 10 and 20 kept idle; a borrower
        // waits at most 10000 ms.
        props.setProperty("maxActive", "30");
        props.setProperty("maxIdle", "20");
        props.setProperty("minIdle", "10");
        props.setProperty("maxWait", "10000");
        props.setProperty("initialSize", "10");
        props.setProperty("myTS", "-1");
        // Connections are checked with "SELECT 1" on borrow and while idle, at most once per 30000
        // ms; idle ones older than 30000 ms may be evicted, and connections held over 60 s are
        // reclaimed and logged.
        props.setProperty("testWhileIdle", "true");
        props.setProperty("testOnBorrow", "true");
        props.setProperty("testOnReturn", "false");
        props.setProperty("validationQuery", "SELECT 1");
        props.setProperty("validationInterval", "30000");
        props.setProperty("timeBetweenEvictionRunsMillis", "30000");
        props.setProperty("removeAbandonedTimeout", "60");
        props.setProperty("removeAbandoned", "true");
        props.setProperty("logAbandoned", "true");
        props.setProperty("minEvictableIdleTimeMillis", "30000");
        props.setProperty("jmxEnabled", "true");
        // ConnectionState caches connection attributes; StatementFinalizer closes statements still
        // open when a connection goes back to the pool.
        props.setProperty("jdbcInterceptors", 
            "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"+
            "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer"); 
        PoolConfiguration conf = DataSourceFactory.parsePoolProperties(props);
        org.apache.tomcat.jdbc.pool.DataSource datasource = new org.apache.tomcat.jdbc.pool.DataSource();
        datasource.setPoolProperties(conf);
        return datasource;
    }
    
    public DataSource getBasicDataSource() throws Exception {
        Properties props = new Properties();
        props.setProperty("driverClassName", "org.postgresql.Driver");
        props.setProperty("auth", "Container");
        props.setProperty("url", "jdbc:postgresql://"+host_port+"/"+dbname);
        props.setProperty("username", username);
        props.setProperty("password", password);
        // Smaller fallback pool: 20 active, 10 idle, a maxWait of -1 so borrowers wait without
        // limit, and abandoned connections reclaimed after 233 s.
        props.setProperty("maxActive", "20");
        props.setProperty("maxIdle", "10");
        props.setProperty("maxWait", "-1");
        props.setProperty("myTS", "-1");
        props.setProperty("removeAbandoned", "true");
        props.setProperty("removeAbandonedTimeout", "233");
        props.setProperty("logAbandoned", "true");
        return BasicDataSourceFactory.createDataSource(props);
    }
    
   
    /**
     * True only when both timestamps are set and the last use is at or after the last change; for
     * example, modify 10:00 and used 10:05 give true, while a null in either gives false and
     * forces a new pool.
     */
    public boolean isNotChanged() {
        return used_time != null && modify_time != null && used_time.compareTo(modify_time) >= 0;
    }
    
    /**
     * Readable mapping for the log; the password is left out.
     */
    public String getBinding() {
        return "jdbc/"+ds_name+" <=> jdbc:postgresql://"+username+"@"+host_port+"/"+dbname;
    }
    
    /**
     * Registers the driver only when DriverManager has none for the url; getDriver throws when
     * nothing matches, which counts as no driver.
     */
    public Connection getConnection() throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    	boolean isDriver = false;
    	try {
    		isDriver = DriverManager.getDriver(url) != null;
    	} catch(Exception e) {
    		isDriver = false;
    	}
    	if ( ! isDriver ) {
		    Driver driver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
			DriverManager.registerDriver(driver);
    	}
    	if( log.isDebugEnabled() )
    		log.debug("call DriverManager.getConnection("+url+")");
		return DriverManager.getConnection(this.url, username, password);
    }
    
    
    private static ConnectionManager getPsqlConnectionDescription(Connection webis2, String ds_name) throws SQLException, NamingException {
        String host_port = null;
        String dbname = null;
        String username = null;
        String password = null;
        Timestamp modify_time = null;
        Timestamp used_time = null;
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = webis2.prepareStatement("select * from reporting.datasources where ds_name=?");
            pstmt.setString(1, ds_name);
            rs = pstmt.executeQuery();
            while( rs.next()) {
                modify_time = rs.getTimestamp("modify_time");
                used_time = rs.getTimestamp("used_time");
                String host = rs.getString("host");
                if( host == null )
                    host = "127.0.0.1";
                String port = rs.getString("port");
                if( port == null )
                    port = "5432";
                host_port = host+":"+port;
                dbname = rs.getString("dbname");
                if( dbname == null )
                    dbname = ds_name;
                username = rs.getString("username");
                if( username == null )
                    username = "bb";
                password = rs.getString("password");
            }
        } finally {
            // rs or pstmt is null when preparing or executing failed; close errors are swallowed
            // so that the original exception reaches the caller.
            try {
                rs.close();
            } catch(Exception e) {}
            try {
                pstmt.close();
            } catch(Exception e) {}
        }
        
        // Any row read leaves dbname set (it defaults to ds_name), so null here means no row
        // matched.
        if( dbname == null ){
        	throw new NamingException("Datasource "+ds_name+" cannot be bound no record in ds_name=webis2 in table reporting.datasources");
        }
        
        return new ConnectionManager(ds_name, host_port,dbname,username,password, modify_time, used_time);
    }
    
    
    /**
     * For "webis2" no database is read; every other name is looked up in reporting.datasources
     * over a webis2 connection that is closed afterwards, and any failure there is rethrown as a
     * NamingException.
     */
    public static ConnectionManager getConnectionManager(String ds_name) throws SQLException, NamingException {
        ConnectionManager dsc = null;
    	if( "webis2".equals(ds_name) ) {
    		String p_host_port = "localhost";
    		String p_dbname = "webis2arec";
    		String p_username = "dbuser";
    		String p_password = "<password>";
    		try {
    			// inchange.properties is expected next to inchange.jar
    			String cp = MemCache.class.getProtectionDomain().getCodeSource().getLocation().toString().replace("inchange.jar", "");
    			String prop_file = cp+"inchange.properties";
    			URL url = new URL(prop_file);
    			log.info("loading fakes from prop file: " + prop_file);
    			Properties p = new Properties();
                p.load(new FileInputStream(new File(url.getFile())));
                // Once the file loads, each key replaces its default even when absent, which
                // leaves null; if loading fails the defaults above stay and the error is only
                // logged.
                p_host_port = p.getProperty("ds.host_port");
                p_dbname    = p.getProperty("ds.dbname");
                p_username  = p.getProperty("ds.username");
                p_password  = p.getProperty("ds.password");
    		} catch(Exception e) {
    			log.error("error: "+ e.toString());
    		}
    		dsc = new ConnectionManager(ds_name, p_host_port, p_dbname, p_username, p_password, null, null);
    	} else {
    	
	        Connection webis2 = null;
	        try {
	            // getConnection("webis2") resolves through JNDI or the webis2 branch above, never
	            // back into this branch.
	            webis2 = getConnection("webis2");
	            dsc = getPsqlConnectionDescription(webis2, ds_name);
	        } catch (Exception e) {
	        	throw new NamingException("no webis2 datasource available => "+e.getClass().getName()+" : "+e.getMessage());
	        } finally {
	            try {
	                // webis2 is still null when getConnection failed; the empty catch covers that.
	                webis2.close();
	            } catch (Exception e) {}
	        }
    	}
    	if( log.isDebugEnabled() )
            log.debug("call ConnectionManager.getConnectionManager("+ds_name+")");
    	return dsc;
    }
    
    /**
     * Unpooled connection through DriverManager, used when no naming context exists; failures of
     * getConnectionManager propagate unchanged, while failures opening the connection become a
     * NamingException.
     */
    public static Connection getPsqlConnection(String ds_name) throws SQLException, NamingException {
	    ConnectionManager dsc = ConnectionManager.getConnectionManager(ds_name);
        try {
            if( log.isDebugEnabled() )
                log.debug("call DriverManager.getPsqlConnection("+ds_name+")");
            return dsc.getConnection();
        } catch (Exception e) {
        	throw new NamingException("no DS ["+ds_name+"] : "+e.getClass().getName()+" : "+e.getMessage());
        }
    }
    
    
    /**
     * The webis2 connection is opened before taking the lock; everything after runs under the
     * cache lock so concurrent first requests for one name do not build two pools. A cached pool
     * is returned when its record is unchanged; otherwise a new one is built, rebound in JNDI,
     * stamped in used_time and cached.
     */
    public static javax.sql.DataSource findOrRegisterPsqlDS(InitialContext ic, String ds_name) throws Exception {
        if( "webis2".equals(ds_name) )
            throw new NamingException("Datasource java:comp/env/jdbc/webis2 not bound");
        Connection webis2 = getConnection("webis2");
        PreparedStatement pstmt = null;
        synchronized( registeredDataSources ) {
            try {
                ConnectionManager dsc = ConnectionManager.getPsqlConnectionDescription(webis2, ds_name);
                DataSource ds = null;
                try {
                    ds = registeredDataSources.get("jdbc/"+ds_name);
                    // reuse the registered datasource unless its record changed since last use
                    if( ds != null && dsc.isNotChanged() )
                        return ds;
                } catch (Exception e) {
                }
                try {
                    // Throws when "jdbc" already exists, which is expected after the first
                    // registration and ignored.
                    ic.createSubcontext("jdbc");
                } catch (Exception e) {}
                DataSource ret = dsc.getDataSource();
                ic.rebind("jdbc/"+ds_name, ret);
                // Setting used_time to now makes isNotChanged true on later calls until
                // modify_time is moved past it.
                pstmt = webis2.prepareStatement("update reporting.datasources set used_time=? where ds_name=?");
                pstmt.setTimestamp(1, new Timestamp((new Date()).getTime()));
                pstmt.setString(2, ds_name);
                pstmt.execute();
                log.info("binding: "+dsc.getBinding());
                // Cached only after rebind and the update succeed; if either throws, the map keeps
                // its previous entry.
                registeredDataSources.put("jdbc/"+ds_name, ret);
                return ret;
            } finally {
                try {
                    // pstmt is null on the early return of a cached pool, but webis2 is still
                    // closed below.
                    pstmt.close();
                } catch (Exception e) {}
                try {
                    webis2.close();
                }catch (Exception e) {}
            }
        }
    }
    
    /**
     * Returns the java:comp/env name when the container binds it; when that lookup throws a
     * NamingException, registers an own pool and returns the relative "jdbc/" name it was rebound
     * under. Any other failure gives null.
     */
    public String getJndiBindingIfAvailable() {
        String ret = "java:comp/env/jdbc/"+ds_name;
        try {
            InitialContext cxt = new InitialContext();
            try {
                if( cxt.lookup(ret) == null)
                    return null;
                return ret;
            } catch( NamingException e) {
                if( ConnectionManager.findOrRegisterPsqlDS(cxt, ds_name) != null )
                    return "jdbc/"+ds_name;
            }
        } catch(Exception e) {}
        return null;
    }
    
    /**
     * Order: container JNDI binding, then a direct DriverManager connection outside a container,
     * then a pool registered by this class.
     */
    public static Connection getConnection(String ds_name) throws Exception {
        if( ds_name == null || "".equals(ds_name) )
            throw new Exception("Cannot get datasource for empty name!");
        InitialContext cxt = new InitialContext();
        DataSource ds = null;
        try {
            try {
                ds = (DataSource)cxt.lookup("java:comp/env/jdbc/"+ds_name);
            }
            catch (NoInitialContextException noIc) {  // not running in the server
            	// Returns here, skipping the null check and debug output below.
            	return ConnectionManager.getPsqlConnection(ds_name);  // returns directly
            }
            catch (Exception e) {
                // Covers unbound names and a bound object that is not a DataSource, since the
                // ClassCastException lands here too.
                ds = ConnectionManager.findOrRegisterPsqlDS(cxt, ds_name);
            }
        } catch( Exception e ){
        	// Logged here and rethrown unchanged for the caller.
        	log.error("cannot alloc datasource='"+ds_name+"'", e);
        	throw e;
        }
        if( ds == null )
            throw new Exception("cannto find datasource='"+ds_name+"'");
        Connection con = ds.getConnection();
        if( log.isDebugEnabled() ) {
            log.debug("call ConnectionManager.getConnection("+ds_name+") [ds="+ds.getClass().getName()+"]");
	        // Pool counts are only available from the Tomcat pool type.
	        if( ds instanceof org.apache.tomcat.jdbc.pool.DataSource ){
	            org.apache.tomcat.jdbc.pool.DataSource d2 = (org.apache.tomcat.jdbc.pool.DataSource)ds;
	            log.debug("   ds="+d2.getName()+"[act="+d2.getNumActive()+",idle="+d2.getNumIdle()+"]");
	        }
        }
        return con;
    }

	
}
