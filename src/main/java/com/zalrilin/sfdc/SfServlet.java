/*
 * Routes each request by its path info to SfUtil calls and prints the result as JSON. init lets
 * the sf.production.url and sf.sandbox.url system properties swap the login host inside SfUtil's
 * static endpoints, which changes them for every SfUtil in the JVM. One SfCredHost, held by the
 * servlet instance, serves all sessions, so credentials are kept apart only by user key. /connect
 * and /rest store a new SfUtil in the HTTP session; /userinfo and /logout read it back, so they
 * work only after a connect in the same session.
 */
package com.zalrilin.sfdc;

import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.fault.ApiFault;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Entry of the back end: runs the SfUtil jobs, one path each under /sfdc.
 * 
 */
public class SfServlet extends HttpServlet {

	private SfCredHost host = new SfCredHost();

	public void init()
	{
		String production = System.getProperty( "sf.production.url" );
		String sandbox = System.getProperty( "sf.sandbox.url" );
		if( production != null && production.length() > 0 )
			SfUtil.PRODUCTION_ENDPOINT = SfUtil.PRODUCTION_ENDPOINT.replace( "https://login.salesforce.com", production );
		if( sandbox != null && sandbox.length() > 0 )
			SfUtil.SANDBOX_ENDPOINT = SfUtil.SANDBOX_ENDPOINT.replace( "https://test.salesforce.com", sandbox );
		System.out.println( "Endpoints: " + SfUtil.PRODUCTION_ENDPOINT + " " + SfUtil.SANDBOX_ENDPOINT );
	}

	/**
	 * POST is handled exactly like GET, so parameters may arrive in the query or in a form body.
	 */
	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		doGet( request, response );
	}

	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		String path = request.getPathInfo();
		String key = SfUtil.getUserKey( request );
		HttpSession session = request.getSession();
		// Read before the branch so paths other than connect and rest use the connection of an
		// earlier request; null when this session never connected.
		SfUtil sfdc = (SfUtil) session.getAttribute( "sfdc" );
		String json;
		try {
			if( "/test".equals( path ) ) {
				SFConnectTest test = SfUtil.tesConnection( request );
				json = "{\"valid\":" + test.isValid() + ",\"message\":\"" + test.getMessage() + "\"}";
			}
			else if( "/addcred".equals( path ) ) {
				ArrayList<String> users = new ArrayList<String>();
				for( SfCreds c : SfUtil.addNewCredential( request, host ) )
					users.add( c.getUser() );
				json = getJSONList( "users", users );
			}
			else if( "/removecred".equals( path ) )
				json = SfUtil.removeCredential( request, host );
			else if( "/orgs".equals( path ) )
				json = getJSONList( "orgs", new SfUtil( key, host.getList( key ) ).getSfOrgList() );
			else if( "/connect".equals( path ) || "/rest".equals( path ) ) {
				sfdc = new SfUtil( key, host.getList( key ) );
				String msg = "/connect".equals( path ) ? sfdc.createSFConnection( request, response ) : sfdc.createRESTConnection( request, response );
				// Replaces any connection already in the session, so a later /userinfo answers for
				// the newest connect.
				session.setAttribute( "sfdc", sfdc );
				json = "{\"message\":\"" + msg + "\"}";
			}
			else if( sfdc == null )
				json = new SfUtil().getJSONErrorMessage( "No connection in session." );
			else if( "/userinfo".equals( path ) ) {
				GetUserInfoResult info = sfdc.getUserInfo();
				if( info == null )
					json = sfdc.getJSONErrorMessage( "No user info for this session." );
				else
					json = "{\"userId\":\"" + info.getUserId() + "\",\"userName\":\"" + info.getUserName() + "\",\"fullName\":\"" + info.getUserFullName() + "\"}";
			}
			else if( "/logout".equals( path ) ) {
				sfdc.logout();
				json = "{\"message\":\"Logged out.\"}";
			}
			else
				json = sfdc.getJSONErrorMessage( "Unknown path: " + path );
		} catch ( Exception e ) {
			// Any exception ends here and becomes an Error JSON; the response status is never set,
			// so it stays 200.
			e.printStackTrace();
			// For an ApiFault the fault's own exception message is sent, e.g. the stub's
			// LoginFault text, which the tests expect as {"Error":"Invalid username, password,
			// security token; or user locked out."}.
			String msg = e instanceof ApiFault ? ( (ApiFault) e ).getExceptionMessage() : e.getMessage();
			json = new SfUtil().getJSONErrorMessage( msg );
		}
		response.setContentType( "application/json" );
		response.getWriter().print( json );
	}

	/**
	 * Builds {"name":["a","b"]} with items quoted as they are; an empty list gives {"name":[]}.
	 */
	private String getJSONList( String name, ArrayList<String> lst )
	{
		String s = "{\"" + name + "\":[";
		for( int i = 0; i < lst.size(); i++ )
			s += ( i > 0 ? "," : "" ) + "\"" + lst.get( i ) + "\"";
		return( s + "]}" );
	}
}
