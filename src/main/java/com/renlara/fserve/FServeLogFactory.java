package com.renlara.fserve;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * The app's slf4j binding, named in META-INF/services, so that FtpService's loggers and those of
 * the FTP server and MINA all log through it. Each line at or above the level is kept in a buffer
 * of the last lines, sent to each added handler, and written to the log file when that is on.
 */
public class FServeLogFactory implements SLF4JServiceProvider, ILoggerFactory {

  /**
   * The codes, used by the pref_log_level list, are the ordinals.
   */
  public enum LogLevel {
    DEBUG, INFO, WARN, ERROR;

    public static LogLevel fromCode(int code) {
      return values()[code];
    }
  }

  /**
   * Lies on external storage, in the folder that the app asks permission for.
   */
  public static final String LOG_FILE = "ftpserver.log";

  private static LogLevel level = LogLevel.INFO;
  private static boolean logToFile = false;
  private static int lines = 100;
  private static int maxFileBytes;
  private static final Deque<String> buffer = new ArrayDeque<String>();
  private static final Map<String, Handler> handlers = new HashMap<String, Handler>();

  public static synchronized void initialize(LogLevel level, boolean logToFile, int lines,
      int maxFileBytes) {
    FServeLogFactory.level = level;
    FServeLogFactory.logToFile = logToFile;
    FServeLogFactory.lines = lines;
    FServeLogFactory.maxFileBytes = maxFileBytes;
  }

  /**
   * The handler must be a NamedHandler: one added under a name already there replaces the old one.
   */
  public static synchronized void addLogHandler(Handler handler) {
    handlers.put(((NamedHandler) handler).getName(), handler);
  }

  /**
   * Removes this handler only, not one added since under its name.
   */
  public static synchronized void removeLogHandler(Handler handler) {
    handlers.values().remove(handler);
  }

  public static synchronized String getBuffer() {
    return String.join("", buffer);
  }

  public static synchronized void clearBuffer() {
    buffer.clear();
  }

  private static synchronized void log(String name, Level lineLevel, String text) {
    String line = String.format("%tT %s %s - %s\n", System.currentTimeMillis(), lineLevel,
        name.substring(name.lastIndexOf('.') + 1), text);
    buffer.add(line);
    while (buffer.size() > lines) {
      buffer.removeFirst();
    }
    for (Handler handler : handlers.values()) {
      Message msg = handler.obtainMessage();
      Bundle data = new Bundle();
      data.putString("MSG", line);
      msg.setData(data);
      handler.sendMessage(msg);
    }
    if (logToFile) {
      // The file starts anew when the line would take it over its size.
      File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE);
      byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
      try (OutputStream out =
          new FileOutputStream(file, file.length() + bytes.length <= maxFileBytes)) {
        out.write(bytes);
      } catch (IOException e) {
        // Nothing to log the failure to; the line is still in the buffer.
      }
    }
  }

  private static synchronized boolean isEnabled(Level lineLevel) {
    return LogLevel.valueOf(lineLevel.name()).compareTo(level) >= 0;
  }

  @Override public Logger getLogger(String loggerName) {
    return new LegacyAbstractLogger() {
      {
        name = loggerName;
      }

      @Override public boolean isTraceEnabled() {
        return false;
      }

      @Override public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
      }

      @Override public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
      }

      @Override public boolean isWarnEnabled() {
        return isEnabled(Level.WARN);
      }

      @Override public boolean isErrorEnabled() {
        return isEnabled(Level.ERROR);
      }

      @Override protected String getFullyQualifiedCallerName() {
        return null;
      }

      @Override protected void handleNormalizedLoggingCall(Level lineLevel, Marker marker,
          String msg, Object[] arguments, Throwable throwable) {
        log(name, lineLevel, MessageFormatter.basicArrayFormat(msg, arguments)
            + (throwable == null ? "" : " " + throwable));
      }
    };
  }

  @Override public ILoggerFactory getLoggerFactory() {
    return this;
  }

  @Override public IMarkerFactory getMarkerFactory() {
    return new BasicMarkerFactory();
  }

  @Override public MDCAdapter getMDCAdapter() {
    return new NOPMDCAdapter();
  }

  @Override public String getRequestedApiVersion() {
    return "2.0.99";
  }

  @Override public void initialize() {
  }
}
