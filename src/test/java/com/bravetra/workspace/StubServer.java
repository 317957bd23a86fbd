/*
 * Launches stubs/DownloadServer.java with this JDK's java command, passing the folder and the
 * server.p12 found under stub.dir, and reads its first output line. Any line other than ready,
 * including merged error output or end of stream, kills the process and throws.
 */
package com.bravetra.workspace;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Runs stubs/DownloadServer.java, the download server's stand-in, until it says it is ready. */
final class StubServer {
  static final String FOLDER = "stubs/downloads";

  static Process start(String folder) throws Exception {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DownloadServer.java",
        folder, System.getProperty("stub.dir") + "/server.p12").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line = out.readLine();
    if (!"ready".equals(line)) { p.destroy(); throw new IllegalStateException("stand-in: " + line); }
    return p;
  }
}
