/*
 * Exposes file operations on a per-user home directory as SOAP service methods, each delegating to
 * java.io.File or stream copying. Every public method first passes its name through resolve, which
 * reads the Basic-auth user name from the servlet request in the SOAPContext, looks up that user's
 * home directory through FilesystemDAO, and rejects names whose canonical path falls outside it.
 * createNewFile takes its content from the second MIME part of the request, and getFile hands the
 * file back wrapped in a DataHandler.
 */
package com.evvetix.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.servlet.http.HttpServletRequest;

import org.apache.soap.encoding.soapenc.Base64;
import org.apache.soap.rpc.SOAPContext;

public class Filesystem {
 	/**
 	 * Resolves both names before opening anything, so an out-of-home name fails without creating
 	 * or truncating the destination; an existing destination is overwritten.
 	 */
 	public void copyTo(SOAPContext ctx, String existingFilename, String newFilename) throws Exception {
		File newFile = resolve(ctx, newFilename);
		File f = resolve(ctx, existingFilename);
		int input;
	
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(f);
			out = new FileOutputStream(newFile);
			// Copies one byte per read until read returns -1 at end of stream.
			while ((input = in.read()) != -1) {
				out.write(input);
			}
	
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}
	
	public void createNewFile(SOAPContext ctx, String filename) throws Exception {
		File f = resolve(ctx, filename);
		try {
			// createNewFile returns false when the file already exists, which becomes an
			// exception; the catch below rewraps every failure so only the message survives.
			if (!f.createNewFile())
				throw new Exception("File already exists: "+filename);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		FileOutputStream fos = new FileOutputStream(f);
		try {
			// The file content arrives as the second MIME part of the request
			BodyPart input = ctx.getBodyPart(1);
			DataHandler dh = input.getDataHandler();
			InputStream is = dh.getInputStream();
			int b;
			// Streams the attachment into the new file byte by byte until end of stream.
			while ((b = is.read()) != -1) {
				fos.write(b);
			}
			is.close();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			fos.close();
		}
	}

	/**
	 * Returns false rather than throwing when nothing is deleted, e.g. a missing file or a
	 * non-empty directory.
	 */
	public boolean delete(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).delete();
	}

	public boolean exists(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).exists();
	}

	public DataHandler getFile(SOAPContext ctx, String filename) throws Exception {
		File f = resolve(ctx, filename);
		// The existence check gives a plain "File not found." instead of a failure later when the
		// data source is read.
		if (!f.exists()) {
			throw new Exception("File not found.");
		}
		try {
			System.out.println(f.getAbsolutePath());
			// FileDataSource derives the content type from the file name, so the DataHandler
			// carries a type without reading the file here.
			DataSource ds = new FileDataSource(f);
			System.out.println("DS Name: "+ds.getName());
			System.out.println("DS Type: "+ds.getContentType());
			DataHandler dh = new DataHandler(ds);
			System.out.println("DH Name: "+dh.getName());
			return dh;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			throw new Exception(e.getMessage());
		}
	}

	public long length(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).length();
	}

	/**
	 * Because the File is built from the home directory plus the name, the returned parent
	 * includes the home directory part, not a path relative to it.
	 */
	public String getParent(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).getParent();
	}

	public boolean isDirectory(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).isDirectory();
	}

	public boolean isFile(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).isFile();
	}

	public long lastModified(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).lastModified();
	}

	public String[] list(SOAPContext ctx, String filename) throws Exception {
		// File.list returns null when the path is not a directory or cannot be read.
		return resolve(ctx, filename).list();
	}

	public boolean mkdir(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).mkdir();
	}

	public boolean mkdirs(SOAPContext ctx, String filename) throws Exception {
		return resolve(ctx, filename).mkdirs();
	}

	public boolean renameTo(SOAPContext ctx, String src, String target) throws Exception {
		// Both ends are resolved, so a rename cannot move a file outside the home directory.
		return resolve(ctx, src).renameTo(resolve(ctx, target));
	}

	public boolean setLastModified(SOAPContext ctx, String filename, long millis) throws Exception {
		return resolve(ctx, filename).setLastModified(millis);
	}

	/**
	 * Example with home "/home/u1": "docs/a.txt" canonicalises to "/home/u1/docs/a.txt" and
	 * passes; "../u2/a.txt" becomes "/home/u2/a.txt" and is rejected; an empty name yields the
	 * home directory itself, allowed by the equals test.
	 */
	private File resolve(SOAPContext ctx, String filename) throws Exception {
		String homedir = getHomedir(getUsername(ctx));
		String basePath = new File(homedir+"/").getCanonicalPath();
		File f = new File(homedir+"/"+filename);
		String path = f.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/home/u1x" from matching "/home/u1"; it
		// is not doubled when the base is a root that already ends in one.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath+File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new Exception("Invalid path: "+filename);
		}
		return f;
	}

	// Extracts the user name from the HTTP Basic "Authorization" header
	protected String getUsername(SOAPContext ctx) {
	
		// Decoded credentials have the form user:password; only the text before the first colon is
		// returned.
		HttpServletRequest req = (HttpServletRequest) ctx.getProperty("HttpServletRequest");
		String authorization = req.getHeader("Authorization");
		authorization = authorization.substring(authorization.indexOf(" "));
		byte[] decodedBytes = Base64.decode(authorization);
		String credentials = new String(decodedBytes);
		int sp = credentials.indexOf(":");
		return credentials.substring(0, sp);
	}

	protected String getHomedir(String principal) throws Exception {
		// A new DAO is created per lookup, and its getHomedir opens and closes its own connection.
		FilesystemDAO fsdao = new FilesystemDAO();
		try {
			return fsdao.getHomedir(principal);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

}
