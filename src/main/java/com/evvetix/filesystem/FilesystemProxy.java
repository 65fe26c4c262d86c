/*
 * A client-side proxy that forwards file operations to a remote SOAP RPC service over HTTP. Each
 * public method builds its own Call aimed at targetObjectURI, with a method name equal to its own,
 * and gives it a new SOAPHTTPConnection carrying username and password. It then adds SOAP-encoded
 * parameters and invokes the call against url. A fault is printed to standard output and rethrown
 * as a plain Exception holding only the fault string; otherwise the return value is printed and
 * converted to the Java return type. File content travels as MIME parts, added by attach for
 * createNewFile and read from part index 1 by getFile. The four fields are read on every call, so
 * a setter takes effect from the next call onward.
 */
package com.evvetix.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;

import org.apache.soap.Fault;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;
import org.apache.soap.util.mime.ByteArrayDataSource;

public class FilesystemProxy
{
	/**
	 * Endpoint of the SOAP router; every method builds a new URL from it at invoke time, so a
	 * malformed value only fails when a call is made, as a MalformedURLException.
	 */
	protected String url = "http://localhost:8080/soap/servlet/rpcrouter/";
	/**
	 * Username and password are copied onto each new SOAPHTTPConnection for HTTP authentication;
	 * they are never cached elsewhere, so changing them affects only later calls.
	 */
	protected String username = "setMe";
	protected String password = "setMe";
	/**
	 * Service identifier set on every Call; the router uses it together with the method name to
	 * pick the target object.
	 */
	protected String targetObjectURI = "urn:filesystem";

//	********************************************************************************
//	getters/setters 
//	********************************************************************************

	public String getUrl()
	{
		return url;
	}

	/**
	 * No checks are made here; a bad URL surfaces as an exception only when the next remote method
	 * runs.
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getTargetObjectURI()
	{
		return targetObjectURI;
	}

	public void setTargetObjectURI(String targetObjectURI)
	{
		this.targetObjectURI = targetObjectURI;
	}

//	********************************************************************************
//	methods 
//	********************************************************************************

    public void copyTo(String sourcePath, String destPath) throws Exception
    {
        // A new Call and connection are built for each invocation, and nothing is reused between
        // methods except the four configuration fields.
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("copyTo");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        // These credentials must be set on the transport before setSOAPTransport so the request
        // carries them.
        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        // SOAP encoding style for the whole call; each Parameter passes null as its own style, so
        // it inherits this one for serialising its value.
        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        // Parameter names and their order must match what the server-side copyTo expects; both
        // values are sent as SOAP strings.
        params.addElement(new Parameter("sourcePath", String.class, sourcePath, null));
        params.addElement(new Parameter("destPath", String.class, destPath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		// A fault is printed and turned into a generic Exception with only its fault string, so
		// callers lose the fault code. Since copyTo returns nothing, success means only that no
		// fault came back.
		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}
    }

    public boolean createNewFile(String filePath, File theFile) throws Exception
    {
        Call call =  new Call();
        // Declared ahead of the invoke; it stays null only if attach or the invoke itself throws.
        Response resp = null;

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("createNewFile");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        // Only the target path goes as an RPC parameter; the file content goes separately as a
        // MIME attachment.
        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

        // A null theFile throws NullPointerException here, before any network traffic.
        System.out.println ("Attaching file: " + theFile.getName());
        // The attachment has to be added before invoke so it is sent in the same request; attach
        // rethrows any read failure, so the call is then never sent.
        this.attach(theFile, call);

		// invoke the service
		resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

        // Whenever no fault occurs this returns true, and the server's own return value, if any,
        // is never read.
        return true;
    }

    public boolean delete(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("delete");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		// The RPC return value arrives as a Parameter whose getValue holds the deserialised
		// object.
		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		// The value is cast to Boolean and unboxed, so a null value throws NullPointerException
		// and a value of another type throws ClassCastException.
		return (Boolean) retValue.getValue();
    }

    /**
     * Same request shape as delete, with one filePath string parameter and a Boolean result
     * unboxed to boolean.
     */
    public boolean exists(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("exists");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		return (Boolean) retValue.getValue();
    }

    /**
     * Downloads a remote file: the path goes out as an RPC parameter and the content comes back as
     * a MIME part, which is streamed into localPath.
     */
    public void getFile(String filePath, String localPath) throws Exception
    {
        Call call = new Call();
        Response resp = null;

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("getFile");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		resp = call.invoke(new URL(this.url), "");

		// The fault check runs before the local file is opened, so a server-side fault leaves
		// localPath untouched.
		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}
		
		InputStream in;
		
		// open local file for writing
		FileOutputStream out = new FileOutputStream(localPath);
		// From here on localPath has been created or truncated, so a failure in reading the
		// attachment leaves an empty or partial local file.
		System.err.println ("Saving local file: " + localPath);

		// read the attachment embedded in the SOAP response
		try
		{
			in = resp.getBodyPart(1).getDataHandler().getInputStream();
		
			// Reads the response part at index 1, so the server must return the content as an
			// attachment after the first part. The loop copies one byte per read until read
			// returns -1 at end of stream.
			int c;
		
			while ((c = in.read()) != -1) out.write(c);
			in.close();
		}
		catch (Exception e)
		{
			System.err.println (e.getMessage());
	
			// The failure is rethrown as a new Exception carrying only the message, so the
			// original exception type and stack trace are not passed on.
			throw new Exception(e.getMessage());
		}
		finally
		{
			// Runs on both success and failure, so the local file stream is always released.
			out.close();
		}
    }

    /**
     * The remote size comes back as the call's return value; here length(f) on a 2048-byte file
     * should yield 2048.
     */
    public long length(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("length");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		// The SOAP value must deserialise to exactly Long for this cast; unboxing a null value
		// throws NullPointerException.
		return (Long) retValue.getValue();
    }

    /**
     * Unlike the other getters, the result is turned into a String with toString rather than cast.
     */
    public String getParent(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("getParent");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		// Any returned type is accepted and converted to its string form; a null value throws
		// NullPointerException here rather than returning null.
		return retValue.getValue().toString();
    }

    /**
     * isDirectory and isFile are sent with identical parameters, and only the method name differs.
     */
    public boolean isDirectory(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("isDirectory");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		// Unboxed from Boolean; the server must return a Boolean, or the cast fails.
		return (Boolean) retValue.getValue();
    }

    public boolean isFile(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("isFile");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		return (Boolean) retValue.getValue();
    }

    /**
     * Same flow as length: a single path parameter and a Long return value unboxed to long.
     */
    public long lastModified(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("lastModified");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		return (Long) retValue.getValue();
    }
    
    /**
     * Returns the remote listing for a directory path as deserialised by the SOAP mapping.
     */
    public String[] list(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("list");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

        // invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		// The SOAP array must deserialise to exactly String[]; any other array type fails with
		// ClassCastException, and a null value is returned as null.
		return (String[]) retValue.getValue();
    }

    /**
     * mkdir and mkdirs differ only in the method name sent; each returns the server's Boolean
     * result.
     */
    public boolean mkdir(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("mkdir");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

        // invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		return (Boolean) retValue.getValue();
    }

    public boolean mkdirs(String filePath) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("mkdirs");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));

        call.setParams(params);

        // invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		return (Boolean) retValue.getValue();
    }

    /**
     * Takes a second string, sent after filePath; the server decides how newName is interpreted.
     */
    public boolean renameTo(String filePath, String newName) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("renameTo");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));
        // Parameter order matters here: filePath first, then newName.
        params.addElement(new Parameter("newName", String.class, newName, null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		return (Boolean) retValue.getValue();
    }

    /**
     * Sends the path and a long time value, and returns the server's Boolean result.
     */
    public boolean setLastModified(String filePath, long time) throws Exception
    {
        Call call = new Call();

        call.setTargetObjectURI(this.targetObjectURI);
        call.setMethodName("setLastModified");

        SOAPHTTPConnection hc = new SOAPHTTPConnection();

        hc.setUserName(this.username);
        hc.setPassword(this.password);

        call.setSOAPTransport(hc);

        call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

        Vector params = new Vector();

        params.addElement(new Parameter("filePath", String.class, filePath, null));
        // The primitive is boxed to Long so that the declared class Long.class matches the value's
        // runtime class; the number is sent unchanged, so 1000L goes out as 1000.
        params.addElement(new Parameter("time", Long.class, new Long(time), null));

        call.setParams(params);

		// invoke the service
		Response resp = call.invoke(new URL(this.url), "");

		if (resp.generatedFault())
		{
			Fault fault = resp.getFault();

			System.out.println ("Ouch, the call failed: ");
			System.out.println("  Fault Code   = " + fault.getFaultCode());
			System.out.println("  Fault java.lang.String = " + fault.getFaultString());

			throw new Exception(fault.getFaultString());
		}

		Parameter retValue = resp.getReturnValue();

		System.out.println(retValue.getValue());

		return (Boolean) retValue.getValue();
    }

	/**
	 * Attaches theFile to call, or throws when theFile can't be read.
	 */
	protected void attach(File theFile, Call call) throws Exception
	{
		try
		{
			// The whole file is read into memory as the data source, with no content type given.
			// Any failure here is printed and rethrown, so no call goes out without the attachment.
			ByteArrayDataSource ds = new ByteArrayDataSource(theFile, null);
			DataHandler dh = new DataHandler(ds);
			// The body part wraps the handler, and its content is read from the in-memory data
			// source when the request is written.
			MimeBodyPart bp = new MimeBodyPart();

			bp.setDataHandler(dh);
			// Appends the part to the call, so it is sent with the next invoke on that call.
			call.addBodyPart(bp);
		}
		catch (Exception e)
		{
			System.err.println (e.getMessage());
			// The same exception object is rethrown, so callers keep its original type, unlike
			// getFile, which wraps the failure in a new Exception.
			throw e;
		}
	}
	
	/**
	 * Writes response part index 1 into theFile. Failures inside the try are only printed to
	 * standard error and never thrown, so a caller gets no signal that the save failed.
	 */
	protected void detach(Response resp, File theFile)
	{
		// A null theFile throws NullPointerException here, outside the try, so that case does
		// reach the caller.
		System.err.println ("In detach() for file: " + theFile.getName());

		try
		{
			InputStream in;

			// save the response parts to disk as a file
			FileOutputStream out = new FileOutputStream(theFile);

			in = resp.getBodyPart(1).getDataHandler().getInputStream();

			int c;

			while ((c = in.read()) != -1) out.write(c);
		}
		catch (Exception e)
		{
			// Only the message is printed; execution then returns normally to the caller.
			System.err.println (e.getMessage());
		}
	}
}
