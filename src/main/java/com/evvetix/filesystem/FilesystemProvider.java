/*
 * Apache SOAP provider that checks each call before dispatching it. locate runs first: it decodes
 * the Basic credentials from the HTTP request, verifies the password and the user's grant for the
 * target service URI through FilesystemDAO, confirms the deployment descriptor allows the method,
 * and obtains the target object. It stores the descriptor, call and target object in fields, which
 * invoke then uses to run the method and write the marshalled response envelope into the response
 * context. Because this state lives in instance fields, locate must precede invoke on the same
 * instance.
 */
package com.evvetix.filesystem;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.soapenc.Base64;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.RPCRouter;
import org.apache.soap.server.ServiceManager;
import org.apache.soap.server.http.ServerHTTPUtils;
import org.apache.soap.util.Provider;

public class FilesystemProvider implements Provider {

	protected DeploymentDescriptor dd;
	protected Envelope envelope;
	protected Call call;
	protected String methodName;
	protected String targetObjectURI;
	protected HttpServlet servlet;
	protected HttpSession session;
	protected HttpServletRequest req;
	/**
	 * Obtained at the end of locate and used by invoke as the object the call runs on.
	 */
	protected Object targetObject;
	protected FilesystemDAO dao;
	protected Hashtable props;
	protected Enumeration keys;
	/**
	 * These three hold the raw header and the decoded credential parts from the latest locate.
	 */
	protected String authorization;
	protected String username;
	protected String password;
	
	public void locate(DeploymentDescriptor dd, Envelope envelope, Call call, String methodName, String targetObjectURI, SOAPContext hctx) throws SOAPException {

		// The servlet, session and request come from the SOAP context's property bag, not from
		// parameters.
		HttpServlet servlet = (HttpServlet) hctx.getProperty(org.apache.soap.Constants.BAG_HTTPSERVLET);
		HttpSession session = (HttpSession) hctx.getProperty(org.apache.soap.Constants.BAG_HTTPSESSION);
		HttpServletRequest servletRequest = (HttpServletRequest) hctx.getProperty(org.apache.soap.Constants.BAG_HTTPSERVLETREQUEST);

		System.err.println("=============================================");
		System.err.println("In AuthProvider.locate()");
		System.err.println("Method: "+methodName);
		System.err.println("URI: "+targetObjectURI);
		System.err.println("DD.ServiceClass: "+dd.getServiceClass());
		System.err.println("DD.ProviderClass: "+dd.getProviderClass());
		System.err.println("Call.MethodName: "+call.getMethodName());

		// A Deployment Descriptor may or may not have options associated with
		// it.  If it has, they are stored in the props variable 
		// (a Hashtable object). Use the props object's keys field
		// (an Enumeration object), which contains an Enumeration
		// of the keys of the hashtable.  Get the values by
		// iterating through the keys using nextElement and use 
		// the value object
		
		props = dd.getProps();
		
		// verify that props is NOT null first
		
		if (props != null) keys = props.keys();
		
		// iterate thru the keys and print out vals 
		// make sure that props is not null first!

		System.err.println("Options:");
	    String key;
	    String val;
	    
		// Both are tested because keys is a field and can still hold an enumeration from an
		// earlier call when props is null.
		if (props != null && keys != null) {
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				val = (String) props.get(key);
				System.err.println("Key: "+key+"  Value: "+val);
			}
		}

		// Kept for invoke, which receives only the two contexts.
		this.dd = dd;
		this.envelope = envelope;
		this.call = call;
		this.methodName = methodName;
		this.targetObjectURI = targetObjectURI;
		this.servlet = servlet;
		this.session = session;
		// A fresh DAO per call; the connection opened here is closed on each path below, before a
		// fault on failure and after both checks succeed.
		this.dao = new FilesystemDAO();
		try {
			dao.connect();
		} catch (Exception e) {
			throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, e.getMessage());
		}

		System.err.println("Authenticating...");

		if (true ) {
			
			// Servlet header lookup ignores case, so this finds the standard Authorization header.
			authorization = servletRequest.getHeader("authorization");
			authorization = authorization.substring(authorization.indexOf(" "));
			byte[] decodedBytes = Base64.decode(authorization);
			String credentials = new String(decodedBytes);
			int sp = credentials.indexOf(":");
			username = credentials.substring(0, sp);
			// The password is everything after the first colon, so it may itself contain colons:
			// "u:a:b" gives user "u" and password "a:b".
			password = credentials.substring(sp+1, credentials.length());
			System.out.println("username: "+username);
			// A wrong password gives the "Bad password" fault; a correct password without a
			// mapping to this service URI gives "User not authorized".
			if (dao.isAuthenticated(username, password)) {
				// Check authorization
				
				System.err.println("Authorizing "+username+" for service "+targetObjectURI);
				if (dao.isAuthorized(username, targetObjectURI)) {
				// Authorization successful
				} else {
					System.err.println("User not authorized");
					dao.disconnect();
					throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, "User not authorized");
				}
			} else {
				System.err.println("Bad password");
				dao.disconnect();
				throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, "Bad password");
			}
		}
		
		try {
			dao.disconnect();
		} catch (Exception e) {
			throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, e.getMessage());
		}

		ServletContext srvtCtx = servlet.getServletConfig().getServletContext();

		ServiceManager srvMgr = ServerHTTPUtils.getServiceManagerFromContext(srvtCtx);

		// validCall checks that the called method is listed for the service in the deployment
		// descriptor.
		if (!RPCRouter.validCall(dd, call)) {
			throw new SOAPException(
				org.apache.soap.Constants.FAULT_CODE_SERVER,
				"Method '"+call.getMethodName()+"' is not supported."
			);
		}

		System.err.println("Getting Target Object "+targetObjectURI);

		try {
			// The target object is fetched only after authentication, authorization and method
			// checks have all passed.
			targetObject = ServerHTTPUtils.getTargetObject(srvMgr, dd, targetObjectURI, servlet, session, hctx, srvtCtx);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, e.getMessage());
		}

	} // END LOCATE

	public void invoke(SOAPContext reqCtx, SOAPContext resCtx) throws SOAPException	{

		System.err.println("=============================================");
		System.err.println("In AuthProvider.invoke()");
		
		try {
			// Runs the method on the object from locate, then builds and marshals the response
			// envelope with the call's type mapping registry.
			Response resp = RPCRouter.invoke(dd, call, targetObject, reqCtx, resCtx);
			Envelope resEnv = resp.buildEnvelope();
			StringWriter sr = new StringWriter();
			resEnv.marshall(sr, call.getSOAPMappingRegistry(), resCtx);
			// The marshalled XML becomes the root MIME part of the response, so any attachments
			// set on resCtx travel with it.
			resCtx.setRootPart(sr.toString(), "text/xml;charset=utf-8");

		} catch (Exception e) {
			// SOAPExceptions are rethrown unchanged to keep their fault code; other failures
			// become server faults whose text is toString, which includes the exception class.
			if (e instanceof SOAPException) {
				System.err.println("=============================================");
				System.err.println("SOAPException: "+e.getMessage());
				throw (SOAPException) e;
			}

			throw new SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, e.toString());
		}

	} // END INVOKE

}
