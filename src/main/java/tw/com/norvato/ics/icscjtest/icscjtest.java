/*
 * Runs one query against a certificate-inventory service through ICSCJApi, using only local state
 * inside main. It prints JVM and OS properties, applies an optional HTTPS proxy and a trust store,
 * and reads six connection settings from ./ICSCJTest.txt. It then stores the serial number and ID
 * from the arguments, builds the to-be-signed packet from the client certificate, and signs it
 * with SHA256withRSA using a key loaded from a PKCS12 or PKCS8 file. It passes the signature to
 * iQuery and prints the packets and an explanation of the return code. A failure before the query
 * prints a message and returns from main.
 */
package tw.com.norvato.ics.icscjtest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.DigestException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.commons.ssl.PKCS8Key;

import tw.com.norvato.ics.ICSCJApi;

/* 企業網路憑證清冊查詢服務測試程式
 */
public class icscjtest
{

	/**
	 * Calls jbInit and only prints the stack trace if it throws, so construction never fails.
	 */
	public icscjtest()
	{
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Has no body, so constructing icscjtest does nothing.
	 */
	private void jbInit() throws Exception
	{
	}

	public static void main(String[] args) throws DigestException
	{
		System.out.println("\n======取得java資訊======");
        System.out.println("01." + "用戶的當前工作目錄: " + System.getProperty("user.dir"));
        System.out.println("02." + "Java 運行時環境版本: " + System.getProperty("java.version"));
        System.out.println("03." + "Java Home路徑: " + System.getProperty("java.home"));
        System.out.println("04." + "Java 運行時環境規範版本: " + System.getProperty("java.specification.version"));
        System.out.println("05." + "Java 類格式版本號: " + System.getProperty("java.class.version"));
        System.out.println("06." + "Java 類路徑: " + System.getProperty("java.class.path"));
        System.out.println("07." + "加載庫時搜索的路徑列表: " + System.getProperty("java.library.path"));
        System.out.println("08." + "操作系統的名稱: " + System.getProperty("os.name"));
        System.out.println("09." + "操作系統的版本: " + System.getProperty("os.version"));
        System.out.println("10." + "用戶的賬戶名稱: " + System.getProperty("user.name"));
        System.out.println("11." + "用戶的主目錄: " + System.getProperty("user.home"));
		// The instance is discarded; nothing after this uses it.
		new icscjtest();
		// Filled only on the .pfx path, with the alias whose key is used for signing.
		String szAlias = new String();
		byte[] bSignature = null;
    // iRet holds the return code of iMake_ToBeSignedData and then of iQuery; ii indexes result
    // rows.
    int iRet = 0, ii = 0;

		// args[0] is the certificate serial number and args[1] the ID; a third and fourth argument
		// give the proxy host and port.
		if(2 != args.length && 4 != args.length)
			throw new RuntimeException("[Usage] java -cp \"ICSCJApi.jar\" tw.com.norvato.ics.icscjtest.icscjtest SN PID [proxyIp proxyPort]");

		//設定Proxy
		if(4 == args.length)
		{
			// Set only with four arguments; the port string is passed on as given, without a
			// numeric check here.
			System.getProperties().setProperty( "https.proxySet", "true" );
			System.getProperties().setProperty( "https.proxyHost", args[2] );
			System.getProperties().setProperty( "https.proxyPort", args[3] );
		}

        ICSCJApi icscapi = new ICSCJApi();
        String szIP = new String();
        int iPort = 0;
        String szCGIURL = new String();
        String szClientCert = new String();
        String szClientKey = new String();
        String szPassword = new String();

        //設定信任憑證庫
        System.setProperty("javax.net.ssl.trustStore", "./cacerts");
        // The trust store path is relative to the working directory printed above.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        //讀取ICSCJTest.txt, 取出IP, Port, CGI url, Client cert path, Client key path, Client key password資訊
			try (FileReader StatusFile = new FileReader("./ICSCJTest.txt");
				BufferedReader BReader = new BufferedReader(StatusFile)) {
				// szTokenTmp receives the leading key word of each line, which is discarded; the
				// key text is never checked, only the line's position.
				String szTmp = new String(), szTokenTmp = new String();
				// iFlag counts the fields read so far (0 to 6) and chooses which field the next
				// non-blank line fills.
				int iFlag = 0;
				// Reading stops at end of file or once all six fields are read; later lines are
				// ignored.
				while (((szTmp = BReader.readLine()) !=null) && (iFlag < 6))
				{
					// The default delimiters split on whitespace, so a line such as "Port 443"
					// gives the key and then the value.
					StringTokenizer szToken = new StringTokenizer(szTmp);
					// Blank lines are skipped without moving to the next field.
					if (szToken.hasMoreTokens())
					{
						switch (iFlag)
						{
							case 0: // ip
								szTokenTmp = szToken.nextToken();
								// A line with only one token leaves iFlag unchanged, so the next
								// line is tried for the same field.
								if (szToken.hasMoreTokens())
								{
									szIP = szToken.nextToken();
									iFlag ++;
								}
							break;
							case 1: // Port
								if (szToken.hasMoreTokens())
								{
									szTokenTmp = szToken.nextToken();
									if (szToken.hasMoreTokens())
									{
										szTokenTmp = szToken.nextToken();
										try
										{
											// "Port 443" yields 443; a value such as "443x" throws
											// and ends the whole run.
											iPort = Integer.parseInt(szTokenTmp);
											iFlag ++;
										}
										catch (NumberFormatException e)
										{
											System.out.println("讀取 ICSCJTest.txt 錯誤: Port 非數值資料.");
											return;
										}
									}
								}
								break;
							case 2: // CGI url
								if (szToken.hasMoreTokens())
								{
									szTokenTmp = szToken.nextToken();
									if (szToken.hasMoreTokens())
									{
										szCGIURL = szToken.nextToken();
										iFlag ++;
									}
								}
								break;
							case 3: // Client cert path
								if (szToken.hasMoreTokens())
								{
									szTokenTmp = szToken.nextToken();
									if (szToken.hasMoreTokens())
									{
										szClientCert = szToken.nextToken();
										iFlag ++;
									}
								}
								break;
							case 4: // Client key path
								if (szToken.hasMoreTokens())
								{
									szTokenTmp = szToken.nextToken();
									if (szToken.hasMoreTokens())
									{
										szClientKey = szToken.nextToken();
										iFlag ++;
									}
								}
								break;
							case 5: // Client key password
								if (szToken.hasMoreTokens())
								{
									szTokenTmp = szToken.nextToken();
									if (szToken.hasMoreTokens())
									{
										// Only the second token is kept, so a password containing
										// whitespace keeps just its first word.
										szPassword = szToken.nextToken();
										iFlag ++;
									}
								}
								break;
							default:
								break;
						}
					}
				}

				// Reached at end of file with fewer than six fields read.
				if(iFlag < 6)
				{
					System.out.println("ICSCJTest.txt格式有誤或資料不足.");
					return;
				}
			}
			catch(Exception e) {
				// Covers a missing or unreadable settings file; the run ends here.
				System.out.println("讀取 ICSCJTest.txt 錯誤. ("+e.getMessage()+")");
				return;
			}

		System.out.println("連線測試：" + szIP + ":" + iPort + " " + szCGIURL);

        //將傳入的憑證序號及身份證號存入ICSCJApi
		icscapi.iCount = 1;
		// One row: column 0 holds the serial number and column 1 the ID; iCount must equal the row
		// count, since the result loop runs to iCount.
		icscapi.IDSN = new String[icscapi.iCount][2];
		icscapi.IDSN[0][0] = args[0];
		icscapi.IDSN[0][1] = args[1];
    /* 利用iMake_ToBeSignedData產生客戶端憑證的拇指紋, 再以此指紋產生ToBeSignedData資料, 存在icscapi.ToBeSignedData
    * iRet = 0, ToBeSignedData正確建立
    * iRet = -1, 讀取客戶端憑證檔失敗, 可能是找不到該檔或讀取失敗
    * iRet = -2, 無法產生憑證檔的拇指紋
    */
		iRet = icscapi.iMake_ToBeSignedData(szClientCert);
		// Any non-zero code ends the run; codes other than -1 and -2 return without a message.
		if(0 != iRet) {
			if(-1 == iRet)
				System.out.println("讀取客戶端憑證檔失敗, 可能是找不到該檔或讀取失敗.");
			if(-2 == iRet)
				System.out.println("無法產生憑證檔的拇指紋.");
				return;
		}
		// Printed only after the packet was built successfully.
		System.out.println("待簽資料封包(ToBeSignedData):\n" + icscapi.ToBeSignedData + "\n");

        // The key file stream is closed by try-with-resources on both the PKCS12 and PKCS8 paths.
        try (FileInputStream fis = new FileInputStream(szClientKey))
		{
			PrivateKey pk = null;

			//.pfx檔以PKCS12讀取, 其餘以PKCS8讀取
			if(szClientKey.indexOf(".pfx") != -1)
			{
				// Chosen when ".pfx" occurs anywhere in the path, for example "client.pfx".
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// The same password unlocks both the store and the key entry.
				ks.load(fis, szPassword.toCharArray());
				Enumeration en = ks.aliases();
				// Only the first alias is used, so the key must sit under it; an empty store
				// throws here and lands in the catch below.
				szAlias = (String) en.nextElement();
				pk = (PrivateKey) ks.getKey(szAlias, szPassword.toCharArray());
			}
			else
			{
				// Any file not matching ".pfx" is read as PKCS8 with the configured password.
				PKCS8Key pkcs8 = new PKCS8Key(fis, szPassword.toCharArray());
				byte[] decrypted = pkcs8.getDecryptedBytes();
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decrypted);
				if(pkcs8.isDSA())
					pk = KeyFactory.getInstance("DSA").generatePrivate(spec);
				else if(pkcs8.isRSA())
					pk = KeyFactory.getInstance("RSA").generatePrivate(spec);
				pk = pkcs8.getPrivateKey();
			}

			//RSA PKCS#1簽章產碼
			Signature sigEngine = Signature.getInstance("SHA256withRSA");
			// SHA256withRSA needs an RSA private key; another key type throws here and is reported
			// as a signing error.
			sigEngine.initSign(pk);
			// The packet text is turned into bytes with the platform default charset, so these are
			// the exact bytes that are signed.
			sigEngine.update(icscapi.ToBeSignedData.getBytes());
			// The raw signature bytes go unchanged to iQuery.
			bSignature = sigEngine.sign();
		}
		catch(Exception ex)
		{
			System.out.println("簽章發生錯誤. ("+ex.getMessage()+")");
			return;
		}

		//ICSCJApi Query
    /* 利用iQuery進行查詢的動作
    * iQuery回傳值，0=SUCCESS，大於0的數值代表收到Server的回應，但無法完成解析Server的回應封包，這個回應值的解說可見程式中的解說。
    * -1=收到Server回應之錯誤碼，存入iServerReturn
    * -2=收到Server回應錯誤訊息, 但無法解析Server回應的錯誤碼
    * -3=收不到Server的回應
    * -4=SSL通道建立失敗或收送資料有誤
    */
		iRet = icscapi.iQuery(szIP, iPort, szCGIURL, bSignature);
		// Both packets are printed whatever code iQuery returned.
		System.out.println("查詢資料封包(ICSRequestPKT):\n" + icscapi.ICSRequestPKT + "\n");
		System.out.println("回應資料封包(ICSResponsePKT):\n" + icscapi.ICSResponsePKT + "\n");

    /* icscapi.iQueryResult[ii]回傳的值
     * 0: 表示此身份證字號，有對應的已經開卡憑證
     * 1: 表示此身份證字號，沒有對應此SerialNumber的憑證
     * 2: 表示此身份證字號，只有未開卡的對應憑證
     * 999: 查詢紀錄時,資料庫端錯誤 (該筆資料必須再送Server查詢一次)
     */
		System.out.print("API函式 iQuery 回傳值: " + Integer.toString(iRet));
		if (0 == iRet)  // 收到Server的回應並完成解析
		{
			System.out.println("(API 執行完畢, 收到Server的回應並完成解析Server的回應封包)");
			// A zero count selects the complete-results message; otherwise the partial-results
			// message is shown before the same table.
			if (icscapi.iDBFailureCount == 0) {
				System.out.println("查出所有待查的資料, 結果如下所示:");
			}
			else {
				System.out.println("只查出部份待查的資料(可能資料庫發生異常), 結果如下所示:");
			}
			// iQueryResult is read in step with IDSN, one entry per row, so it needs at least
			// iCount entries.
			for(ii = 0; ii < icscapi.iCount; ii++) {
				System.out.println("憑證序號: " + icscapi.IDSN[ii][0] + "   身份證號: " +
						icscapi.IDSN[ii][1] +
						"    查詢結果---> " + Integer.toString(icscapi.iQueryResult[ii]));
			}
			System.out.println("------------------------------------------------------------------");
			System.out.println("查詢結果解說\n 0: 表示此身份證字號，有對應的已經開卡憑證(OK)\n 1: 表示此身份證字號，沒有對應此SerialNumber的憑證 (NOT OK)\n" +
												 " 2: 表示此身份證字號，只有未開卡的對應憑證 (NOT OK)\n" +
												 " 999: 查詢紀錄時,資料庫端錯誤 (該筆資料必須再送Server查詢一次)");
		}
		else if (iRet > 0) { // 收到Server的回應, 但無法解析Server的回應資料
			// The table is printed in full and not matched against iRet, so the reader looks the
			// code up by eye.
			System.out.println(" API回應大於0的數值代表 API 執行完畢, 收到Server的回應, 但無法完成解析Server回應的封包, 這個回應值的解說如下:");
			System.out.println("        2001: CERR_ICSResponse_NotFound, 伺服端的回應封包內找不到<ICSResponse>標籤");
			System.out.println("        2002: CERR_ClientID_NotFound, 伺服端的回應封包內找不到<ClientID>標籤");
			System.out.println("        2003: CERR_ClientID_Incorrect, 回應封包<Client>標籤內的字串和送出的ClientID不一致");
			System.out.println("        2004: CERR_Nonce_NotFound, 伺服端的回應封包內找不到<Nonce>標籤");
			System.out.println("        2005: CERR_Nonce_Incorrect, 回應封包<Nonce>標籤內的字串和送出的Nonce不一致");
			System.out.println("        2006: CERR_ReqTime_NotFound, 伺服端的回應封包內找不到<ReqTime>標籤");
			System.out.println("        2007: CERR_TotalCount_NotFound, 伺服端的回應封包內找不到<TotalCount>標籤");
			System.out.println("        2008: CERR_TotalCount_BadFormat, 回應封包<TotalCount>標籤內不是數值");
			System.out.println("        2009: CERR_TotalCount_BadValue, 回應封包<TotalCount>標籤內的字串和送出的TotalCount不一致或數值小於0或大於1000");
			System.out.println("        2011: CERR_Rec_Fail, 伺服端的回應封包內找不到<Rec>標籤");
			System.out.println("        2013: CERR_ID_Fail, 伺服端的回應封包內找不到<ID>標籤");
			System.out.println("        2014: CERR_SN_Fail, 伺服端的回應封包內找不到<SN>標籤");
			System.out.println("        2015: CERR_SSID4_Fail, 伺服端的回應封包內找不到<SSID4>標籤");
			System.out.println("        2016: CERR_Code_Fail, 伺服端的回應封包內找不到<Code>標籤");
			System.out.println("        2017: CERR_Code_Incorrect, 回應封包<Code>標籤內不是數值");
		}
		else if (iRet == -1) // Server回應錯誤碼, 存在iServerReturn
		{
			System.out.println(" API 執行完畢, 收到Server回應之錯誤碼, 存在iServerReturn內");
			// Only iServerReturn comes from the server; the list that follows is a fixed
			// explanation.
			System.out.println("Server端回應錯誤碼(iServerReturn): " + Integer.toString(icscapi.iServerReturn) + " 解說如下:");
			System.out.println("        1001: ERR_NoCGIParam,輸入之CGI參數為空白,沒有值.");
			System.out.println("        1002: ERR_ICSRequest_NotFound,取出<ICSRequest>參數失敗.");
			System.out.println("        1003: ERR_ICSReq_NotFound,取出<ICSReq>參數失敗.");
			System.out.println("        1005: ERR_Nonce_NotFound,取出<Nonce>參數失敗.");
			System.out.println("        1006: ERR_ReqTime_NotFound,取出<ReqTime>參數失敗.");
			System.out.println("        1007: ERR_TotalCount_NotFound,取出<TotalCount>參數失敗.");
			System.out.println("        1008: ERR_TotalCount_BadFormat,參數<TotalCount>格式錯誤:非數值.");
			System.out.println("        1009: ERR_TotalCount_BadValue,參數<TotalCount>格式錯誤:數值超過範圍.");
			System.out.println("        1011: ERR_ICSReqLength_NotFound,取出<ICSReqLength>參數失敗.");
			System.out.println("        1012: ERR_ICSReqLength_BadFormat,參數<ICSReqLength>格式錯誤:非數值.");
			System.out.println("        1013: ERR_ICSReqLength_NotMatch,參數<ICSReqLength>的值和<ICSReq>的長度不同.");
			System.out.println("        1014: ERR_Signature_NotFound,取出<Signature>參數失敗.");
			System.out.println("        1015: ERR_Signature_BadFormat,參數<Signature>格式錯誤,無法從HEX格式轉成binary值.");
			System.out.println("        1020: ERR_ClientID_Incorrect,系統不認可的ClientID,系統無此ClientID的資訊.");
			System.out.println("        1021: ERR_Verify_Signature_Fail,檢驗client端所做的簽章失敗.");
			System.out.println("        1022: ERR_ConnectDB_Fail,連線到資料庫失敗.");
			System.out.println("        1023: ERR_Verify_Validity_Fail,檢驗client端憑證的效期失敗.");
			// The first digit gives the field kind and the last four give the entry number, so
			// 30012 means the SN of entry 12 failed.
			System.out.println("        超過10000以上的:");
			System.out.println("          1xxxx: ERR_Rec_n_Fail,取出第 xxxx 行<Rec>參數失敗(找不到第XXXX筆資料).");
			System.out.println("          2xxxx: ERR_ID_n_Fail,取出第 xxxx 個<ID>參數失敗,或資料錯誤,或不是流水號.");
			System.out.println("          3xxxx: ERR_SN_n_Fail,取出第 xxxx 個<SN>參數失敗,或資料錯誤.");
			System.out.println("          4xxxx: ERR_SSID_n_Fail,取出第 xxxx 個<SSID>參數失敗,或資料錯誤.");
		}
		else if (iRet == -2)  // 收到Server錯誤訊息, 不能解析
		{
			System.out.println(" API 執行完畢, 收到Server回應錯誤訊息, 但無法解析Server回應的錯誤碼");
		}
		else if (iRet == -3) // 收不到Server的回應
		{
			System.out.println(" 收不到Server的回應.");
		}
		else if (iRet == -4) // SSL通道有誤
		{
			// A negative code below -4 matches no branch, so only the return-value line printed
			// before the branches appears, without a trailing newline.
			System.out.println(" SSL通道建立失敗或收送資料有誤");
		}
	}
}
