/* 替代伺服器(stand-in): 代替此處無法取得的企業網路憑證清冊查詢伺服器, 依 ../shared/PROTOCOL.md 回應查詢.
 * 在專案根目錄以 java stubs/ICSServer.java 啟動; IP, Port 及 CGI url 取自 ICSCJTest.txt,
 * 伺服器金鑰 stubs/server.p12, 註冊的客戶端憑證 stubs/client.cer, 憑證清冊 stubs/registry.txt.
 */
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ICSServer
{
	static X509Certificate clientCert;
	static String szClientID;

	public static void main(String[] args) throws Exception
	{
		//ICSCJTest.txt 的前三行: IP, Port, CGI url
		String[][] szSetting = Files.readAllLines(Paths.get("ICSCJTest.txt")).stream().filter(s -> !s.isBlank()).map(s -> s.trim().split("\\s+")).toArray(String[][]::new);
		clientCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream("stubs/client.cer"));
		szClientID = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(clientCert.getEncoded()));

		char[] szPassword = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/server.p12"), szPassword);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, szPassword);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(szSetting[0][1], Integer.parseInt(szSetting[1][1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext(szSetting[2][1], exchange ->
		{
			if(!exchange.getRequestMethod().equals("POST"))
			{
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			byte[] bAnswer = szAnswer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bAnswer.length);
			exchange.getResponseBody().write(bAnswer);
			exchange.close();
		});
		server.start();
		System.out.println("ICSServer: https://" + szSetting[0][1] + ":" + szSetting[1][1] + szSetting[2][1]);
	}

	static String szAnswer(String szBody)
	{
		if(szBody.isEmpty())
			return szError(1001);
		String szRequest = szTag(szBody, "ICSRequest");
		if(szRequest == null)
			return szError(1002);
		String szReq = szTag(szRequest, "ICSReq");
		if(szReq == null)
			return szError(1003);
		String szNonce = szTag(szReq, "Nonce");
		if(szNonce == null)
			return szError(1005);
		String szReqTime = szTag(szReq, "ReqTime");
		if(szReqTime == null)
			return szError(1006);
		String szTmp = szTag(szReq, "TotalCount");
		if(szTmp == null)
			return szError(1007);
		int iTotal = 0;
		try
		{
			iTotal = Integer.parseInt(szTmp);
		}
		catch(NumberFormatException e)
		{
			return szError(1008);
		}
		if(iTotal < 1 || iTotal > 1000)
			return szError(1009);
		szTmp = szTag(szRequest, "ICSReqLength");
		if(szTmp == null)
			return szError(1011);
		try
		{
			if(Integer.parseInt(szTmp) != szReq.getBytes(StandardCharsets.UTF_8).length)
				return szError(1013);
		}
		catch(NumberFormatException e)
		{
			return szError(1012);
		}
		szTmp = szTag(szRequest, "Signature");
		if(szTmp == null)
			return szError(1014);
		byte[] bSignature = null;
		try
		{
			bSignature = HexFormat.of().parseHex(szTmp);
		}
		catch(IllegalArgumentException e)
		{
			return szError(1015);
		}

		String[][] IDSN = new String[iTotal][];
		Matcher mRec = Pattern.compile("<Rec>(.*?)</Rec>").matcher(szReq);
		for(int n = 1; n <= iTotal; n++)
		{
			if(!mRec.find())
				return szError(10000 + n);
			String szRec = mRec.group(1);
			if(!String.valueOf(n).equals(szTag(szRec, "ID")))
				return szError(20000 + n);
			String szSN = szTag(szRec, "SN");
			if(szSN == null || !szSN.matches("[0-9A-Fa-f]+"))
				return szError(30000 + n);
			String szSSID = szTag(szRec, "SSID");
			if(szSSID == null || !szSSID.matches("[0-9A-Za-z]+"))
				return szError(40000 + n);
			IDSN[n - 1] = new String[] { szSN, szSSID };
		}

		if(!szClientID.equals(szTag(szReq, "ClientID")))
			return szError(1020);
		try
		{
			clientCert.checkValidity();
		}
		catch(Exception e)
		{
			return szError(1023);
		}
		try
		{
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(clientCert.getPublicKey());
			sig.update(szReq.getBytes(StandardCharsets.UTF_8));
			if(!sig.verify(bSignature))
				return szError(1021);
		}
		catch(Exception e)
		{
			return szError(1021);
		}
		List<String> szRegistry = null;
		try
		{
			szRegistry = Files.readAllLines(Paths.get("stubs/registry.txt"));
		}
		catch(Exception e)
		{
			return szError(1022);
		}

		StringBuilder sbAnswer = new StringBuilder("<ICSResponse><ClientID>" + szClientID + "</ClientID><Nonce>" + szNonce + "</Nonce><ReqTime>" + szReqTime + "</ReqTime><TotalCount>" + iTotal + "</TotalCount>");
		for(int i = 0; i < iTotal; i++)
		{
			//0: 有已開卡的憑證, 2: 只有未開卡的憑證, 1: 沒有此序號及身份證號的憑證
			int iCode = 1;
			for(String szLine : szRegistry)
			{
				String[] szField = szLine.replaceAll("#.*", "").trim().split("\\s+");
				if(szField.length == 3 && szField[0].equalsIgnoreCase(IDSN[i][0]) && szField[1].equals(IDSN[i][1]))
					iCode = (iCode == 0 || szField[2].equals("Y")) ? 0 : 2;
			}
			String szSSID = IDSN[i][1];
			sbAnswer.append("<Rec><ID>" + (i + 1) + "</ID><SN>" + IDSN[i][0] + "</SN><SSID4>" + szSSID.substring(Math.max(0, szSSID.length() - 4)) + "</SSID4><Code>" + iCode + "</Code></Rec>");
		}
		return sbAnswer + "</ICSResponse>";
	}

	static String szError(int iCode)
	{
		return "<ICSError>" + iCode + "</ICSError>";
	}

	//取出<szName>與</szName>之間的字串, 找不到時傳回null
	static String szTag(String szText, String szName)
	{
		Matcher m = Pattern.compile("<" + szName + ">(.*?)</" + szName + ">").matcher(szText);
		return m.find() ? m.group(1) : null;
	}
}
