// Stand-in for Salesforce's login and partner SOAP API server, so that the back end can be
// tried on this machine. It answers login, getUserInfo and logout for the users of a file
// and faults on any other call. Run: java stubs/SfStub.java PORT USERS_FILE
// USERS_FILE: one login a line: user name, password (with any security token appended), full name.
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SfStub {

	static Map<String, String[]> users = new HashMap<String, String[]>();
	/**
	 * Sessions stay valid until logout or until the process ends, whereas Salesforce ends an idle
	 * session after its timeout, though userInfo below reports 7200 seconds.
	 */
	static Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	static String url, orgId;

	public static void main( String[] args ) throws Exception
	{
		int port = Integer.parseInt( args[ 0 ] );
		for( String line : Files.readAllLines( Paths.get( args[ 1 ] ) ) )
		{
			String[] f = line.trim().split( "\\s+", 3 );
			if( f.length == 3 )
				users.put( f[ 0 ], new String[] { f[ 1 ], f[ 2 ], String.format( "005%015d", users.size() + 1 ) } );
		}
		url = "http://localhost:" + port + "/services/Soap/u/23.0/";
		orgId = String.format( "00D%015d", port );
		HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
		server.createContext( "/", ex -> {
			String reply;
			try {
				InputStream in = ex.getRequestBody();
				if( "gzip".equals( ex.getRequestHeaders().getFirst( "Content-Encoding" ) ) )
					in = new GZIPInputStream( in );
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware( true );
				reply = answer( dbf.newDocumentBuilder().parse( in ) );
			} catch ( Exception e ) {
				reply = fault( "UNKNOWN_EXCEPTION", "UnexpectedErrorFault", "Not a SOAP request: " + e.getMessage() );
			}
			byte[] body = ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
					+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:sf=\"urn:fault.partner.soap.sforce.com\"><soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>" ).getBytes( StandardCharsets.UTF_8 );
			ex.getResponseHeaders().set( "Content-Type", "text/xml; charset=utf-8" );
			ex.sendResponseHeaders( reply.startsWith( "<soapenv:Fault>" ) ? 500 : 200, body.length );
			ex.getResponseBody().write( body );
			ex.close();
		} );
		server.start();
		System.out.println( "Listening on " + url + " with " + users.size() + " users" );
	}

	static String answer( Document doc )
	{
		Node call = doc.getElementsByTagNameNS( "*", "Body" ).item( 0 ).getFirstChild();
		while( call.getNodeType() != Node.ELEMENT_NODE )
			call = call.getNextSibling();
		String op = call.getLocalName();
		System.out.println( "Call: " + op );
		if( op.equals( "login" ) )
		{
			String user = text( doc, "username" );
			String[] u = users.get( user );
			if( u == null || !u[ 0 ].equals( text( doc, "password" ) ) )
				return( fault( "INVALID_LOGIN", "LoginFault", "Invalid username, password, security token; or user locked out." ) );
			String sessionId = UUID.randomUUID().toString();
			sessions.put( sessionId, user );
			// sandbox is always false and every URL uses http, even when the stub serves sandbox
			// users; Salesforce returns true for a sandbox org and serves https.
			return( "<loginResponse xmlns=\"urn:partner.soap.sforce.com\"><result><metadataServerUrl>" + url.replace( "/u/", "/m/" ) + orgId
					+ "</metadataServerUrl><passwordExpired>false</passwordExpired><sandbox>false</sandbox><serverUrl>" + url + orgId
					+ "</serverUrl><sessionId>" + sessionId + "</sessionId><userId>" + u[ 2 ] + "</userId><userInfo>" + userInfo( user )
					+ "</userInfo></result></loginResponse>" );
		}
		if( !op.equals( "getUserInfo" ) && !op.equals( "logout" ) )
			return( fault( "INVALID_OPERATION", "UnexpectedErrorFault", "This stand-in does not answer " + op ) );
		String sessionId = text( doc, "sessionId" );
		String user = sessionId == null ? null : sessions.get( sessionId );
		if( user == null )
			return( fault( "INVALID_SESSION_ID", "UnexpectedErrorFault", "Invalid session id: " + sessionId ) );
		if( op.equals( "logout" ) )
		{
			sessions.remove( sessionId );
			return( "<logoutResponse xmlns=\"urn:partner.soap.sforce.com\"/>" );
		}
		return( "<getUserInfoResponse xmlns=\"urn:partner.soap.sforce.com\"><result>" + userInfo( user ) + "</result></getUserInfoResponse>" );
	}

	// The fields of GetUserInfoResult, in the order that the client reads them.
	static String userInfo( String user )
	{
		String[] u = users.get( user );
		// Besides name, id, email and org fields, every user gets the same fixed values, where
		// Salesforce returns each user's own profile, role, locale and time zone.
		String[] f = { "accessibilityMode", "false", "currencySymbol", "$", "orgAttachmentFileSizeLimit", "5242880",
				"orgDefaultCurrencyIsoCode", "USD", "orgDisallowHtmlAttachments", "false", "orgHasPersonAccounts", "false",
				"organizationId", orgId, "organizationMultiCurrency", "false", "organizationName", "Stand-in org " + orgId,
				"profileId", "00e000000000000001", "roleId", "00E000000000000001", "sessionSecondsValid", "7200",
				"userDefaultCurrencyIsoCode", "USD", "userEmail", user, "userFullName", u[ 1 ], "userId", u[ 2 ],
				"userLanguage", "en_US", "userLocale", "en_US", "userName", user, "userTimeZone", "America/Los_Angeles",
				"userType", "Standard", "userUiSkin", "Theme3" };
		String s = "";
		for( int i = 0; i < f.length; i += 2 )
			s += "<" + f[ i ] + ">" + f[ i + 1 ] + "</" + f[ i ] + ">";
		return( s );
	}

	static String fault( String code, String type, String message )
	{
		return( "<soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": " + message
				+ "</faultstring><detail><sf:" + type + " xsi:type=\"sf:" + type + "\"><sf:exceptionCode>" + code
				+ "</sf:exceptionCode><sf:exceptionMessage>" + message + "</sf:exceptionMessage></sf:" + type + "></detail></soapenv:Fault>" );
	}

	static String text( Document doc, String name )
	{
		Node n = doc.getElementsByTagNameNS( "*", name ).item( 0 );
		return( n == null ? null : n.getTextContent() );
	}
}
