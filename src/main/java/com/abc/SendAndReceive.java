/*
 * Sends plaintext ap XML requests to a remote server and returns the decrypted ap replies. The
 * constructor reads parameter.properties and a Base64-encoded key file from the classpath, then
 * opens one socket tunnelled through an HTTP CONNECT proxy. Each sendAndReceive call reuses that
 * socket. It wraps the request in an envelope, sends it, polls for a reply ending in </ap>, checks
 * the reply's MD5 digest and decrypts it. The envelope is either DES-encrypted or plain, as chosen
 * by encryptflag. The fields time, key, orgId and encryptflag are shared by every later call.
 */
package com.abc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SendAndReceive
{
  private static Logger logger = Logger.getLogger(SendAndReceive.class);
  
  /**
   * Read-wait limit in seconds, used both by receiveMsg and as the socket read timeout. init sets
   * it to 50 when it is missing or empty.
   */
  private String time;
  
  /**
   * Seconds allowed for the proxy's CONNECT reply. It is parsed as an int, so a missing value
   * makes init fail and return null.
   */
  private String sztTime;
  
  private String ip;
  
  private String port;
  
  private String sip;
  
  private String sport;
  
  /**
   * "0" DES-encrypts the body and "1" sends it as plain text; any other value makes createSendMsg
   * throw. The flag also becomes the first character of each outgoing frame.
   */
  private String encryptflag = "0";
  
  /**
   * Long-term DES key, taken from element D of the key file. It encrypts and decrypts the
   * per-message session key.
   */
  private String key;
  
  /**
   * Opened once in the constructor and used by every sendAndReceive call; nothing in this class
   * reopens it.
   */
  private Socket soc;
  private String userId;
  private String orgId;

  public SendAndReceive()
    throws Exception
  {
    initParameter();
    // The argument order matters here. init's ip and port slots receive sip and sport, which
    // become the CONNECT target. Its proxy slots receive ip and port, which is the host the socket
    // actually dials.
    soc = init(time, sip, sport, ip, port);
  }
  
  private void initParameter()
    throws Exception
  {


    String parameterFile = "/parameter.properties";
    // The leading slash resolves from the classpath root. A missing resource yields a null stream,
    // and load then throws.
    InputStream in = SendAndReceive.class.getResourceAsStream(parameterFile);
    Properties pro = new Properties();
    pro.load(in);
    in.close();
    ip = pro.getProperty("ip");
    port = pro.getProperty("port");
    sip = pro.getProperty("sip");
    sport = pro.getProperty("sport");
    time = pro.getProperty("time");
    sztTime = pro.getProperty("szttime");
    
    in = SendAndReceive.class.getResourceAsStream(
      "/" + pro.getProperty("zspath"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = -1;
    while ((i = in.read()) != -1) {
      out.write(i);
    }
    in.close();
    // Uses the platform default charset for the Base64 text.
    String keyinfo = new String(out.toByteArray());

    keyinfo = new String(Base64Helper.decode(keyinfo));
    Document doc = DocumentHelper.parseText(keyinfo);
    Element root = doc.getRootElement();
    key = root.elementText("D");
    orgId = root.elementText("OrgID");
  }
  
  /**
   * Cuts user.dir at the first "jboss-as" and appends a fixed conf path. If user.dir does not
   * contain "jboss-as", indexOf returns -1 and substring throws.
   */
  private String getParameterFilePath()
  {
    String runPath = System.getProperty("user.dir");
    
    int endIndex = runPath.indexOf("jboss-as");
    

    String loadPath = runPath.substring(0, endIndex);
    

    loadPath = loadPath + "jboss-as/server/shine/conf/eipmp/parameter.properties";
    
    return loadPath;
  }
  
  public String sendAndReceive(String msg)
    throws Exception
  {
    // isConnected stays true once the socket has ever connected, even after the peer closes it. A
    // dead link therefore shows up only as a failure inside receiveMsg.
    if ((this.soc != null) && (this.soc.isConnected()))
    {

      logger.debug("发送至农行报文明文：" + msg);
      // Exceptions from createSendMsg, such as a bad encryptflag, propagate to the caller rather
      // than becoming an error reply.
      String sendMsg = createSendMsg(msg);
      logger.debug("发送至农行报文密文：" + sendMsg);
      

      String recvMsg = null;
      try
      {
        recvMsg = receiveMsg(sendMsg, this.soc);

        logger.debug("接收农行报文密文：" + recvMsg);
      }
      catch (Exception e)
      {

        // Any send or receive failure, including the read time limit, becomes an error reply that
        // echoes the request's TransCode and SerialNo.
        logger.debug("连接农行服务器异常，网络超时！");
        return getSocketErrorResp(msg, "对端服务器连接异常！");
      }
      // A digest mismatch or a decryption error propagates as an exception.
      String retStr = createReceiveMsg(recvMsg);

      logger.debug("接收农行报文明文：" + retStr);
      return retStr;
    }
    return getSocketErrorResp(msg, "网络连接异常！");
  }
  
  /**
   * elementText returns null for an absent element, which StringBuffer appends as "null". The
   * samples in Debug carry no SerialNo, so they would yield <SerialNo>null</SerialNo>. If msg is
   * not well-formed XML, the fallback reply holds only RespCode and RespInfo.
   */
  private String getSocketErrorResp(String msg, String err)
  {
    StringBuffer buffer = new StringBuffer();
    try
    {
      Document doc = DocumentHelper.parseText(msg);
      Element root = doc.getRootElement();
      String transCode = root.elementText("TransCode");
      String serialNo = root.elementText("SerialNo");
      buffer.append("<ap><TransCode>").append(transCode).append("</TransCode>");
      buffer.append("<SerialNo>").append(serialNo).append("</SerialNo>");
      buffer.append("<RespCode>9014</RespCode>");
      buffer.append("<RespInfo>" + err + "</RespInfo>").append("</ap>");
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
      buffer.append("<ap><RespCode>9014</RespCode><RespInfo>" + err + "</RespInfo>")
        .append("</ap>");
    }
    return buffer.toString();
  }
  
  /**
   * Writes the frame in the platform charset, then polls every 50 ms, appending whatever
   * available() reports. It stops when the accumulated text ends with </ap>, or throws once time
   * seconds have passed since the write; with time=50 that is after 50 s. Any exception is
   * rethrown carrying only its message.
   */
  public String receiveMsg(String param, Socket so)
    throws Exception
  {
    String msg = "";
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    OutputStream out = null;
    InputStream in = null;
    try
    {
      out = so.getOutputStream();
      in = so.getInputStream();
      
      byte[] b = param.getBytes();
      out.write(b);
      out.flush();
      
      long start = new Date().getTime();
      for (;;)
      {
        // available() may return 0, giving an empty read. Reading exactly the available count does
        // not block.
        byte[] r = new byte[in.available()];
        in.read(r);
        bo.write(r);
        String result = bo.toString();
        int length = result.length();
        // Completion is judged by the last five characters alone, so the reply counts as finished
        // as soon as its closing </ap> arrives.
        if ((length > 5) && (result.substring(
          length - 5, length).equals("</ap>")))
        {
          msg = result;
          break;
        }
        long end = new Date().getTime();
        // time is configured in seconds
        if ((end - start) / 1000L >= Integer.parseInt(time)) {
          throw new Exception("服务器接收数据超时！");
        }
        Thread.sleep(50L);
      }
    }
    catch (Exception e)
    {
      throw new Exception(e.getMessage());
    }
    return msg;
  }
  
  /**
   * Builds an envelope with two fresh IDs, fixed channel fields, OrgID from the key file and
   * UserID (empty when null), followed by S, M and E. With flag 0, a new 8-character DES session
   * key encrypts the body. S is that session key encrypted under the long-term key, and M is the
   * MD5 of E+S. The frame is the flag, then the XML length (counted in String characters, not
   * bytes) padded by StringUtil to width 6, then the XML.
   */
  public String createSendMsg(String msg)
    throws Exception
  {
    Document doc = DocumentHelper.createDocument();
    Element root = doc.addElement("ap");
    root.addElement("FirstReqNo").setText(getUniqueID());
    root.addElement("CCTransCode").setText("CPS001");
    root.addElement("ChannelType").setText("ERP");
    root.addElement("ProductID").setText("CPS");
    root.addElement("CurrentCount").setText("1");
    root.addElement("OrgID").setText(orgId);
    root.addElement("UserID").setText(userId == null ? "" : userId);
    root.addElement("ReqSeqNo").setText(getUniqueID());
    root.addElement("CurrentCount").setText("1");
    
    String newKey = null;
    
    if ("1".equals(encryptflag))
    {
      // S is empty, so M, the MD5 of the body alone, equals the MD5 of E+S that the receiver
      // checks.
      root.addElement("S").setText("");
      
      root.addElement("M").setText(new MD5().getMD5ofStr(msg));
      
      root.addElement("E").setText(msg);
    }
    else
    {
      if ("0".equals(encryptflag))
      {
        newKey = DES.initKey(null).substring(0, 8);

        // Line breaks in the DES output are stripped, and the digest is computed over these
        // stripped forms.
        msg = DES.encryptDES(msg, newKey).replace("\r\n", "");
        String sign = DES.encryptDES(newKey, this.key).replace("\r\n", "");
        root.addElement("S").setText(sign);
        root.addElement("M").setText(new MD5().getMD5ofStr(msg + sign));
        root.addElement("E").setText(msg);
      }
      else
      {
        throw new Exception("参数配置异常：encryptflag=" + encryptflag);
      }
    }
    String sendMsg = doc.asXML();
    String length = Integer.toString(sendMsg.length());
    String bodyLengthStr = StringUtil.paddingTailNull(length, 6);
    sendMsg = encryptflag + bodyLengthStr + sendMsg;
    return sendMsg;
  }
  
  private Document changeToDoc(String msg)
    throws Exception
  {
    return DocumentHelper.parseText(msg);
  }
  
  /**
   * Skips the 7-character header (flag plus length field) and removes newlines. It checks that M
   * equals MD5(E+S) before using anything, then for flag 0 recovers the session key from S and
   * decrypts E. The choice of mode uses this object's encryptflag, not the flag carried in the
   * reply's header.
   */
  public String createReceiveMsg(String msg)
    throws Exception
  {
    msg = msg.substring(7).replace("\n", "");
    
    Document doc = changeToDoc(msg);
    Element root = doc.getRootElement();
    String encryptData = root.elementText("E");
    String sign = root.elementText("S");
    String md5 = root.elementText("M");
    String realData = "";
    
    if (!md5.equals(new MD5().getMD5ofStr(encryptData + sign)))
    {
      throw new Exception("数据被篡改！");
    }
    if ("1".equals(encryptflag))
    {
      realData = encryptData;
    }
    else if ("0".equals(encryptflag))
    {
      String realKey = DES.decryptDES(sign, this.key);
      realData = DES.decryptDES(encryptData, realKey);
    }
    // With an encryptflag other than "0" or "1", realData stays "" and an empty string is
    // returned.
    return realData.replace("\n", "");
  }
  
  /**
   * Dials proxyIp:proxyPort and sends an HTTP CONNECT for ip:port. It returns the socket only when
   * the proxy's status line reports 200. Otherwise it closes the socket and returns null, and it
   * does the same after any exception.
   */
  public Socket init(String time, String ip, String port, String proxyIp, String proxyPort)
  {
    if ((time == null) || ("".equals(time))) {
      time = "50";
      // Also stores the default in the field, so receiveMsg uses the same limit.
      this.time = time;
    }
    Socket so = null;
    try
    {
      so = new Socket(proxyIp, Integer.parseInt(proxyPort));
      String param = "CONNECT " + ip + ":" + port + " HTTP/1.1" + "\r\n" + "Host:" + 
        ip + ":" + port + "\r\n" + "\r\n";
      // receiveProxyMsg reads until end of stream, which an open tunnel does not send, so the read
      // normally ends on this timeout. Afterwards the limit is switched to time seconds for later
      // reads.
      so.setSoTimeout(Integer.parseInt(sztTime) * 1000);
      String msg = receiveProxyMsg(param, so);
      so.setSoTimeout(Integer.parseInt(time) * 1000);
      // (?s) lets .* span the header lines. "HTTP/1.1 200 Connection established" followed by a
      // blank line matches; a 407 status does not.
      if (msg.matches("(?s)HTTP/\\S+ 200\\b.*")) {
        return so;
      }
      so.close();
      return null;
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
      try
      {
        if (so != null) {
          so.close();
        }
        return null;
      }
      catch (IOException e1)
      {
        logger.error(e1.getMessage(), e1);
      }
    }
    // Reached only when closing after an exception itself throws IOException; so is then returned
    // as is.
    return so;
  }
  
  /**
   * Returns 23 digits: a 17-digit millisecond timestamp followed by 100000 + nextInt(899999), a
   * number between 100000 and 999998.
   */
  private String getUniqueID()
  {
    Calendar calendar = Calendar.getInstance();
    Date now = calendar.getTime();
    
    SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    
    SecureRandom seed = new SecureRandom();
    Random random = new Random();
    random.setSeed(seed.nextInt(100000000));
    
    return formatDate.format(now) + (100000 + random.nextInt(899999));
  }
  
  /**
   * Reads byte by byte until end of stream or an exception, normally the read timeout. An
   * exception only logs a warning, and whatever arrived is returned, possibly an empty string.
   */
  private String receiveProxyMsg(String param, Socket so)
  {
    String msg = "";
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    OutputStream out = null;
    BufferedInputStream in = null;
    try
    {
      out = so.getOutputStream();
      in = new BufferedInputStream(so.getInputStream());
      
      byte[] b = param.getBytes();
      out.write(b);
      out.flush();
      int d = 0;
      while ((d = in.read()) != -1)
      {
        bo.write(d);
      }
    }
    catch (Exception e)
    {
      logger.warn("Connect Timeout！");
    }
    finally
    {
      msg = bo.toString();
    }
    return msg;
  }
  
  /**
   * The setters change fields only, and the socket keeps the endpoints read at construction.
   * setTime, setKey and setEncryptflag do affect later messages.
   */
  public String getIp()
  {
    return this.ip;
  }
  
  public void setIp(String ip)
  {
    this.ip = ip;
  }
  
  public String getPort()
  {
    return this.port;
  }
  
  public void setPort(String port)
  {
    this.port = port;
  }
  
  public String getEncryptflag()
  {
    return this.encryptflag;
  }
  
  public void setEncryptflag(String encryptflag)
  {
    this.encryptflag = encryptflag;
  }
  
  public String getSip()
  {
    return this.sip;
  }
  
  public void setSip(String sip)
  {
    this.sip = sip;
  }
  
  public String getSport()
  {
    return this.sport;
  }
  
  public void setSport(String sport)
  {
    this.sport = sport;
  }
  
  public String getKey()
  {
    return this.key;
  }
  
  public void setKey(String key)
  {
    this.key = key;
  }
  
  public String getTime()
  {
    return this.time;
  }
  
  public void setTime(String time)
  {
    this.time = time;
  }
}
