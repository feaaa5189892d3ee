/*
 * Checks that the log which FtpService sets up from the preferences filters lines by level, keeps
 * only the last lines in FServeLogFactory's buffer, and keeps the log file within its configured
 * size.
 */
package com.renlara.fserve;

import static com.renlara.fserve.AppHelper.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class FServeLogFactoryTest {

  @Test public void levelBufferAndFileFollowThePreferences() throws Exception {
    // Level code 2 is WARN by ordinal in LogLevel, so INFO lines are dropped; a size of "1" is
    // expected to cap the file at 1024 bytes.
    prefs().edit().putString("pref_log_level", "2").putBoolean("pref_log_file", true)
        .putString("pref_log_size", "1").commit();
    // FtpService sets the log up from the preferences, even when it then finds no user.
    Robolectric.buildService(FtpService.class).create().startCommand(0, 1).destroy();
    // The buffer is static and lives on between tests, so it is cleared to count only this test's
    // lines.
    FServeLogFactory.clearBuffer();

    Logger logger = LoggerFactory.getLogger(FtpService.class);
    logger.info("left out");
    for (int i = 0; i < 150; i++) {
      logger.warn("line {}", i);
    }

    String buffer = FServeLogFactory.getBuffer();
    assertFalse(buffer.contains("left out"));
    assertEquals(100, buffer.split("\n").length);
    assertTrue(buffer.endsWith("WARN FtpService - line 149\n"));
    File file = new File(Environment.getExternalStorageDirectory(), FServeLogFactory.LOG_FILE);
    String logged = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // Each line is about 36 bytes, so 150 lines would pass 1024; log reopens the file without
    // append whenever the next line would pass maxFileBytes, so the file restarts yet ends with
    // the newest line.
    assertTrue(file.length() <= 1024);
    assertTrue(logged.endsWith("line 149\n"));
    assertFalse(logged.contains("left out"));
  }
}
