/*
 * Wraps an Apache FtpServer properties-file user manager backed by users.properties in a given
 * directory, for listing, reading, saving and deleting users. FtpException is reported only
 * through the return value of deleteUser, and the other methods print it and carry on.
 */
package com.renlara.fserve;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.PropertiesUserManager;

public class FServeUserManager {
  private PropertiesUserManager userManager;

  public FServeUserManager(File parent) {
    // The file is created when missing so the factory always has a file to read. If creation
    // fails, the stack trace is printed and construction continues anyway.
    File userFile = new File(parent, FServeConstants.USER_FILE);
    if (!userFile.exists()) {
      try {
        userFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    final PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
    userManagerFactory.setFile(userFile);
    // FtpService builds its own manager with the same salted encryptor over users.properties in
    // the app data directory. Passwords saved here verify there only when both point at the same
    // file.
    userManagerFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());

    userManager = (PropertiesUserManager) userManagerFactory.createUserManager();
  }

  public String[] getAllUsers() {
    return userManager.getAllUserNames();
  }

  public BaseUser getUser(String username) {
    return (BaseUser) userManager.getUserByName(username);
  }

  /**
   * Returns false only when delete throws FtpException, and true otherwise.
   */
  public boolean deleteUser(String username) {
    boolean deleted = true;
    try {
      userManager.delete(username);
    } catch (FtpException e) {
      deleted = false;
      e.printStackTrace();
    }
    return deleted;
  }

  public void saveUser(BaseUser user) {
    try {
      userManager.save(user);
    } catch (FtpException e) {
      e.printStackTrace();
    }
  }

  /**
   * Re-reads the properties file so that changes written by another manager instance become
   * visible.
   */
  public void reload(){
    userManager.refresh();
  }
}
