/*
 * Stand-in for the bank's enterprise front-end server, which can't be had here: it speaks the envelope that
 * com.abc.SendAndReceive sends and answers each request with the request itself plus RespCode and RespInfo.
 * Run: java stubs/BankServer.java PORT KEYFILE (JDK only, no build step).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class BankServer
{
  private static String sharedKey;
  
  public static void main(String[] args)
    throws Exception
  {
    String keyinfo = new String(Base64.getMimeDecoder().decode(Files.readAllBytes(Paths.get(args[1]))), StandardCharsets.UTF_8);
    sharedKey = text(parse(keyinfo), "D");
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("BankServer listening on 127.0.0.1:" + args[0]);
    for (;;)
    {
      Socket so = server.accept();
      new Thread(() -> serve(so)).start();
    }
  }
  
  private static void serve(Socket so)
  {
    try (Socket s = so)
    {
      InputStream in = s.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) != -1;)
      {
        bo.write(b, 0, n);
        String frame = bo.toString("UTF-8");
        if (frame.endsWith("</ap>"))
        {
          s.getOutputStream().write(answer(frame).getBytes(StandardCharsets.UTF_8));
          s.getOutputStream().flush();
          bo.reset();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /** Verifies and opens one request frame and returns the reply frame, in the request's encrypt flag. */
  private static String answer(String frame)
    throws Exception
  {
    boolean des = frame.charAt(0) == '0';
    Element envelope = parse(frame.substring(7));
    String sign = text(envelope, "S");
    String encryptData = text(envelope, "E");
    String request = null;
    Element ap = null;
    try
    {
      request = des ? des(Cipher.DECRYPT_MODE, encryptData, des(Cipher.DECRYPT_MODE, sign, sharedKey)) : encryptData;
      ap = parse(request);
    }
    catch (Exception e)
    {
      System.out.println("Request not readable: " + e);
    }
    String respCode = "0000";
    String respInfo = "交易成功";
    if (!md5(encryptData + sign).equals(text(envelope, "M")))
    {
      respCode = "9001";
      respInfo = "M does not match the MD5 of E and S";
    }
    else if (ap == null || !"ap".equals(ap.getTagName()))
    {
      respCode = "9002";
      respInfo = "the request is no ap document";
    }
    String reply;
    if ("0000".equals(respCode)) {
      reply = request.substring(0, request.lastIndexOf("</ap>"));
    } else {
      reply = ap == null || text(ap, "TransCode") == null ? "<ap>" : "<ap><TransCode>" + text(ap, "TransCode") + "</TransCode>";
    }
    reply += "<RespCode>" + respCode + "</RespCode><RespInfo>" + respInfo + "</RespInfo></ap>";
    System.out.println("Request: " + request + "\nReply: " + reply);
    
    String newSign = "";
    if (des)
    {
      byte[] random = new byte[6];
      new SecureRandom().nextBytes(random);
      String newKey = Base64.getEncoder().encodeToString(random);
      newSign = des(Cipher.ENCRYPT_MODE, newKey, sharedKey);
      reply = des(Cipher.ENCRYPT_MODE, reply, newKey);
    }
    String body = "<ap><S>" + newSign + "</S><M>" + md5(reply + newSign) + "</M><E>" + escape(reply) + "</E></ap>";
    return frame.charAt(0) + String.format("%-6d", body.length()) + body;
  }
  
  /** DES/ECB/PKCS5Padding with the key's first 8 bytes; text in UTF-8, cipher text in Base64. */
  private static String des(int mode, String data, String key)
    throws Exception
  {
    Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 8, "DES"));
    if (mode == Cipher.ENCRYPT_MODE) {
      return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
    return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
  }
  
  private static String md5(String data)
    throws Exception
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02X", b));
    }
    return hex.toString();
  }
  
  private static Element parse(String xml)
    throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }
  
  private static String text(Element parent, String name)
  {
    return parent.getElementsByTagName(name).getLength() == 0 ? null : parent.getElementsByTagName(name).item(0).getTextContent();
  }
  
  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
