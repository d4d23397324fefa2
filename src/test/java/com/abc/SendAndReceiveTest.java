/*
 * Checks the SendAndReceive envelope. It builds and reads frames under both encrypt flags, makes
 * one round trip to the far end with flag 1, and rejects altered frames and unknown flags.
 */
package com.abc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SendAndReceiveTest
{
  private static final String MSG = "<ap><TransCode>TG120</TransCode><Ins><AssetName>长盛中信指数证券投资基金</AssetName></Ins></ap>";
  
  @Test
  public void envelopeRoundTripsInBothModes()
    throws Exception
  {
    SendAndReceive client = new SendAndReceive();
    for (String flag : new String[] { "0", "1" })
    {
      client.setEncryptflag(flag);
      String frame = client.createSendMsg(MSG);
      // The first 7 characters are the flag plus the length of the rest, left-justified in six
      // characters. For example, a body of 95 characters gives "1", then "95", then four spaces.
      assertEquals(flag + String.format("%-6d", frame.length() - 7), frame.substring(0, 7));
      assertEquals(MSG, client.createReceiveMsg(frame));
    }
  }
  
  @Test
  public void sendsThroughTheProxyInPlainMode()
    throws Exception
  {
    SendAndReceive client = new SendAndReceive();
    client.setEncryptflag("1");
    String reply = client.sendAndReceive(MSG);
    // The reply must carry the request's asset name back with RespCode 0000, so the far end has to
    // echo the request.
    assertTrue(reply, reply.contains("<AssetName>长盛中信指数证券投资基金</AssetName>") && reply.contains("<RespCode>0000</RespCode>"));
  }
  
  @Test
  public void refusesAlteredFramesAndUnknownFlags()
    throws Exception
  {
    SendAndReceive client = new SendAndReceive();
    // Inserting a character right after the opening E tag changes the sent data, so reading must
    // fail with the tamper message.
    String altered = client.createSendMsg(MSG).replace("<E>", "<E>A");
    assertEquals("数据被篡改！", assertThrows(Exception.class, () -> client.createReceiveMsg(altered)).getMessage());
    client.setEncryptflag("2");
    assertEquals("参数配置异常：encryptflag=2", assertThrows(Exception.class, () -> client.createSendMsg(MSG)).getMessage());
  }
}
