/*
 * Checks SystemManager's shell helpers against real processes. The tests cover whether exec and
 * exec2 report a command's success, whether copy reproduces file bytes, whether isRoot changes a
 * file's mode, and whether requestRooted stores a flag in shared preferences. Each test works in a
 * fresh temporary folder, so it reads results straight back and nothing carries over between
 * tests.
 */
package reason.yy.saviorshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs SystemManager's calls for real; su is stubs/su, first on the tests' PATH. */
@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Decodes the whole file as UTF-8, so assertions compare exact contents, trailing newlines
	 * included.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void execRunsAProgramOrReportsItCannotStart() {
		File made = new File(tmp.getRoot(), "made");
		// A program that runs and exits zero gives true and its side effect is visible. A program
		// that cannot be found, and one that runs but exits non-zero, both give false.
		assertTrue(SystemManager.getInstance().exec("touch " + made));
		assertTrue(made.exists());
		assertFalse(SystemManager.getInstance().exec("no-such-program-here"));
		assertFalse(SystemManager.getInstance().exec("false"));
	}

	@Test
	public void exec2RunsCommandsInOrderInOneSuShell() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		// The relative redirects only reach the temp folder if the cd carries over, which needs
		// all three commands in one shell. The file reading "a\nb\n" shows they ran in order.
		assertTrue(SystemManager.getInstance().exec2("cd " + tmp.getRoot(), "echo a > out", "echo b >> out"));
		assertEquals("a\nb\n", read(out));
		assertFalse(SystemManager.getInstance().exec2("false"));
	}

	@Test
	public void copyCopiesWithCat() throws Exception {
		File from = tmp.newFile("from");
		Files.write(from.toPath(), "saved\n".getBytes(StandardCharsets.UTF_8));
		File to = new File(tmp.getRoot(), "to");
		assertTrue(SystemManager.getInstance().copy(from.getPath(), to.getPath()));
		assertEquals("saved\n", read(to));
		// A missing source gives false rather than an exception.
		assertFalse(SystemManager.getInstance().copy(new File(tmp.getRoot(), "missing").getPath(), to.getPath()));
	}

	@Test
	public void isRootSetsTheCodePathReadableNotWritableByOthers() throws Exception {
		File code = tmp.newFile("base.apk");
		// Starting from owner-only rw makes the expected rw-r--r-- show that group and others gain
		// read but not write.
		Files.setPosixFilePermissions(code.toPath(), PosixFilePermissions.fromString("rw-------"));
		assertTrue(SystemManager.getInstance().isRoot(code.getPath()));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(code.toPath())));
	}

	@Test
	public void requestRootedStoresTheFlagOnlyWhenSuSucceeds() {
		Context context = RuntimeEnvironment.getApplication();
		final String missing = new File(tmp.getRoot(), "missing.apk").getPath();
		// The wrapper reports a code path that does not exist, so the su step fails and the test
		// can check that no flag was stored.
		Context failing = new ContextWrapper(context) {
			@Override
			public String getPackageCodePath() {
				return missing;
			}
		};
		assertFalse(SystemManager.requestRooted(failing));
		// Checked on the real context: the failed request must leave no flag behind.
		assertFalse(SystemManager.isRooted(context));
		assertTrue(SystemManager.requestRooted(context));
		assertTrue(SystemManager.isRooted(context));
		// The flag is stored under key "rooted" in the private "base" preferences file.
		assertTrue(context.getSharedPreferences("base", Context.MODE_PRIVATE).getBoolean("rooted", false));
	}
}
