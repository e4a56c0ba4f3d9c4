/*
 * Tests ICSCJApi against a local HTTPS server that is started as a child process before any test
 * and destroyed after all of them. apiMake fills iCount and IDSN and builds the data. bSign signs
 * it with the key in stubs/client.pfx, and apiQuery chains both with iQuery, asserting each step's
 * return code. The tests then check the output fields.
 */
package tw.com.norvato.ics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tw.com.norvato.ics.icscjtest.icscjtest;

public class ICSCJApiTest
{
	//ICSCJTest.txt 的 Port 及 CGI url
	private static final int iPort = 8443;
	private static final String szCGIURL = "/cgi-bin/ICSQuery";
	private static final String[][] IDSN1 = { { "1A2B3C4D", "A123456789" } };
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// These are set before any HTTPS connection in this JVM, because the default SSL context
		// reads them once, when it is first created.
		System.setProperty("javax.net.ssl.trustStore", "./cacerts");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ICSServer.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, which it does only after start(), so no
		// test connects before the server listens.
		assertNotNull("ICSServer did not start", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	private static ICSCJApi apiMake(String[][] IDSN, String szCertFile, int iExpected)
	{
		ICSCJApi icscapi = new ICSCJApi();
		icscapi.iCount = IDSN.length;
		icscapi.IDSN = IDSN;
		assertEquals(iExpected, icscapi.iMake_ToBeSignedData(szCertFile));
		return icscapi;
	}

	/**
	 * Signs the default-charset bytes of szData with SHA256withRSA, using the key stored under
	 * alias client.
	 */
	private static byte[] bSign(String szData) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/client.pfx"), "1234".toCharArray());
		Signature sigEngine = Signature.getInstance("SHA256withRSA");
		sigEngine.initSign((PrivateKey) ks.getKey("client", "1234".toCharArray()));
		sigEngine.update(szData.getBytes());
		return sigEngine.sign();
	}

	private static ICSCJApi apiQuery(String[][] IDSN, String szIP, int iPortTo, int iExpected) throws Exception
	{
		ICSCJApi icscapi = apiMake(IDSN, "stubs/client.cer", 0);
		assertEquals(iExpected, icscapi.iQuery(szIP, iPortTo, szCGIURL, bSign(icscapi.ToBeSignedData)));
		return icscapi;
	}

	@Test
	public void testMakeToBeSignedData()
	{
		ICSCJApi icscapi = apiMake(new String[][] { { "1A2B", "A123456789" }, { "3C4D", "B987654321" } }, "stubs/client.cer", 0);
		// The ClientID is the fixed thumbprint of stubs/client.cer. Nonce and ReqTime change on
		// every run, so only their form is matched: 32 hex characters and 14 digits.
		assertTrue(icscapi.ToBeSignedData, icscapi.ToBeSignedData.matches("<ClientID>60B6CA9F9C7696D0D349CA1E29F8D6869CDE424C</ClientID>"
				+ "<Nonce>[0-9A-F]{32}</Nonce><ReqTime>\\d{14}</ReqTime><TotalCount>2</TotalCount>"
				+ "<Rec><ID>1</ID><SN>1A2B</SN><SSID>A123456789</SSID></Rec><Rec><ID>2</ID><SN>3C4D</SN><SSID>B987654321</SSID></Rec>"));
	}

	@Test
	public void testMakeToBeSignedDataFailures()
	{
		// A missing file fails the read and gives -1; pom.xml reads but is not a certificate, so
		// it gives -2.
		apiMake(new String[][] { { "1A2B", "A123456789" } }, "stubs/missing.cer", -1);
		apiMake(new String[][] { { "1A2B", "A123456789" } }, "pom.xml", -2);
	}

	@Test
	public void testQuery() throws Exception
	{
		ICSCJApi icscapi = apiQuery(new String[][] { { "1a2b3c4d", "A123456789" }, { "1A2B3C4D", "F123456789" }, { "5E6F7A8B", "B123456789" } }, "127.0.0.1", iPort, 0);
		assertArrayEquals(new int[] { 0, 1, 2 }, icscapi.iQueryResult);
		// None of the three codes is 999, so no failure is counted.
		assertEquals(0, icscapi.iDBFailureCount);
	}

	@Test
	public void testQueryServerError() throws Exception
	{
		ICSCJApi icscapi = apiMake(IDSN1, "stubs/client.cer", 0);
		// Signing bytes other than ToBeSignedData makes the server answer with an ICSError, which
		// iQuery reports as -1 and stores in iServerReturn.
		assertEquals(-1, icscapi.iQuery("127.0.0.1", iPort, szCGIURL, bSign("other bytes")));
		assertEquals(1021, icscapi.iServerReturn);
	}

	@Test
	public void testQueryConnectionFailures() throws Exception
	{
		// Binding port 0 gets a free port, which is then closed again, so connecting there is
		// refused and gives -3.
		int iFreePort = 0;
		try (ServerSocket socket = new ServerSocket(0))
		{
			iFreePort = socket.getLocalPort();
		}
		apiQuery(IDSN1, "127.0.0.1", iFreePort, -3);
		//伺服器憑證的 CN 是 127.0.0.1, IPHostNameVerifier 不接受 localhost
		apiQuery(IDSN1, "localhost", iPort, -4);
	}

	@Test
	public void testQueryAnswerNotMatching() throws Exception
	{
		//送出一筆資料, 卻等待兩筆的回應
		ICSCJApi icscapi = apiMake(IDSN1, "stubs/client.cer", 0);
		// Raised after ToBeSignedData was built, so the request still carries one record while
		// iQuery expects two.
		icscapi.iCount = 2;
		assertEquals(ICSCJApi.CERR_TotalCount_BadValue, icscapi.iQuery("127.0.0.1", iPort, szCGIURL, bSign(icscapi.ToBeSignedData)));
	}

	@Test
	public void testIcscjtestMain() throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, even if main throws, so
		// later tests print normally.
		PrintStream out = System.out;
		System.setOut(new PrintStream(baos, true, "UTF-8"));
		try
		{
			icscjtest.main(new String[] { "5E6F7A8B", "B123456789" });
		}
		finally
		{
			System.setOut(out);
		}
		String szOutput = baos.toString("UTF-8");
		assertTrue(szOutput, szOutput.contains("憑證序號: 5E6F7A8B   身份證號: B123456789    查詢結果---> 2"));
	}
}
