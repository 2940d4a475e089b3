/*
 * Exercises FileManager in a temporary folder: directory creation, byte round trips, listing,
 * renaming, zip and gzip output, charset detection and deletion. It also checks RBACSecurity's
 * role lookups from an XML resource, that Log4jInitializer only configures a root logger that has
 * no appenders, and the format of UUIDManager transaction ids. The file steps depend on their
 * order: names created early are renamed, compressed and finally deleted.
 */
package th.co.peltebex.vcare.crmdev.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesRolesAndLoggingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fileManagerWorksOnAFolder() throws Exception {
		FileManager files = new FileManager();
		String root = folder.getRoot().getPath();
		assertTrue(files.createDirectory(root + "/a"));
		assertTrue(files.createDirectorys(root + "/b/c"));
		byte[] text = "\u0e44\u0e17\u0e22 text".getBytes("UTF-8");
		files.writeFile(root + "/a", "one.txt", text);
		assertArrayEquals(text, files.readFile(root + "/a", "one.txt"));
		assertArrayEquals(text, files.readFile(new FileInputStream(root + "/a/one.txt")));
		assertEquals(1, files.getListFiles(root + "/a").length);
		assertEquals(0, files.getListDirectories(root + "/a").length);
		// The root now holds directories a and b; the nested c is not counted, so listing goes
		// only one level deep.
		assertEquals(2, files.getListDirectories(root).length);
		// No plain files sit at the root yet, so files and directories together also come to two.
		assertEquals(2, files.getListFilesAndDirectories(root).length);
		assertTrue(files.getListRootDirectories().length > 0);
		assertTrue(files.renameFile(root + "/a/one.txt", root + "/a/two.txt"));
		assertTrue(files.renameDirectory(root + "/b", root + "/d"));
		// renameFile gives false when the source d is a directory.
		assertFalse(files.renameFile(root + "/d", root + "/e"));

		// The zip entry is named by the file's base name only, not its full path.
		files.zipFile(new String[] { root + "/a/two.txt" }, root + "/out.zip");
		ZipInputStream zip = new ZipInputStream(new FileInputStream(root + "/out.zip"));
		assertEquals("two.txt", zip.getNextEntry().getName());
		// Reading the zip stream yields only the current entry's bytes.
		assertArrayEquals(text, files.readFile(zip));
		files.gzipFile(root + "/a/two.txt", root + "/out.gz");
		assertArrayEquals(text, files.readFile(new GZIPInputStream(new FileInputStream(root + "/out.gz"))));

		File a = new File(root, "a/two.txt");
		assertEquals(Charset.forName("UTF-8"), files.detectCharset(a, new String[] { "UTF-8" }));
		StringBuilder thai = new StringBuilder();
		// Forty-five repeats make a long Thai UTF-8 sample, which is still expected to be detected
		// as UTF-8 when TIS-620 is also offered.
		for (int i = 0; i < 45; i++) thai.append("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35\u0e04\u0e23\u0e31\u0e1a\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32");
		files.writeFile(root + "/a", "thai.txt", thai.toString().getBytes("UTF-8"));
		assertEquals(Charset.forName("UTF-8"), files.detectCharset(new File(root, "a/thai.txt"), new String[] { "UTF-8", "TIS-620" }));
		files.writeFile(root + "/a", "latin.txt", new byte[] { 'c', 'a', 'f', (byte) 0xE9 });
		File latin = new File(root, "a/latin.txt");
		// The lone 0xE9 byte is not valid UTF-8, so with UTF-8 as the only candidate the result is
		// null.
		assertNull(files.detectCharset(latin, new String[] { "UTF-8" }));
		// Adding ISO-8859-1, which decodes any byte, lets the same file match it.
		assertEquals(Charset.forName("ISO-8859-1"), files.detectCharset(latin, new String[] { "UTF-8", "ISO-8859-1" }));
		assertTrue(java.util.Arrays.asList(files.getAllCharsetName()).contains("UTF-8"));

		assertTrue(files.deleteFile(root + "/out.zip"));
		// a still holds files, so the delete for empty directories refuses it; c, under the
		// renamed d, is empty and is removed.
		assertFalse(files.deleteEmptyDirectory(root + "/a"));
		assertTrue(files.deleteEmptyDirectory(root + "/d/c"));
		// The recursive delete removes a together with its three files.
		assertTrue(files.deleteRecursiveDirectory(new File(root, "a")));
		assertFalse(new File(root, "a").exists());
	}

	@Test
	public void rbacSecurityReadsRolesFromXml() throws Exception {
		RBACSecurity rbac = RBACSecurity.getInstance();
		// Roles are read from the rbac.xml test resource and looked up by page id, or by page plus
		// component id.
		rbac.loadConfiguration(new File(getClass().getResource("/rbac.xml").toURI()).getPath());
		assertArrayEquals(new String[] { "admin", "user" }, rbac.getRolesOnPage("home"));
		assertArrayEquals(new String[] { "admin" }, rbac.getRolesOnComp("home", "save"));
		assertArrayEquals(new String[0], rbac.getRolesOnPage("unknown"));
		// An id with an apostrophe must still match its entry, and the quote-laden ids below must
		// match nothing, so ids are compared as literal values.
		assertArrayEquals(new String[] { "quoted" }, rbac.getRolesOnPage("it's"));
		assertArrayEquals(new String[0], rbac.getRolesOnPage("x' or '1'='1"));
		assertArrayEquals(new String[0], rbac.getRolesOnComp("home", "a'b\"c"));
		// A null page id gives null, unlike an unknown id, which gives an empty array.
		assertNull(rbac.getRolesOnPage(null));
	}

	@Test
	public void log4jInitializerConfiguresOnlyALoggerWithoutAppenders() {
		Logger root = Logger.getRootLogger();
		try {
			// The reset leaves the root logger with no appenders, the state in which the
			// initializer applies a configuration.
			LogManager.resetConfiguration();
			Log4jInitializer.loadPropertiesConfig("log4j-test.properties");
			assertTrue(root.getAppender("FROM_PROPERTIES") != null);
			Log4jInitializer.loadXMLConfig("log4j-test.xml");
			// Once the properties file has added an appender, the XML configuration is not
			// applied; the second half checks the reverse order.
			assertNull(root.getAppender("FROM_XML"));

			LogManager.resetConfiguration();
			Log4jInitializer.loadXMLConfig("log4j-test.xml");
			assertTrue(root.getAppender("FROM_XML") != null);
			Log4jInitializer.loadPropertiesConfig("log4j-test.properties");
			assertNull(root.getAppender("FROM_PROPERTIES"));
		} finally {
			// Reset again so the appenders added here do not leak into other tests.
			LogManager.resetConfiguration();
		}
	}

	@Test
	public void transactionIdsAreNewUuids() {
		String id = UUIDManager.getTransactionID();
		// The id is a random version-4 UUID wrapped as [TransID_...] with a trailing space, and
		// each call gives a new one.
		assertTrue(id, id.matches("\\[TransID_[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}\\] "));
		assertNotEquals(id, UUIDManager.getTransactionID());
		assertEquals(4, UUIDManager.getUUID().version());
	}
}
