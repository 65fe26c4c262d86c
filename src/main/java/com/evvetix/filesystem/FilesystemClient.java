/*
 * Command-line demo that drives the service through FilesystemProxy with fixed credentials: it
 * uploads a local file, reads and changes its timestamp, copies it remotely, deletes the original,
 * downloads the copy to a local file, then deletes the copy. It stops at once if the remote file
 * already exists, and prints any failure's message.
 */
package com.evvetix.filesystem;

import java.io.File;

public class FilesystemClient {
	public static void main(String[] args) {
		try {
			FilesystemProxy fsp = new FilesystemProxy();
			fsp.setUsername("user1");
			fsp.setPassword("<password>");
			if (fsp.exists("a.gif")) {
				return;
			}
			fsp.createNewFile("a.gif", new File("a.gif"));
			System.out.println("Last Modified: "+fsp.lastModified("a.gif"));
			fsp.setLastModified("a.gif", 153055769L);
			System.out.println("New Last Modified: "+fsp.lastModified("a.gif"));
			System.out.println(fsp.length("a.gif"));
			fsp.copyTo("a.gif", "xa.gif");
			fsp.delete("a.gif");
			System.out.println("Getting file gotxa.gif");
			fsp.getFile("xa.gif", "gotxa.gif");
			fsp.delete("xa.gif");
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
}
