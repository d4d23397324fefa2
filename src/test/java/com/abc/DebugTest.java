package com.abc;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class DebugTest
{
  @Test
  public void printsSocketErrorWhenNothingListens()
    throws Exception
  {
    String out = runDebug("port");
    assertTrue(out, out.contains("<ap><TransCode>TG402</TransCode><SerialNo>null</SerialNo><RespCode>9014</RespCode><RespInfo>网络连接异常！</RespInfo></ap>"));
  }
  
  /** Runs com.abc.Debug in a child JVM whose settings point the given port key at a port nothing listens on. */
  private static String runDebug(String portKey)
    throws Exception
  {
    Properties pro = new Properties();
    pro.load(SendAndReceive.class.getResourceAsStream("/parameter.properties"));
    try (ServerSocket free = new ServerSocket(0))
    {
      pro.setProperty(portKey, Integer.toString(free.getLocalPort()));
    }
    File dir = Files.createTempDirectory("debug").toFile();
    try (OutputStream file = new FileOutputStream(new File(dir, "parameter.properties")))
    {
      pro.store(file, null);
    }
    File out = new File(dir, "out.txt");
    new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
      dir + File.pathSeparator + System.getProperty("java.class.path"), "com.abc.Debug")
      .redirectErrorStream(true).redirectOutput(out).start().waitFor();
    return new String(Files.readAllBytes(out.toPath()), "UTF-8");
  }
}
