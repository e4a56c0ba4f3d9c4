package tw.com.norvato.ics;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class IPHostNameVerifier implements HostnameVerifier{
    /**
     * Verify that the host name is an acceptable match with the server's
     * authentication scheme.
     *
     * @param hostName the host name
     * @param session  SSLSession used on the connection to host
     * @return true if the host name is acceptable
     */
    @Override
    public boolean verify(String hostName, SSLSession session) {
        // The requested name must equal the session's peer host exactly, case included, before the
        // certificate is examined.
        if( hostName.compareTo(session.getPeerHost()) != 0){
            return false;
        }
        try {
            // Index 0 of the chain is the peer's own certificate.
            String DN = ((java.security.cert.X509Certificate) session.getPeerCertificates()[0]).getSubjectDN().toString();
            System.out.println(DN);
            // Only the first "CN=" in the DN is used.
            int start = DN.indexOf("CN=");
            if(start == -1)
                return false;
            // the CN value runs up to the next attribute separator, or to the end of the DN
            int end = DN.indexOf(',', start);
            if(end == -1)
                end = DN.length();
            // Skip the three characters of "CN="; for "CN=host,O=x", start 0 and end 7 give
            // "host".
            String CN = DN.substring(start + 3, end);
            if(hostName.equalsIgnoreCase(CN.trim())){
                return true;
            }else{
                return false;
            }
        } catch (SSLPeerUnverifiedException ex) {
            ex.printStackTrace();
        }
        // Reached only when the peer is unverified.
        return false;
    }
    
}
