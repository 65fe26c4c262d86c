package com.evvetix.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Only the calls that once went out with no encoding style: each class has a JVM of its own, and
 * one encoded call earlier in it would hide that fault.
 */
public class FilesystemProxyTest extends FilesystemTestBase {

	/**
	 * Writes straight into home, past the service, with the file's own name as its content.
	 */
	protected void homeFile(String name) throws Exception {
		Files.write(new File(home, name).toPath(), name.getBytes("UTF-8"));
	}

	@Test
	public void mkdirMkdirsAndFileTypes() throws Exception {
		assertTrue(fsp.mkdir("sub"));
		// A second mkdir on an existing directory must give false, not a fault.
		assertFalse(fsp.mkdir("sub"));
		assertTrue(fsp.mkdirs("deep/er"));
		assertTrue(new File(home, "deep/er").isDirectory());
		homeFile("sub/a.txt");
		assertTrue(fsp.isDirectory("sub"));
		assertFalse(fsp.isFile("sub"));
		assertTrue(fsp.isFile("sub/a.txt"));
		assertFalse(fsp.isDirectory("sub/a.txt"));
		// getParent answers with the server-side path under home, not the relative "sub" that was
		// sent.
		assertEquals(new File(home, "sub").getPath(), fsp.getParent("sub/a.txt"));
	}

	@Test
	public void listNamesWhatTheFolderHolds() throws Exception {
		new File(home, "sub").mkdir();
		homeFile("sub/a.txt");
		homeFile("sub/b.txt");
		String[] names = fsp.list("sub");
		// The order of names from list is not fixed, so they are sorted before comparing.
		Arrays.sort(names);
		assertArrayEquals(new String[] {"a.txt", "b.txt"}, names);
	}

	@Test
	public void renameToMovesAFile() throws Exception {
		homeFile("a.txt");
		assertTrue(fsp.renameTo("a.txt", "b.txt"));
		// Both checks are needed: a copy would pass the second alone.
		assertFalse(new File(home, "a.txt").exists());
		assertTrue(new File(home, "b.txt").exists());
	}
}
