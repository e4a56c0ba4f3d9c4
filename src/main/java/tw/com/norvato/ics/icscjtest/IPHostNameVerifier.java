package tw.com.norvato.ics.icscjtest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** accepts every host name, so an SSL server reached by its IP address passes the host name check
 */

public class IPHostNameVerifier implements HostnameVerifier {
	
	/**
	 * Neither argument is read, so every host name and session gets the same answer.
	 */
	public boolean verify (String hostName, SSLSession session) {
        return true;
    }
};
