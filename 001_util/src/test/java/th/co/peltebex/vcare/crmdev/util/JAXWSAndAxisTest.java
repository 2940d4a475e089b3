package th.co.peltebex.vcare.crmdev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.axis.client.Stub;
import org.junit.Test;

import th.co.peltebex.vcare.crmdev.util.axis.AxisUtils;

public class JAXWSAndAxisTest {

	/** Answers with the Authorization header the call carried. */
	@WebServiceProvider(serviceName = "EchoService", portName = "EchoPort", targetNamespace = "urn:test")
	@ServiceMode(javax.xml.ws.Service.Mode.PAYLOAD)
	public static class AuthorizationEcho implements Provider<Source> {
		@Resource
		WebServiceContext context;

		@SuppressWarnings("unchecked")
		public Source invoke(Source request) {
			Map<String, List<String>> headers = (Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
			List<String> auth = headers.get("Authorization");
			return new StreamSource(new StringReader("<auth xmlns=\"urn:test\">" + (auth == null ? "none" : auth.get(0)) + "</auth>"));
		}
	}

	@Test
	public void jaxwsUtilsConfiguresAPort() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String address = "http://localhost:" + port + "/echo";
		Endpoint endpoint = Endpoint.publish(address, new AuthorizationEcho());
		try {
			QName portName = new QName("urn:test", "EchoPort");
			Service service = Service.create(new QName("urn:test", "EchoService"));
			service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, address);
			Dispatch<Source> dispatch = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);

			JAXWSUtils utils = new JAXWSUtils();
			utils.setBasicAuthentication(dispatch, "apiuser", "secret");
			StringWriter reply = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(
					dispatch.invoke(new StreamSource(new StringReader("<ping xmlns=\"urn:test\"/>"))), new StreamResult(reply));
			assertTrue(reply.toString(), reply.toString().contains(">Basic YXBpdXNlcjpzZWNyZXQ=</auth>"));

			SSLSocketFactory factory = new SSLTrustManager().getSSLSocketFactory();
			utils.setSSLSocketFactory(dispatch, factory);
			utils.setConnectTimeout(dispatch, 1500);
			utils.setReadTimeout(dispatch, 2500);
			Map<String, Object> context = dispatch.getRequestContext();
			assertEquals(factory, context.get("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory"));
			assertTrue(context.get("com.sun.xml.internal.ws.transport.https.client.hostname.verifier") instanceof AllowAllHostnameVerifier);
			assertEquals(1500, context.get("com.sun.xml.internal.ws.connect.timeout"));
			assertEquals(2500, context.get("com.sun.xml.internal.ws.request.timeout"));

			utils.setBasicAuthentication("not a port", "x", "y");
			utils.setReadTimeout(null, 1);
		} finally {
			endpoint.stop();
		}
	}

	@Test
	public void axisUtilsSetsCredentialsAndTimeoutOnAStub() {
		Stub stub = new Stub() {
		};
		AxisUtils utils = new AxisUtils();
		utils.setBasicAuthenticate(stub, "apiuser", "secret");
		utils.setTimeout(stub, 3000);
		assertEquals("apiuser", stub.getUsername());
		assertEquals("secret", stub.getPassword());
		assertEquals(3000, stub.getTimeout());
		utils.setBasicAuthenticate(null, "x", "y");
		utils.setTimeout(null, 1);
	}
}
