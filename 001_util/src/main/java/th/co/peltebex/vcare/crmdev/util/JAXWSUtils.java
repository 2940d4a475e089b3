package th.co.peltebex.vcare.crmdev.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

/**
 * This is a custom object for JAX-WS. You can use to set some configurations before submission.
 *
 * To call these methods, you should get Port binding from JAX-WS Stub first.
 *
 */
public class JAXWSUtils {
    private Logger logger = Logger.getLogger(JAXWSUtils.class);

    /**
     * <p>Set basic authentication information.</p>
     *
     * @param port  JAX-WS Stub binding port.
     * @param userName  User name for basic http authentication.
     * @param password  Password for basic http authentication.
     */
    public void setBasicAuthentication(Object port, String userName, String password){
        if (port instanceof BindingProvider){
            logger.info("Begin setBasicAuthentication");
            final BindingProvider bindingProvider = (BindingProvider)port;
            final Map<String, Object> context = bindingProvider.getRequestContext();
            // User property
            context.put(BindingProvider.USERNAME_PROPERTY, userName);
            context.put(BindingProvider.PASSWORD_PROPERTY, password);
        } else {
            logger.error("Parameter port not instance of BindingProvider.");
        }
    }

    /**
     * <p>Set SSL Socket Factory. An instance of <em>SSLSocketFactory</em> should be passed.</p>
     * <p>For hostname verification, the default verifier of <em>HttpsURLConnection</em> is used.</p>
     *
     * @param port  JAX-WS Stub binding port.
     * @param sslSocketFactory  An instance of javax.net.ssl.<em>SSLSocketFactory</em>.
     */
    public void setSSLSocketFactory(Object port, SSLSocketFactory sslSocketFactory){
        if (port instanceof BindingProvider){
            logger.info("Begin setSSLSocketFactory");
            final BindingProvider bindingProvider = (BindingProvider)port;
            final Map<String, Object> context = bindingProvider.getRequestContext();
            // SSL Socket Factory
            context.put("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory", sslSocketFactory);
            context.put("com.sun.xml.internal.ws.transport.https.client.hostname.verifier", HttpsURLConnection.getDefaultHostnameVerifier());
        } else {
            logger.error("Parameter port not instance of BindingProvider.");
        }
    }

    /**
     * <p>To set whole system bypass SSL verification.</p>
     *
     * @throws KeyManagementException   When key management on SSL failed.
     * @throws NoSuchAlgorithmException When <em>SSLContext</em> failed.
     */
    public void setBypassSSL() throws KeyManagementException, NoSuchAlgorithmException {
        logger.info("Begin setBypassSSL");
        final SSLTrustManager sslTrustManager = new SSLTrustManager();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslTrustManager.getSSLSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new AllowAllHostnameVerifier());
    }

    /**
     * <p>to set connection timeout in milliseconds.</p>
     *
     * @param port  JAX-WS Stub binding port.
     * @param timeout Connection timeout.
     */
    public void setConnectTimeout(Object port, int timeout){
        if (port instanceof BindingProvider){
            logger.info("Begin setConnectTimeout");
            final BindingProvider bindingProvider = (BindingProvider)port;
            final Map<String, Object> context = bindingProvider.getRequestContext();
            // Connection Timeout
            context.put("com.sun.xml.internal.ws.connect.timeout", timeout);
        } else {
            logger.error("Parameter port not instance of BindingProvider.");
        }
    }

    /**
     * <p>To set read timeout for communicate with remote service.</p>
     *
     * @param port  JAX-WS Stub binding port.
     * @param timeout Read timeout in millisecond.
     */
    public void setReadTimeout(Object port, int timeout){
        if (port instanceof BindingProvider){
            logger.info("Begin setReadTimeout");
            final BindingProvider bindingProvider = (BindingProvider)port;
            final Map<String, Object> context = bindingProvider.getRequestContext();
            // Request Timeout
            context.put("com.sun.xml.internal.ws.request.timeout", timeout);
        } else {
            logger.error("Parameter port not instance of BindingProvider.");
        }
    }
}
