package com.elbenia.vastplayer;

import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Pings urls to track ads.
 */
public class Pinger {
  // ping a single url
  public void ping(String url) {
    // Each URL gets its own thread, and the caller is never told the result.
    new Thread(new UrlPinger(url)).start();
  }
  // ping every url in the list
  public void ping(Collection<String> urls) {
    for (String url : urls){
      ping(url);
    }
  }
  private static class UrlPinger implements Runnable {
    private String spec;

    UrlPinger(String spec) {
      this.spec = spec;
    }

    @Override
    public void run() {
      // Any failure, including a malformed URL, is printed and dropped. Only a connect timeout is
      // set; the request goes out when the response is opened, and its body is never read.
      try {
        URL url = new URL(spec);
        URLConnection urlConnection = url.openConnection();
        urlConnection.setRequestProperty("Connection", "close");
        urlConnection.setConnectTimeout(5000);
        urlConnection.setUseCaches(false);
        urlConnection.getInputStream().close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
