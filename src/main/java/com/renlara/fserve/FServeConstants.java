/*
 * Shared names and defaults for the app. They include the broadcast action and extra keys that
 * FtpService sends and MainActivity listens for, the server state codes, and the preference keys
 * with their fallback values. FtpService and MainActivity implement this interface so they can use
 * the names unqualified.
 */
package com.renlara.fserve;

public interface FServeConstants {
  /*Generals*/
  String NAME_FTP_SERVER = "FServer";
  String NAME_LOG_HANDLER = "LOG_HANDLER";
  /**
   * FtpService resolves this name against the app data directory, and FServeUserManager resolves
   * it against the directory it is given.
   */
  String USER_FILE = "users.properties";
  String KEY_USERNAME = "USERNAME";

  /*Notifications*/
  boolean DEFAULT_PREF_NOTIFY = true;

  /*Broadcast Messages*/
  int SERVER_STARTED = 1;
  /**
   * MainActivity treats a broadcast with no STATE_CODE extra as SERVER_STARTED.
   */
  int SERVER_STOPPED = 2;
  int SERVER_ERROR = 3;
  String STATE_CODE = "STATE_CODE";
  String STATE_MSG = "STATE_MSG";

  /*Preferences*/
  String PREF_NOTIFY = "pref_notify";
  String PREF_NOTIFY_VIBRATE = "pref_notify_vibrate";
  String PREF_LOG_SCREEN = "pref_log_screen";
  String PREF_LOG_FILE = "pref_log_file";
  String PREF_LOG_LEVEL = "pref_log_level";
  String PREF_LOG_SIZE = "pref_log_size";
  String PREF_SSL = "pref_ssl";
  String PREF_CONN_ANONYMOUS = "pref_conn_anonymous";
  String PREF_CONN_ANONYMOUS_MAX = "pref_conn_anonymous_max";
  String PREF_CONN_CONNECTIONS_MAX = "pref_conn_connections_max";
  String PREF_CONN_LOGIN_FAILURE_MAX = "pref_conn_login_failure_max";
  String PREF_CONN_LOGIN_FAILURE_INTERVAL = "pref_conn_login_failure_interval";
  String PREF_GEN_PORT = "pref_gen_port";
  String PREF_GEN_KEEPAWAKE = "pref_gen_keepawake";
  String PREF_GEN_AUTOSTART = "pref_gen_autostart";

  String PREF_SSL_KEYSTORE = "pref_ssl_keystore";
  String PREF_SSL_KEYSTORE_PASS = "pref_ssl_keystore_pass";
  String PREF_SSL_KEY_ALIAS = "pref_ssl_key_alias";
  String PREF_SSL_KEY_PASS = "pref_ssl_key_pass";

  /*Defaults*/
  String DEFAULT_PREF_GEN_PORT = "2221";
  /**
   * These defaults are strings because the preferences store them as strings and callers parse
   * them with Integer.parseInt. FtpService multiplies the log size by 1024, so "100" becomes
   * 102400.
   */
  String DEFAULT_PREF_LOG_LEVEL = "1";
  String DEFAULT_PREF_LOG_SIZE = "100";
  boolean DEFAULT_PREF_NOTIFY_VIBRATE = true;
  boolean DEFAULT_PREF_SSL = false;
}
