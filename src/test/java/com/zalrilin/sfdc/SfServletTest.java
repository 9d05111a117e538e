/*
 * Starts two SfStub processes as the production and sandbox login servers, then runs the servlet
 * in embedded Jetty and calls it over HTTP. start sets the sf.*.url system properties before Jetty
 * starts, because the servlet reads them in init. Each test builds a new HttpClient with its own
 * cookie store, so it gets a fresh servlet session, while the servlet's credential host lives as
 * long as the servlet and is shared by every test; each test therefore adds credentials under user
 * keys that no other test uses.
 */
package com.zalrilin.sfdc;

import static org.junit.Assert.assertEquals;

import com.sforce.soap.partner.Connector;
import com.sforce.ws.ConnectorConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs each job through the servlet in Jetty, against the two stand-ins of stubs/.
public class SfServletTest {

	static ArrayList<Process> stubs = new ArrayList<Process>();
	static Server server;
	static String productionUrl;
	HttpClient client;

	static String startStub( String users ) throws Exception
	{
		// Binding port 0 lets the OS pick a free port; the socket is closed so the stub process
		// can bind that port itself.
		ServerSocket socket = new ServerSocket( 0 );
		String url = "http://localhost:" + socket.getLocalPort();
		socket.close();
		Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/SfStub.java", url.substring( 17 ), users )
				.redirectErrorStream( true ).start();
		// Blocks until the stub prints its first line, which it does after its server has started,
		// so the stub accepts calls before the test goes on; with errors redirected, a startup
		// failure prints here instead.
		System.out.println( new BufferedReader( new InputStreamReader( p.getInputStream() ) ).readLine() );
		stubs.add( p );
		return( url );
	}

	@BeforeClass
	public static void start() throws Exception
	{
		productionUrl = startStub( "stubs/production-users.txt" );
		// Kept so joinsTheSessionOfAWebTab can log in to the production stub directly.
		System.setProperty( "sf.production.url", productionUrl );
		System.setProperty( "sf.sandbox.url", startStub( "stubs/sandbox-users.txt" ) );
		// Port 0 gives Jetty a free port; get resolves request URIs against server.getURI, so the
		// port never needs to be known.
		server = new Server( 0 );
		// SESSIONS turns on HTTP sessions, which the servlet needs to keep its connection between
		// requests.
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.addServlet( SfServlet.class, "/sfdc/*" );
		server.setHandler( context );
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
		for( Process p : stubs )
			p.destroy();
	}

	@Before
	public void newSession()
	{
		// The CookieManager keeps the session cookie, so requests within one test share a servlet
		// session.
		client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
	}

	String get( String path ) throws Exception
	{
		// Resolving a path that starts with a slash replaces the server URI's path, e.g.
		// get("/orgs?userkey=k1") requests /sfdc/orgs?userkey=k1 on Jetty's port; the query goes
		// unencoded.
		URI uri = server.getURI().resolve( "/sfdc" + path );
		return( client.send( HttpRequest.newBuilder( uri ).build(), HttpResponse.BodyHandlers.ofString() ).body() );
	}

	@Test
	public void testChecksTheLogin() throws Exception
	{
		assertEquals( "{\"valid\":true,\"message\":\"\"}", get( "/test?user=temp@zalrilin.com&password=TempPass1" ) );
		assertEquals( "{\"valid\":false,\"message\":\"Invalid username, password, security token.\"}", get( "/test?user=temp@zalrilin.com&password=wrong" ) );
	}

	@Test
	public void credentialsAreKeptPerUserKey() throws Exception
	{
		get( "/addcred?userkey=k1&user=ann@zalrilin.com&password=AnnPass1&token=tok1&orgtype=PRODUCTION" );
		// The reply lists every user under the key in the order added, so the second add under k1
		// returns both names, while k2 starts a list of its own.
		assertEquals( "{\"users\":[\"ann@zalrilin.com\",\"x@zalrilin.com\"]}", get( "/addcred?userkey=k1&user=x@zalrilin.com&password=x" ) );
		assertEquals( "{\"users\":[\"y@zalrilin.com\"]}", get( "/addcred?userkey=k2&user=y@zalrilin.com&password=y" ) );
		// Both names are sent but only x is stored under k1; the test expects a single message,
		// the one for x.
		assertEquals( "{\"message\":\"Deleted x@zalrilin.com\"}", get( "/removecred?userkey=k1&credListBox=y@zalrilin.com&credListBox=x@zalrilin.com" ) );
		assertEquals( "{\"message\":\"Not found x@zalrilin.com\"}", get( "/removecred?userkey=k1&credListBox=x@zalrilin.com" ) );
		// The expected list starts with -None- and the Constants temp login, then ann, the only
		// user left under k1.
		assertEquals( "{\"orgs\":[\"-None-\",\"temp@zalrilin.com\",\"ann@zalrilin.com\"]}", get( "/orgs?userkey=k1" ) );
	}

	@Test
	public void connectsWithAStoredLoginUntilLogout() throws Exception
	{
		get( "/addcred?userkey=k3&user=ann@zalrilin.com&password=AnnPass1&token=tok1&orgtype=PRODUCTION" );
		get( "/addcred?userkey=k5&user=ann@zalrilin.com&password=wrong" );
		// k5 holds ann with a wrong password, so the stub's login fault reaches the client through
		// the servlet's ApiFault branch.
		assertEquals( "{\"Error\":\"Invalid username, password, security token; or user locked out.\"}", get( "/connect?userkey=k5&orgset=ann@zalrilin.com" ) );
		assertEquals( "{\"message\":\"Connect with USER: ann@zalrilin.com\"}", get( "/connect?userkey=k3&orgset=ann@zalrilin.com" ) );
		// The stub numbers user ids by valid line in its users file, so 002 is the second line of
		// production-users.txt.
		assertEquals( "{\"userId\":\"005000000000000002\",\"userName\":\"ann@zalrilin.com\",\"fullName\":\"Ann Lee\"}", get( "/userinfo" ) );
		assertEquals( "{\"message\":\"Logged out.\"}", get( "/logout" ) );
		// Logout ends the session at the stub but leaves the SfUtil in the servlet session, so the
		// error is no user info, not no connection.
		assertEquals( "{\"Error\":\"No user info for this session.\"}", get( "/userinfo" ) );
	}

	@Test
	public void connectsToTheSandboxOrTheDefaultLogin() throws Exception
	{
		// A new client has no session yet, so no connection is stored.
		assertEquals( "{\"Error\":\"No connection in session.\"}", get( "/userinfo" ) );
		// With no user key and no orgset the test expects a login with the Constants temp login.
		assertEquals( "{\"message\":\"Connect with USER: temp@zalrilin.com\"}", get( "/connect" ) );
		get( "/addcred?userkey=k4&user=sam@zalrilin.com.sandbox&password=SamPass1&orgtype=SANDBOX" );
		// The SANDBOX org type is expected to send this login to the sandbox stub, whose users
		// file holds sam.
		assertEquals( "{\"message\":\"Connect with USER: sam@zalrilin.com.sandbox\"}", get( "/connect?userkey=k4&orgset=sam@zalrilin.com.sandbox" ) );
	}

	@Test
	public void joinsTheSessionOfAWebTab() throws Exception
	{
		// Logs in directly with the partner connector to get a live session id and service
		// endpoint, the values a web tab passes in its query.
		ConnectorConfig config = new ConnectorConfig();
		config.setUsername( "temp@zalrilin.com" );
		config.setPassword( "TempPass1" );
		config.setAuthEndpoint( productionUrl + "/services/Soap/u/23.0" );
		Connector.newConnection( config );
		// The service endpoint goes into the query unencoded, and each case appends its own
		// session id.
		String tab = "?env=webtab&serverurl=" + config.getServiceEndpoint() + "&sessionid=";
		assertEquals( "{\"message\":\"ERROR connection on session ID.\"}", get( "/connect" + tab ) );
		assertEquals( "{\"message\":\"ERROR connection on session ID.\"}", get( "/connect" + tab.replace( "localhost", "127.0.0.1" ) + config.getSessionId() ) );
		assertEquals( "{\"message\":\"Connect session.\"}", get( "/connect" + tab + config.getSessionId() ) );
		assertEquals( "{\"message\":\"Connect session.\"}", get( "/rest" + tab + config.getSessionId() ) );
		// The id ends in 001, the first line of production-users.txt, since this session belongs
		// to the temp login.
		assertEquals( "{\"userId\":\"005000000000000001\",\"userName\":\"temp@zalrilin.com\",\"fullName\":\"Temp User\"}", get( "/userinfo" ) );
	}
}
