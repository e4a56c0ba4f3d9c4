package tw.com.norvato.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ICSCJApiTest
{
	private static ICSCJApi apiMake(String[][] IDSN, String szCertFile, int iExpected)
	{
		ICSCJApi icscapi = new ICSCJApi();
		icscapi.iCount = IDSN.length;
		icscapi.IDSN = IDSN;
		assertEquals(iExpected, icscapi.iMake_ToBeSignedData(szCertFile));
		return icscapi;
	}

	@Test
	public void testMakeToBeSignedData()
	{
		ICSCJApi icscapi = apiMake(new String[][] { { "1A2B", "A123456789" }, { "3C4D", "B987654321" } }, "stubs/client.cer", 0);
		assertTrue(icscapi.ToBeSignedData, icscapi.ToBeSignedData.matches("<ClientID>60B6CA9F9C7696D0D349CA1E29F8D6869CDE424C</ClientID>"
				+ "<Nonce>[0-9A-F]{32}</Nonce><ReqTime>\\d{14}</ReqTime><TotalCount>2</TotalCount>"
				+ "<Rec><ID>1</ID><SN>1A2B</SN><SSID>A123456789</SSID></Rec><Rec><ID>2</ID><SN>3C4D</SN><SSID>B987654321</SSID></Rec>"));
	}

	@Test
	public void testMakeToBeSignedDataFailures()
	{
		apiMake(new String[][] { { "1A2B", "A123456789" } }, "stubs/missing.cer", -1);
		apiMake(new String[][] { { "1A2B", "A123456789" } }, "pom.xml", -2);
	}
}
