/*
 * Sends one sample request through SendAndReceive and prints the decrypted reply. Constructing
 * SendAndReceive loads its configuration and key file and opens the connection, so failures at
 * that stage also land in the catch block.
 */
package com.abc;

public class Debug {
  public static void main(String[] args) {
    try {
      // Each line reassigns msg, so the request actually sent is the last one assigned, the TG402
      // request. Every sample has the same shape: an ap root, a TransCode, an optional Function,
      // then one body element such as Acc, Ins, Contract or Receipt.
      String msg = "<ap><TransCode>TG301</TransCode><Acc><AccNo>41-000500040015759#41</AccNo></Acc></ap>";
      msg = "<ap><TransCode>TG105</TransCode><Ins><InsCode>CPA2013020499000132</InsCode><OperFlag>recover</OperFlag></Ins></ap>";
      msg = "<ap><TransCode>TG104</TransCode><Ins><InsCode>CPA2013050299000058</InsCode><Reason>111</Reason></Ins></ap>";
      // Some fields pack several entries into one text value using #, | and , separators; SubIns,
      // for example, holds two #-separated records joined by |. The string is passed on as is and
      // is not parsed here.
      msg = "<ap><TransCode>TG120</TransCode><Ins><CustInsCode/><ContractNo/><BizCode>07019</BizCode><AssetCode>510080</AssetCode><AssetName>长盛中信指数证券投资基金</AssetName><DebitAccNo>11-210101030005714</DebitAccNo><DebitName>长盛中信全债指数增强型债券投资基金</DebitName><DebitBank>中国农业银行北京市万寿路支行营业室</DebitBank><DebitBankNo>103100021017</DebitBankNo><CreditName>丰和价值证券投资基金</CreditName><CreditAccNo>Z0711000000</CreditAccNo><CreditBank>中央结算公司</CreditBank><CreditBankNo>901100011115</CreditBankNo><CapitalAmt>45</CapitalAmt><Amt>45</Amt><DeadLine/><Remarks>[210100]|[390288]</Remarks><InsStatus>C01</InsStatus><DataFlag>04</DataFlag><ExecDate>20130614</ExecDate><CustOperator>20130514104527246116983</CustOperator><CustChecker/><CustAuditor/><CustExporter/><StockCode/><SubIns>510080#长盛中信指数证券投资基金#23.00#|510080#长盛中信指数证券投资基金#22.00#</SubIns><SubFee>23.00,22.00#510080*长盛中信指数证券投资基金,510080*长盛中信指数证券投资基金#210100,390288#,</SubFee><AssetID>20130115081805476336192</AssetID><XwId>210100,390288</XwId></Ins></ap>";      
      msg = "<ap><TransCode>TG215</TransCode><Contract><Org>20120120910160000000121</Org><SubContract>CR30130204000992_653#CR30130204000992_653_080001_S#01#1#3500149000##3500427094.03$278094.03$3609300000#080001</SubContract><AssetID>080001</AssetID></Contract></ap>";                
      msg = "<ap><TransCode>TG218</TransCode><Contract><ConstractNo>CR30130201001663_6555</ConstractNo><Org>20120120910160000000121</Org><AssetID>519100</AssetID></Contract></ap>";
      msg = "<ap><TransCode>TG219</TransCode><Contract><ConstractNo>CR30130201001623_6509#20120120910160000000121|CR30130201001470_6344#20120120910160000000121</ConstractNo></Contract></ap>";
      msg = "<ap><TransCode>TG714</TransCode><Function>05</Function><Receipt><NoticeID>20130514172549864422073</NoticeID><Reason>1</Reason></Receipt></ap>";
      msg = "<ap><TransCode>TG704</TransCode><Receipt><DebitName/><DebitAccNo/><DebitBankName/><DebitBankNo/><CreditName>长盛同瑞中证２００指数分级证券投资基金</CreditName><CreditAccNo>11-210101040012934</CreditAccNo><ReceiptAmt>1212</ReceiptAmt><NoticeStatus>C01</NoticeStatus><Remarks/></Receipt></ap>";
      msg = "<ap><TransCode>TG303</TransCode><Acc><AccNo>11-210101040006084|长盛动态精选证券投资基金|11|</AccNo><StartDate>20130201</StartDate><EndDate>20130207</EndDate></Acc></ap>";
      msg = "<ap><TransCode>TG100</TransCode><Function>01</Function><Ins><AssetID>510080</AssetID><InsCode/><StartDate>20130201</StartDate><EndDate>20130207</EndDate></Ins></ap>";
      msg = "<ap><TransCode>TG701</TransCode><Function>01</Function><Receipt><AssetID>519100</AssetID><DebitName/><DebitAccNo/><StartDate>20130201</StartDate><EndDate>20130207</EndDate><Status/></Receipt></ap>";
      msg = "<ap><TransCode>TG200</TransCode><Function>01</Function><Contract><Org/><AssetID>510080</AssetID><ConstractNo/><TransType/><Status/><StartDate>2013-02-01</StartDate><EndDate>2013-02-08</EndDate></Contract></ap>";
      msg = "<ap><TransCode>TG402</TransCode><Ins><AssetID>519100</AssetID><SettlementDate>20130702</SettlementDate></Ins></ap>";
      // If the connection cannot be set up, soc is null. In that case sendAndReceive returns a
      // locally built ap document with RespCode 9014 instead of throwing.
      SendAndReceive debug = new SendAndReceive();
      // The result is either the decrypted reply body or, after a network or time-limit failure,
      // the locally built error document.
      String str = debug.sendAndReceive(msg);
      System.out.println(str);
    } 
    catch (Exception e) {
      // Exceptions from property or key-file loading, XML parsing, a digest mismatch or decryption
      // reach this handler.
      e.printStackTrace();
    }
  }
}
