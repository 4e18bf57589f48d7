/*
 * Building one throwaway instance with a null URL calls setDefaultUseCaches(false), which changes
 * the JVM-wide default so URLConnections opened afterwards skip caches; connect does nothing.
 */
package com.evvofen.writer.internal.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Turns off the default caching of {@link URLConnection}.
 */
public class URLConnectionNoCache extends URLConnection {

  public static void disableURLConnectionCacheToAvoidMemoryLeak() {
    new URLConnectionNoCache(null);
  }
  
  protected URLConnectionNoCache(URL url) {
    super(url);
    setDefaultUseCaches(false);
  }

  @Override
  public void connect() throws IOException {
  }

}
