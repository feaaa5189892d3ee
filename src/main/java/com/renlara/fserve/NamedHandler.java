package com.renlara.fserve;

import android.os.Handler;

/**
 * A Handler on the looper of the thread that makes it, known by its name: FServeLogFactory keeps
 * one handler per name.
 */
public class NamedHandler extends Handler {
  private final String name;

  public NamedHandler(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
