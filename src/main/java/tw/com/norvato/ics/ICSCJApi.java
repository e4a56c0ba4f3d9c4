/*
 * Builds a signed query for a list of certificate serial numbers and ID numbers, then sends it and
 * checks the server's reply. Callers set iCount and IDSN and call iMake_ToBeSignedData, which
 * derives the ClientID, draws a nonce, stamps the time and builds ToBeSignedData. They sign that
 * string themselves and pass the signature to iQuery. iQuery POSTs the packet over HTTPS and
 * requires the reply to echo the same ClientID, nonce and record count before it parses one Code
 * per record. szClientID and szNonce carry state from the first call to the second, so both calls
 * must run in that order on one instance.
 */
package tw.com.norvato.ics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

import javax.net.ssl.HttpsURLConnection;

/* 企業網路憑證清冊查詢服務 API
 */
public class ICSCJApi
{
	public static final int CERR_ICSResponse_NotFound = 2001;
	public static final int CERR_ClientID_NotFound = 2002;
	public static final int CERR_ClientID_Incorrect = 2003;
	public static final int CERR_Nonce_NotFound = 2004;
	public static final int CERR_Nonce_Incorrect = 2005;
	public static final int CERR_ReqTime_NotFound = 2006;
	public static final int CERR_TotalCount_NotFound = 2007;
	public static final int CERR_TotalCount_BadFormat = 2008;
	public static final int CERR_TotalCount_BadValue = 2009;
	public static final int CERR_Rec_Fail = 2011;
	public static final int CERR_ID_Fail = 2013;
	public static final int CERR_SN_Fail = 2014;
	public static final int CERR_SSID4_Fail = 2015;
	public static final int CERR_Code_Fail = 2016;
	public static final int CERR_Code_Incorrect = 2017;

	/**
	 * IDSN must hold at least iCount rows of {SN, SSID}; the other public fields are outputs that
	 * the two methods fill.
	 */
	public int iCount = 0;
	public String[][] IDSN = null;
	public String ToBeSignedData = null;
	public String ICSRequestPKT = null;
	public String ICSResponsePKT = null;
	public int[] iQueryResult = null;
	public int iDBFailureCount = 0;
	public int iServerReturn = 0;

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private String szClientID = null;
	private String szNonce = null;
	private String szReqTime = null;

	/**
	 * Returns -1 when the file cannot be read, -2 when its bytes do not parse as an X.509
	 * certificate or hashing fails, else 0. Each call draws a new nonce, so a signature over an
	 * earlier ToBeSignedData no longer matches.
	 */
	public int iMake_ToBeSignedData(String szCertFile)
	{
		byte[] bCert = null;
		try
		{
			bCert = Files.readAllBytes(Paths.get(szCertFile));
		}
		catch(Exception e)
		{
			return -1;
		}
		try
		{
			//憑證的拇指紋: 憑證DER編碼的SHA-1
			byte[] bDER = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bCert)).getEncoded();
			// The 20-byte digest becomes a 40-character uppercase hex ClientID.
			szClientID = HEX.formatHex(MessageDigest.getInstance("SHA-1").digest(bDER));
		}
		catch(Exception e)
		{
			return -2;
		}
		byte[] bNonce = new byte[16];
		new SecureRandom().nextBytes(bNonce);
		szNonce = HEX.formatHex(bNonce);
		szReqTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		StringBuilder sbData = new StringBuilder("<ClientID>" + szClientID + "</ClientID><Nonce>" + szNonce + "</Nonce><ReqTime>" + szReqTime + "</ReqTime><TotalCount>" + iCount + "</TotalCount>");
		for(int i = 0; i < iCount; i++)
			sbData.append("<Rec><ID>" + (i + 1) + "</ID><SN>" + IDSN[i][0] + "</SN><SSID>" + IDSN[i][1] + "</SSID></Rec>");
		ToBeSignedData = sbData.toString();
		return 0;
	}

	/**
	 * Returns 0 on success and -1 when the server sends a numeric ICSError, whose value is stored
	 * in iServerReturn. A non-numeric ICSError gives -2, and a refused or timed-out connection or
	 * an empty body gives -3. A non-200 status or any other failure gives -4, and a malformed
	 * reply gives a CERR_ code.
	 */
	public int iQuery(String szIP, int iPort, String szCGIURL, byte[] bSignature)
	{
		// ICSReqLength counts the bytes of ToBeSignedData in the platform default charset, not its
		// characters.
		ICSRequestPKT = "<ICSRequest><ICSReq>" + ToBeSignedData + "</ICSReq><ICSReqLength>" + ToBeSignedData.getBytes().length +
				"</ICSReqLength><Signature>" + HEX.formatHex(bSignature) + "</Signature></ICSRequest>";
		ICSResponsePKT = null;
		try
		{
			HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + szIP + ":" + iPort + szCGIURL).openConnection();
			conn.setHostnameVerifier(new IPHostNameVerifier());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream())
			{
				os.write(ICSRequestPKT.getBytes());
			}
			if(conn.getResponseCode() != 200)
				return -4;
			try (InputStream is = conn.getInputStream())
			{
				ICSResponsePKT = new String(is.readAllBytes());
			}
		}
		catch(ConnectException | SocketTimeoutException e)
		{
			return -3;
		}
		catch(Exception e)
		{
			return -4;
		}
		if(ICSResponsePKT.isEmpty())
			return -3;

		//Server回應錯誤碼
		String szError = szTag(ICSResponsePKT, "ICSError");
		if(szError != null)
		{
			try
			{
				iServerReturn = Integer.parseInt(szError.trim());
				return -1;
			}
			catch(NumberFormatException e)
			{
				return -2;
			}
		}

		String szResponse = szTag(ICSResponsePKT, "ICSResponse");
		if(szResponse == null)
			return CERR_ICSResponse_NotFound;
		String szTmp = szTag(szResponse, "ClientID");
		if(szTmp == null)
			return CERR_ClientID_NotFound;
		if(!szTmp.equals(szClientID))
			return CERR_ClientID_Incorrect;
		szTmp = szTag(szResponse, "Nonce");
		if(szTmp == null)
			return CERR_Nonce_NotFound;
		if(!szTmp.equals(szNonce))
			return CERR_Nonce_Incorrect;
		if(szTag(szResponse, "ReqTime") == null)
			return CERR_ReqTime_NotFound;
		szTmp = szTag(szResponse, "TotalCount");
		if(szTmp == null)
			return CERR_TotalCount_NotFound;
		int iTotal = 0;
		try
		{
			iTotal = Integer.parseInt(szTmp.trim());
		}
		catch(NumberFormatException e)
		{
			return CERR_TotalCount_BadFormat;
		}
		// The reply must report exactly as many records as were sent; sending one record while
		// iCount is 2 gives CERR_TotalCount_BadValue.
		if(iTotal != iCount || iTotal < 0 || iTotal > 1000)
			return CERR_TotalCount_BadValue;

		int[] iResult = new int[iCount];
		int iFailure = 0;
		for(int i = 0; i < iCount; i++)
		{
			String szRec = szTag(szResponse, "Rec");
			if(szRec == null)
				return CERR_Rec_Fail;
			// Drops everything up to and including the first </Rec>, which is 6 characters, so the
			// next szTag call finds the following record.
			szResponse = szResponse.substring(szResponse.indexOf("</Rec>") + 6);
			if(szTag(szRec, "ID") == null)
				return CERR_ID_Fail;
			if(szTag(szRec, "SN") == null)
				return CERR_SN_Fail;
			if(szTag(szRec, "SSID4") == null)
				return CERR_SSID4_Fail;
			szTmp = szTag(szRec, "Code");
			if(szTmp == null)
				return CERR_Code_Fail;
			try
			{
				iResult[i] = Integer.parseInt(szTmp.trim());
			}
			catch(NumberFormatException e)
			{
				return CERR_Code_Incorrect;
			}
			if(iResult[i] == 999)
				iFailure++;
		}
		// The outputs are replaced only after every record parses, so an error return leaves the
		// values from an earlier call.
		iQueryResult = iResult;
		iDBFailureCount = iFailure;
		return 0;
	}

	//取出<szName>與</szName>之間的字串, 找不到時傳回null
	private static String szTag(String szText, String szName)
	{
		// Takes the first opening tag and the first closing tag at or after it. For
		// "<A>x</A><A>y</A>" and name A, iStart 0 and iEnd 4 give substring(3, 4), which is "x".
		int iStart = szText.indexOf("<" + szName + ">");
		int iEnd = szText.indexOf("</" + szName + ">", iStart);
		if(iStart < 0 || iEnd < 0)
			return null;
		return szText.substring(iStart + szName.length() + 2, iEnd);
	}
}
