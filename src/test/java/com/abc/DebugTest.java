package com.abc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class DebugTest
{
  @Test
  public void printsTheBanksReply()
    throws Exception
  {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Captured as UTF-8 so the Chinese reply text compares correctly.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      Debug.main(new String[0]);
    }
    finally
    {
      // Restored in finally so later tests keep the console even when main throws.
      System.setOut(stdout);
    }
    assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<TransCode>TG402</TransCode><Ins><AssetID>519100</AssetID>"
      + "<SettlementDate>20130702</SettlementDate></Ins><RespCode>0000</RespCode>"));
  }
  
  /** Without the time setting, init's default of 50 seconds is the reply's timeout too. */
  @Test
  public void printsTheBanksReplyWithoutTimeSetting()
    throws Exception
  {
    String out = runDebug("time", null);
    assertTrue(out, out.contains("<RespCode>0000</RespCode><RespInfo>交易成功</RespInfo>"));
  }
  
  /** Nothing listens at the proxy's port, then the proxy finds nothing at the bank's port. */
  @Test
  public void printsSocketErrorWhenProxyOrBankIsDown()
    throws Exception
  {
    for (String portKey : new String[] { "port", "sport" })
    {
      String port;
      // Binds port 0 for a currently free port, then closes it so nothing listens there.
      try (ServerSocket free = new ServerSocket(0))
      {
        port = Integer.toString(free.getLocalPort());
      }
      String out = runDebug(portKey, port);
      assertTrue(out, out.contains("<ap><TransCode>TG402</TransCode><SerialNo>null</SerialNo><RespCode>9014</RespCode><RespInfo>网络连接异常！</RespInfo></ap>"));
    }
  }
  
  /** Runs com.abc.Debug in a child JVM whose settings set the given key to the value, or drop it when the value is null. */
  private static String runDebug(String key, String value)
    throws Exception
  {
    Properties pro = new Properties();
    // The project's settings are the base, so only the one key differs.
    pro.load(SendAndReceive.class.getResourceAsStream("/parameter.properties"));
    if (value == null)
    {
      pro.remove(key);
    }
    else
    {
      pro.setProperty(key, value);
    }
    File dir = Files.createTempDirectory("debug").toFile();
    try (OutputStream file = new FileOutputStream(new File(dir, "parameter.properties")))
    {
      pro.store(file, null);
    }
    File out = new File(dir, "out.txt");
    // The temp dir leads the class path, so a lookup of parameter.properties finds this copy
    // first.
    new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
      dir + File.pathSeparator + System.getProperty("java.class.path"), "com.abc.Debug")
      .redirectErrorStream(true).redirectOutput(out).start().waitFor();
    return new String(Files.readAllBytes(out.toPath()), "UTF-8");
  }
}
