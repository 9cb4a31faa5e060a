/*
 * Tests LzmLog's file output in lzmLogs on external storage. A build whose version name is
 * 1.0-debug appends lines to debug.log, and a build with the default name writes no file.
 */
package net.talrilor.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LzmLogTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final File logDir = new File(Environment.getExternalStorageDirectory(), "lzmLogs");

	@Test
	public void debugBuildAppendsToLogFileAndRotatesPastOneMegabyte() throws Exception {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0-debug";
		// mkdirs returns false if the folder already exists, so this also checks that the test
		// starts from empty storage.
		assertTrue(logDir.mkdirs());
		try (RandomAccessFile full = new RandomAccessFile(new File(logDir, "debug.log"), "rw")) {
			// At 1048577 bytes, one past a megabyte, the file is rotated to debug.log.1 on the
			// first write, and a fresh debug.log is started.
			full.setLength(1048577);
		}

		LzmLog lzmLog = new LzmLog(context);
		lzmLog.logToFile("jsConsole", "first line");
		lzmLog.logToFile("jsConsole", "second line");

		assertEquals(1048577, new File(logDir, "debug.log.1").length());
		assertEquals("first line\nsecond line\n", new String(Files.readAllBytes(new File(logDir, "debug.log").toPath())));
	}

	@Test
	public void shippedBuildWritesNoFile() {
		// The default version name is not 1.0-debug, so nothing should be written.
		new LzmLog(context).logToFile("jsConsole", "a line");

		assertFalse(new File(logDir, "debug.log").exists());
	}
}
