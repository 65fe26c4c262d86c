/*
 * Checks the service end to end through FilesystemProxy. Each test starts with an empty home and a
 * proxy logged in as tester, puts files there with createNewFile or reads them directly under
 * home, and expects each refusal as an exception whose message holds a given text.
 */
package com.evvetix.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FilesystemServiceTest extends FilesystemTestBase {

	@Test
	public void uploadThenDownloadGivesTheSameBytes() throws Exception {
		File local = localFile("a.txt", "some bytes\n");
		assertTrue(fsp.createNewFile("a.txt", local));
		File got = new File(local.getParent(), "got.txt");
		fsp.getFile("a.txt", got.getPath());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(got.toPath()));
		// openHandles scans the descriptors of every process, so zero means neither the service
		// nor this JVM kept a stream open on the upload or the download.
		assertEquals(0, openHandles(new File(home, "a.txt")));
		assertEquals(0, openHandles(got));

		assertFault("File already exists", () -> fsp.createNewFile("a.txt", local));
		assertFault("File not found.", () -> fsp.getFile("missing.txt", got.getPath()));
	}

	@Test
	public void copyToThenDelete() throws Exception {
		fsp.createNewFile("a.txt", localFile("a.txt", "copy me"));
		fsp.copyTo("a.txt", "b.txt");
		assertEquals("copy me", new String(Files.readAllBytes(new File(home, "b.txt").toPath()), "UTF-8"));
		assertTrue(fsp.delete("b.txt"));
		assertFalse(fsp.delete("b.txt"));
		assertFalse(new File(home, "b.txt").exists());
	}

	@Test
	public void existsLengthAndLastModified() throws Exception {
		assertFalse(fsp.exists("a.txt"));
		fsp.createNewFile("a.txt", localFile("a.txt", "12345"));
		assertTrue(fsp.exists("a.txt"));
		assertEquals(5L, fsp.length("a.txt"));
		// 153055000 ms is a whole 153055 seconds, so a filesystem that keeps times only to the
		// second still gives the same number back.
		assertTrue(fsp.setLastModified("a.txt", 153055000L));
		assertEquals(153055000L, fsp.lastModified("a.txt"));
	}

	@Test
	public void pathLeavingTheHomeDirectoryIsRefused() throws Exception {
		// If home is /tmp/home1, this resolves to the sibling /tmp/home1x, whose path begins with
		// the same characters as home's but lies outside it.
		assertFault("Invalid path", () -> fsp.exists("../"+home.getName()+"x"));
	}

	@Test
	public void wrongPasswordAndUnauthorizedPrincipalAreRefused() throws Exception {
		fsp.setPassword("wrong");
		assertFault("Bad password", () -> fsp.exists("a.txt"));
		fsp.setUsername("outsider");
		// The password is now right, so only outsider's missing row in principal_webservice_map
		// can cause this refusal.
		fsp.setPassword("secret");
		assertFault("User not authorized", () -> fsp.exists("a.txt"));
		assertEquals(0, databaseConnections());
	}

	@Test
	public void exampleClientRoundTripsAGif() throws Exception {
		File gif = new File("a.gif");
		File got = new File("gotxa.gif");
		// Removed first so that a copy left by an earlier run cannot pass the comparison.
		got.delete();
		Files.write(gif.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'});
		FilesystemClient.main(new String[0]);
		assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(got.toPath()));
		assertEquals(0, home.list().length);
	}
}
