/*
 * Checks AdaResource's static file API on a Robolectric application. It covers the base directory
 * under the external files directory, writing, appending, listing and deleting files relative to
 * it, and clearing it. It also covers resource lookup that prefers the update folder only in
 * update mode, zip extraction and free space. Update mode is static, so tearDown turns it off for
 * the next test.
 */
package adapter;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AdaResourceTest {
	private Application app;

	@Before
	public void setUp(){
		app = RuntimeEnvironment.getApplication();
		// Every path used below is relative to the base directory this sets up.
		AdaResource.initialize(app);
	}

	@After
	public void tearDown(){
		AdaResource.useUpdate(false);
	}

	private static String text(InputStream in) throws Exception {
		// try(in) closes the stream after reading, even when readAllBytes throws.
		try(in){
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static byte[] bytes(String text){
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void initializeMakesTheGameDirectoryNamedByAppNameEn(){
		// The directory name comes from the string resource app_name_en, looked up by name at
		// runtime.
		String name = app.getString(app.getResources().getIdentifier("app_name_en", "string", app.getPackageName()));
		File base = new File(AdaResource.getBaseDirectory());
		assertEquals(app.getExternalFilesDir(name), base);
		assertTrue(base.isDirectory());
		assertTrue(new File(base, "update").isDirectory());
	}

	@Test
	public void clearBaseDirectoryLeavesTheDirectoryAndUpdateEmpty(){
		AdaResource.setFileContent("save.dat", bytes("save"), false);
		// The base directory string is joined here without a separator, so it ends with one.
		new File(AdaResource.getBaseDirectory() + "maps/1").mkdirs();
		AdaResource.setFileContent("maps/1/m.dat", bytes("map"), false);
		AdaResource.setFileContent("update/u.dat", bytes("new"), false);
		AdaResource.clearBaseDirectory();
		// Only the emptied update folder remains; the save, the maps tree and update's own file
		// are gone.
		assertArrayEquals(new String[]{"update"}, AdaResource.getFileList(""));
		assertArrayEquals(new String[0], AdaResource.getFileList("update"));
	}

	@Test
	public void filesAreWrittenAppendedReadListedAndDeleted() throws Exception {
		AdaResource.setFileContent("save.dat", bytes("ab"), false);
		// true appends to the existing bytes, while the false write below replaces them.
		AdaResource.setFileContent("save.dat", bytes("cd"), true);
		assertEquals("abcd", text(AdaResource.getFileContent("save.dat")));
		AdaResource.setFileContent("save.dat", bytes("x"), false);
		assertEquals("x", text(AdaResource.getFileContent("save.dat")));
		assertTrue(AdaResource.fileIsExist("save.dat"));
		assertTrue(java.util.Arrays.asList(AdaResource.getFileList("")).contains("save.dat"));
		// A path that names a file, not a folder, lists as null.
		assertNull(AdaResource.getFileList("save.dat"));
		AdaResource.deleteFile("save.dat");
		assertFalse(AdaResource.fileIsExist("save.dat"));
		// A missing file reads as null rather than throwing.
		assertNull(AdaResource.getFileContent("save.dat"));
	}

	@Test
	public void anUpdatedResourceWinsOverTheAssetOnlyInUpdateMode() throws Exception {
		AdaResource.setFileContent("update/level.txt", bytes("updated level 1\n"), false);
		// Without update mode the packaged asset wins, even though an updated copy exists.
		assertEquals("packaged level 1\n", text(AdaResource.getResourceContent("level.txt")));
		AdaResource.useUpdate(true);
		assertEquals("updated level 1\n", text(AdaResource.getResourceContent("level.txt")));
		AdaResource.setFileContent("update/only-update.txt", bytes("u"), false);
		// In update mode a resource present only in update counts as existing.
		assertTrue(AdaResource.resourceIsExist("only-update.txt"));
		assertNull(AdaResource.getResourceContent("missing.txt"));
		assertFalse(AdaResource.resourceIsExist("missing.txt"));
	}

	@Test
	public void unzipFileExtractsFoldersKeepsOrReplacesAndSkipsClimbingEntries() throws Exception {
		String base = AdaResource.getBaseDirectory();
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(base + "pack.zip"))){
			// '../evil.txt' would land outside out, in the base directory, where the test checks
			// that it is absent.
			for(String name : new String[]{"a.txt", "sub/deep/b.txt", "../evil.txt"}){
				zip.putNextEntry(new ZipEntry(name));
				zip.write(bytes("zip " + name));
				zip.closeEntry();
			}
		}
		new File(base + "out").mkdirs();
		AdaResource.setFileContent("out/a.txt", bytes("old"), false);
		// false keeps the existing out/a.txt while still writing the entries that are new.
		AdaResource.unzipFile("pack.zip", "out", false);
		assertEquals("old", text(AdaResource.getFileContent("out/a.txt")));
		assertEquals("zip sub/deep/b.txt", text(AdaResource.getFileContent("out/sub/deep/b.txt")));
		assertFalse(AdaResource.fileIsExist("evil.txt"));
		// true overwrites out/a.txt with the archive's copy.
		AdaResource.unzipFile("pack.zip", "out", true);
		assertEquals("zip a.txt", text(AdaResource.getFileContent("out/a.txt")));
		// A missing archive surfaces as an unchecked exception, not as a return value.
		assertThrows(RuntimeException.class, () -> AdaResource.unzipFile("missing.zip", "out", true));
	}

	@Test
	public void getFreeSpaceIsBlockSizeTimesAvailableBlocks(){
		// The arguments are total, free and available block counts.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1000000);
		// Only the 1000000 available blocks enter the result, not the 1500000 free ones.
		assertEquals((long) ShadowStatFs.BLOCK_SIZE * 1000000, AdaResource.getFreeSpace());
	}
}
