/*
 * Keeps the Salesforce login settings for one caller and opens a partner SOAP connection through
 * the WSC Connector. It logs in either with a username and password against a login endpoint, or
 * with a session id and server URL taken from an HTTP request. The constructors add a default
 * connection entry first, then one SFDCConnection per stored credential, which leaves sf_user,
 * sf_password and sf_endpoint set from the last credential. The username login_wsc overloads read
 * those three fields, so configUserAccess or setEndPoint must run before login to pick another
 * account or server. Static helpers test form credentials and add or remove entries in an
 * SfCredHost store, keyed by getUserKey.
 */
package com.zalrilin.sfdc;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SfUtil {

	/**
	 * The /c/ paths are enterprise SOAP endpoints; the /u/ paths below are the partner endpoints
	 * that login_wsc, validateUser and setEndpoint assign.
	 */
	public static String ENT_PRODUCTION_ENDPOINT = "https://login.salesforce.com/services/Soap/c/23.0";
	public static String ENT_SANDBOX_ENDPOINT = "https://test.salesforce.com/services/Soap/c/23.0";
	
	public static String PRODUCTION_ENDPOINT = "https://login.salesforce.com/services/Soap/u/23.0";
	public static String SANDBOX_ENDPOINT = "https://test.salesforce.com/services/Soap/u/23.0";
	
	/**
	 * Current credentials and login endpoint; the login_wsc overloads read them at the moment they
	 * are called.
	 */
	public String sf_user = "";
	public String sf_password = "";
	public String sf_endpoint = PRODUCTION_ENDPOINT;
	
	/**
	 * Codes that setEndPoint stores in sf_environment; the endpoint choice itself comes from
	 * sf_endpoint.
	 */
	public static final Integer PRODUCTION_ENV = 1;
	public static final Integer DEV_ENV = 2;
	public static final Integer SANDBOX_ENV = 3;
	
	public Integer sf_environment = PRODUCTION_ENV;
	
	
	public PartnerConnection connection = null;
	private boolean ping_status = false;
	private String acl_user;
	
	/**
	 * Connection entries whose ids are 1-based positions: the default account made in init is id
	 * 1, and stored credentials follow.
	 */
	private List<SFDCConnection> acl_connectionList;
	
	/**
	 * Login ids for display, in the same order as acl_connectionList but shifted by one by the
	 * leading "-None-" entry.
	 */
	private ArrayList<String> sfOrgList;  

	
	public SfUtil( )
	{
		init();
	}
	
	public SfUtil( ArrayList<SfCreds> lst )
	{
		init();
		initConnectListBean( lst );
	}
	
    public SfUtil( String key, ArrayList<SfCreds> lst)
    {
    	// acl_user is set before init, and init does not overwrite it.
    	this.acl_user = key;
    	init();
		initConnectListBean(lst);
    }
	
	private void init( )
    {
    	sf_endpoint = PRODUCTION_ENDPOINT;
    	sf_user = Constants.TEMP_USER1;
		sf_password = Constants.TEMP_PASS1;
	
    	sfOrgList = new ArrayList<String>();
    	acl_connectionList = new ArrayList<SFDCConnection>();
    	// The default account is always the first entry and always targets the production server.
    	SFDCConnection sfcon = new SFDCConnection();
    	sfcon.setLoginId( sf_user );
    	sfcon.setPassword( sf_password );
    	sfcon.setId( acl_connectionList.size() + 1 );
    	sfcon.setServer( SFDCConnection.SFDCServer.PRODUCTION );
    	acl_connectionList.add( sfcon );
    	sfOrgList = new ArrayList<String>();
    	// "-None-" matches the case-insensitive "-NONE-" test in validateUser and tesConnection,
    	// so choosing it falls back to the default account.
    	sfOrgList.add( "-None-" );
    	sfOrgList.add( sf_user );
    }
   
	//  Get the list of users and setup an identifier to connect
	private void initConnectListBean( ArrayList<SfCreds> lst )
	{
		// A null or empty list leaves only the default entry from init.
		if( lst != null && lst.size() > 0 )
		{
			for ( SfCreds s : lst )
			{
				String pwd = s.getPassword();
				// The security token is appended to the password, e.g. password "pass" with token
				// "XYZ" gives "passXYZ".
				if( s.getToken() != null && s.getToken().length() > 0 )
					pwd += s.getToken();
				sfOrgList.add( s.getUser() );
				SFDCConnection sfcon = new SFDCConnection();
		    	sfcon.setLoginId( s.getUser() );
		    	sfcon.setPassword( pwd );
		    	// With only the default entry present, the first stored credential gets id 2.
		    	sfcon.setId( acl_connectionList.size() + 1 );
		    	// Besides tagging the entry, this also rewrites sf_endpoint and sf_environment on
		    	// this object.
		    	setEndPoint( s.getOrg_Type(), sfcon );
		    	acl_connectionList.add( sfcon );
		    	// Each pass overwrites these fields, so after construction the last credential in
		    	// the list is the current account.
		    	sf_user = s.getUser();
		    	sf_password = pwd;
			}
		}
	}
	
	
	/**
	 * Matching is exact and case-sensitive; a null or unknown org type changes nothing. sfcon may
	 * be null, in which case only this object's fields change. DEVELOPER orgs log in through the
	 * production endpoint.
	 */
	public void setEndPoint( String org_type, SFDCConnection sfcon )
	{
		if(  org_type != null && org_type.equals( "SANDBOX" ) ) { 
			if( sfcon != null ) 
				sfcon.setServer( SFDCConnection.SFDCServer.SANDBOX );
			sf_environment = SANDBOX_ENV;
			sf_endpoint= SANDBOX_ENDPOINT; 
		}
		if(  org_type != null && org_type.equals( "PRODUCTION" ) ) { 
			if( sfcon != null ) 
				sfcon.setServer( SFDCConnection.SFDCServer.PRODUCTION );
			sf_environment = PRODUCTION_ENV;
			sf_endpoint= PRODUCTION_ENDPOINT; 
		}
		if(  org_type != null && org_type.equals( "DEVELOPER" ) ) { 
			if( sfcon != null ) 
				sfcon.setServer( SFDCConnection.SFDCServer.DEVELOPMENT );
			sf_environment = DEV_ENV;
			sf_endpoint= PRODUCTION_ENDPOINT; 
		}
	}
	
 /**
  *
  * Login into salesforce connection
  *
  */
 	public boolean login_wsc( ) throws ConnectionException 
 	{
		validateUser();
		boolean bl = true;
		ConnectorConfig config = new ConnectorConfig();
		config.setUsername( sf_user );
		config.setPassword( sf_password );
		config.setAuthEndpoint( sf_endpoint );
		// A failed login throws ConnectionException out of this method before ping_status is
		// updated.
		connection = Connector.newConnection( config );
		if (connection == null) {
			bl = false;
			ping_status = false;
		}else{
			ping_status = true;
		}
		return bl;
	}

//  Login into salesforce connection

	
	public boolean login_wsc( String id ) throws ConnectionException 
	{
		// Fields change only when id equals a stored login id; otherwise the current account is
		// used.
		if( id != null && id.length() > 0 )
			configUserAccess( id );
		boolean bl = true;
		// Runs after configUserAccess so that a "-None-" selection still falls back to the default
		// account.
		validateUser();
		ConnectorConfig config = new ConnectorConfig();
		config.setUsername( sf_user );
		config.setPassword( sf_password );
		config.setAuthEndpoint( sf_endpoint );
		System.out.println( "User: " + sf_user );
		System.out.println( "End: " + sf_endpoint );
		connection = Connector.newConnection( config );
		if (connection == null) {
			bl = false;
			ping_status = false;
		}else{
			ping_status = true;
		}
		return bl;
	}

	/**
	 * A null user or "-None-" switches to the default account on the production endpoint.
	 */
	private void validateUser()
	{
		if( sf_user == null || sf_user.equalsIgnoreCase( "-NONE-" ) )
		{
	    	sf_endpoint = PRODUCTION_ENDPOINT;
	    	sf_user = Constants.TEMP_USER1;
			sf_password = Constants.TEMP_PASS1;
		}
	}
	
	/**
	 * 
	 * Login and create connection using session id and server url.
	 * 
	 */
	public boolean login_wsc( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		String sessionId = request.getParameter("sessionid");
		String serverURL = request.getParameter("serverurl");
		String v_message = null;
		try {
			if( sessionId == null || sessionId == "" )
				v_message += "SessionId is missing or blank.<br>";
			// A null serverURL skips the host check; a malformed URL makes isSalesforceServer
			// throw out of this method.
			if( serverURL != null && !isSalesforceServer( serverURL ) )
				return false;
			boolean bl = true;
			ConnectorConfig config = new ConnectorConfig();
			config.setSessionId( sessionId );
			config.setServiceEndpoint( serverURL );
			connection = Connector.newConnection( config );
			if (connection == null) {
				bl = false;
				ping_status = false;
			}else{
				ping_status = true;
				// sf_user receives the user id, not the username, and sf_endpoint becomes the
				// server URL that was passed in.
				GetUserInfoResult userInfoResult = connection.getUserInfo();
				if( userInfoResult != null )
				{
					sf_user = userInfoResult.getUserId();
					sf_endpoint = serverURL;
				}
			}
			return bl;				
		} catch (UnexpectedErrorFault e) {
			v_message = "Unable to connect to the API.<br><br>" + e.getExceptionMessage();	
		} catch (ApiFault e) {
			if(e.getExceptionCode().equals(ExceptionCode.API_DISABLED_FOR_ORG)) {
				v_message += "This edition of salesforce.com does not provide API access.<br>The API is a standard feature of Enterprise and Unlimited Editions.<br>Certify your application to gain API access to Professional Edition as well.";
				v_message +=e.getExceptionMessage();
			}
		}	
		return false;
	}
	
	/**
	 * A server url is taken only on a Salesforce host over https, or on the server of a login endpoint.
	 * 
	 */
	private boolean isSalesforceServer( String url ) throws Exception
	{
		URL u = new URL( url );
		String server = u.getProtocol() + "://" + u.getAuthority() + "/";
		return( ( u.getProtocol().equals( "https" ) && u.getHost().endsWith( ".salesforce.com" ) )
				|| PRODUCTION_ENDPOINT.startsWith( server ) || SANDBOX_ENDPOINT.startsWith( server ) );
	}
	
 /**
  * Setup Sales Force Connection for WSC.
  * 
  */
	public String createSFConnection( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// With env "webtab" it logs in on the session id; otherwise it logs in with a password for
		// the account named by "orgset", or for the current account.
		String msg = "Connect session.";
		String env = request.getParameter("env");
		if( env != null && env.equalsIgnoreCase( "webtab") ) {
			boolean connect_response = login_wsc( request, response );
			if(!connect_response){
				msg = "ERROR connection on session ID.";
			}
		}
		else
		{
			String orgId = request.getParameter("orgset");
			System.out.println( "ORG: " + orgId );
			if( orgId != null && orgId.length() > 0 )
				login_wsc( orgId );
			else	
				login_wsc();
			// A second round trip builds the message, so a null connection or a failed user-info
			// call throws from here.
			msg = "Connect with USER: " + getConnection().getUserInfo().getUserName();	
		}
		System.out.println( msg );
		return( msg );
	}
	
	/**
	 * Setup Rest API connection here.
	 * 
	 */
	public String createRESTConnection( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		String msg = "Connect session.";
		String env = request.getParameter("env");
		// Any env other than "webtab" returns the default message without connecting.
		if( env != null && env.equalsIgnoreCase( "webtab") ) {
			boolean connect_response = login_wsc( request, response );
			if(!connect_response){
				msg = "ERROR connection on session ID.";
			}
		}
		return( msg );
	}
	
	/**
	 * Test login for web credentials.
	 * 
	 */
	public static SFConnectTest tesConnection( HttpServletRequest request )
	{	
		// A fresh SfUtil is used so the test does not disturb any stored account; its default
		// fields are replaced by the form values.
		SFConnectTest test = new SFConnectTest();
		test.setValid(false);
		SfUtil sfdc = new SfUtil();
		sfdc.sf_user = request.getParameter(Constants.SF_USER);
		sfdc.sf_password = request.getParameter(Constants.SF_PASSWORD);
		String stoken = request.getParameter(Constants.SF_TOKEN);
		System.out.println("Test User: " + sfdc.sf_user );
		// The blank-user check runs before the token is appended, so a token alone cannot pass.
		if( sfdc.sf_user == null || sfdc.sf_user.equalsIgnoreCase( "-NONE-" ) )
		{
			test.setMessage( "Connection failed please check user/password!" );
			return( test );
		}
		if( stoken != null && stoken.length() > 0 ){
			sfdc.sf_password += stoken;
		}

		String org_type = request.getParameter(Constants.SF_ORG_TYPE);
		// With no SFDCConnection, only this object's endpoint changes; an unknown org type keeps
		// the production endpoint from init.
		sfdc.setEndPoint( org_type, null );
		try {
			sfdc.login_wsc();
			if( sfdc.isPing_status() )
			{
				test.setValid(true);
			}
			else
			{
				test.setMessage( "Connection failed please check user/password!" );
			}		
		} catch (ConnectionException e) {
			test.setMessage( "Invalid username, password, security token." );
			test.setValid(false);
			e.printStackTrace();
		}
		return( test );	
	}

	/**
	 * Add a new web credential to the list of credentials currently stored.
	 * 
	 */
	public static ArrayList<SfCreds> addNewCredential( HttpServletRequest request, SfCredHost cred )
	{	
		// Returns an empty list when cred is null, and otherwise whatever getList holds for the
		// key, which may be null.
		ArrayList<SfCreds> lst = new ArrayList<SfCreds>();
		String user = request.getParameter(Constants.SF_USER);
		String pwd = request.getParameter(Constants.SF_PASSWORD);
		String stoken = request.getParameter(Constants.SF_TOKEN);
		String org_type = request.getParameter(Constants.SF_ORG_TYPE);
		System.out.println("Save User: " + user );
		String key = getUserKey( request );
		if( cred != null )
		{
			System.out.println("Setup new cred - " + key );
			SfCreds c = new SfCreds();
			c.setUser(user);
			c.setPassword(pwd);
			c.setToken( stoken );
			c.setOrg_Type(org_type);
			cred.add( key, c );
			lst = cred.getList( key );
			if( lst != null )
				System.out.println("Get list cred " + Integer.toString( lst.size() ) );
		}
		return( lst );	
	}
	
	/**
	 * Remove credentials from the list.  Note, if more than one selected it will perform
	 * multiple deletions.
	 * 
	 */
	public static String removeCredential( HttpServletRequest request, SfCredHost cred )
	{
		String msg = "";
		String key = getUserKey( request );
		System.out.println("Start cred delete for: " + key );		
		// Each selected value is deleted in turn, and msg keeps only the result of the last
		// delete.
		String[] selected_creds = request.getParameterValues( "credListBox" );
		if( selected_creds != null && selected_creds.length > 0 )
		{
			for( int i = 0; i < selected_creds.length; i++ ){
				System.out.println( "Delete: " + selected_creds[ i ] );
				msg = cred.delete(key, selected_creds[ i ]);
			}
		}
		String json  = "{\"message\":\"" + msg + "\"}";
		return( json );
	}
	
	/**
	 * Get the user key from the request parameters, or the default key if none is given.
	 * 
	 */
	public static String getUserKey( HttpServletRequest request )
	{
		// A missing or empty user-key parameter, or a null request, yields the default key.
		String key = Constants.SF_DEFAULT_USER_KEY;
		if( request != null )
		{
			String tmp = request.getParameter(Constants.SF_USER_KEY);
			System.out.println( "Add Cred User: " + tmp + " URI: " + request.getRequestURI() );
			if( tmp != null && tmp.length() > 0 )
			{
				return( tmp );
			}
		}
		return( key );
	}
	
	/**
	 * Wraps the text as given, e.g. "bad" gives {"Error":"bad"}.
	 */
	public String getJSONErrorMessage( String msg )
	{
		String s = "{\"Error\":";
		s += "\"" + msg + "\"}";
		return( s );
	}

	public boolean isPing_status() {
		return ping_status;
	}

	public void setPing_status(boolean ping_status) {
		this.ping_status = ping_status;
	}

	public String getAcl_user() {
		return acl_user;
	}

	public void setAcl_user(String acl_user) {
		this.acl_user = acl_user;
	}

	public ArrayList<String> getSfOrgList() {
		return sfOrgList;
	}

	public void setSfOrgList(ArrayList<String> sfOrgList) {
		this.sfOrgList = sfOrgList;
	}

	public PartnerConnection getConnection() {
		return connection;
	}

	public void setConnection(PartnerConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Needs a prior successful login, since connection is null until one of the login_wsc methods
	 * sets it.
	 */
	public void logout()
			throws Exception {
		connection.logout();
	}

	
	public GetUserInfoResult getUserInfo()
	{
		// Any failure, including a null connection, is printed and turned into a null result.
		try {
			return connection.getUserInfo();
		} catch (Exception ex) {
			System.out.println("An unexpected error has occurred." + ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Scans every entry, so if two entries share a login id the last one wins; a null or empty id
	 * matches only an entry whose login id is empty.
	 */
	public void configUserAccess( String id )
	{
		String usr = "";
		if( id != null && id.length() > 0 )
			usr = id;
		Iterator<SFDCConnection> itr = acl_connectionList.iterator();
		while(itr.hasNext()) {
			SFDCConnection sfcon = itr.next();	
			if( usr.equals( sfcon.getLoginId()))
				setSFDCConfig( sfcon );
		}
	}
	
	/**
	 * Copies the entry's credentials and endpoint but leaves sf_environment unchanged.
	 */
	private void setSFDCConfig( SFDCConnection sfcon )
	{
		sf_user = sfcon.getLoginId();
		sf_password = sfcon.getPassword();
		setEndpoint( sfcon );
	}
	
	private void setEndpoint( SFDCConnection sfcon )
	{
		// DEVELOPMENT entries share the production login endpoint, matching setEndPoint.
		switch( sfcon.getServer())
		{
		case PRODUCTION:
		case DEVELOPMENT:
			sf_endpoint = PRODUCTION_ENDPOINT;
			break;
		case SANDBOX:
			sf_endpoint = SANDBOX_ENDPOINT;
			break;
		}
	}
}
