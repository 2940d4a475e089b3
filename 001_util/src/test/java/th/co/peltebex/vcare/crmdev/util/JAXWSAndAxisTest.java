/*
 * Checks the two SOAP client helpers against local servers. A JAX-WS provider echoes the
 * Authorization header it received, so a Dispatch set up through JAXWSUtils shows the Basic
 * credentials that went over the wire; its request context then shows the SSL factory, hostname
 * verifier and timeout entries the helper sets. An Axis stub in WSDL2Java form calls a JDK
 * HttpServer that echoes the same header inside a SOAP response, proving that AxisUtils's
 * credentials and timeout reach the call. Both helpers are also given a string or null as the
 * target and must return without throwing.
 */
package th.co.peltebex.vcare.crmdev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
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

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import th.co.peltebex.vcare.crmdev.util.axis.AxisUtils;

public class JAXWSAndAxisTest {

	/** Answers with the Authorization header the call carried. */
	@WebServiceProvider(serviceName = "EchoService", portName = "EchoPort", targetNamespace = "urn:test")
	@ServiceMode(javax.xml.ws.Service.Mode.PAYLOAD)
	public static class AuthorizationEcho implements Provider<Source> {
		/**
		 * Injected by the JAX-WS runtime when the endpoint is published; it gives access to the
		 * current request's HTTP headers.
		 */
		@Resource
		WebServiceContext context;

		@SuppressWarnings("unchecked")
		public Source invoke(Source request) {
			// The header map gives each name its list of values; only the first Authorization
			// value is echoed, or "none" when the header is absent.
			Map<String, List<String>> headers = (Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
			List<String> auth = headers.get("Authorization");
			return new StreamSource(new StringReader("<auth xmlns=\"urn:test\">" + (auth == null ? "none" : auth.get(0)) + "</auth>"));
		}
	}

	@Test
	public void jaxwsUtilsConfiguresAPort() throws Exception {
		int port;
		// Binding port 0 picks a free port; the socket is closed before publishing so the endpoint
		// can bind to it.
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
			// apiuser:secret encodes in Base64 to YXBpdXNlcjpzZWNyZXQ=, which the echo must return
			// after the Basic prefix.
			utils.setBasicAuthentication(dispatch, "apiuser", "secret");
			StringWriter reply = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(
					dispatch.invoke(new StreamSource(new StringReader("<ping xmlns=\"urn:test\"/>"))), new StreamResult(reply));
			assertTrue(reply.toString(), reply.toString().contains(">Basic YXBpdXNlcjpzZWNyZXQ=</auth>"));

			// A factory from SSLTrustManager, whose trust manager accepts any chain.
			SSLSocketFactory factory = new SSLTrustManager().getSSLSocketFactory();
			utils.setSSLSocketFactory(dispatch, factory);
			utils.setConnectTimeout(dispatch, 1500);
			utils.setReadTimeout(dispatch, 2500);
			Map<String, Object> context = dispatch.getRequestContext();
			// The keys are the JAX-WS property names of the runtime bundled with the JDK, so these
			// checks are tied to that runtime.
			assertEquals(factory, context.get("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory"));
			// Along with the factory, the helper stores HttpsURLConnection's default hostname
			// verifier.
			assertEquals(HttpsURLConnection.getDefaultHostnameVerifier(), context.get("com.sun.xml.internal.ws.transport.https.client.hostname.verifier"));
			// The connect timeout and read timeout go under the connect and request timeout keys.
			assertEquals(1500, context.get("com.sun.xml.internal.ws.connect.timeout"));
			assertEquals(2500, context.get("com.sun.xml.internal.ws.request.timeout"));

			// A target that is not a port, or is null, is ignored rather than causing an
			// exception.
			utils.setBasicAuthentication("not a port", "x", "y");
			utils.setReadTimeout(null, 1);
		} finally {
			endpoint.stop();
		}
	}

	/** An Axis stub in the form WSDL2Java writes one, for an RPC operation that returns a string. */
	static class WhoAmIStub extends Stub {
		WhoAmIStub(URL endpoint) {
			// Sets the protected Stub fields that WSDL2Java constructors set; a service is needed
			// for _createCall to work.
			super.cachedEndpoint = endpoint;
			super.service = new org.apache.axis.client.Service();
		}

		String whoAmI() throws RemoteException, ServiceException {
			OperationDesc oper = new OperationDesc();
			oper.setName("whoAmI");
			oper.setReturnType(Constants.XSD_STRING);
			oper.setReturnClass(String.class);
			oper.setReturnQName(new QName("", "return"));
			oper.setStyle(Style.RPC);
			oper.setUse(Use.ENCODED);
			Call call = _createCall();
			// AxisUtils's setters store their values in the stub's cached username, password and
			// timeout fields, so copying them onto the Call is what sends them.
			call.setUsername(cachedUsername);
			call.setPassword(cachedPassword);
			call.setTargetEndpointAddress(cachedEndpoint);
			call.setTimeout(cachedTimeout);
			call.setOperation(oper);
			call.setOperationName(new QName("urn:test", "whoAmI"));
			// An RPC/encoded call with no arguments; the return element is read as an xsd:string.
			return (String) call.invoke(new Object[0]);
		}
	}

	@Test
	public void axisUtilsSetsCredentialsAndTimeoutOnAStub() throws Exception {
		// The response carries the received Authorization header as its return value, so the
		// stub's result is the header itself.
		HttpServer server = LocalHttp.start(exchange -> LocalHttp.respond(exchange, 200, "text/xml",
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<whoAmIResponse xmlns=\"urn:test\"><return>" + exchange.getRequestHeaders().getFirst("Authorization")
				+ "</return></whoAmIResponse></soapenv:Body></soapenv:Envelope>"));
		try {
			WhoAmIStub stub = new WhoAmIStub(new URL(LocalHttp.url(server, "/axis")));
			AxisUtils utils = new AxisUtils();
			utils.setBasicAuthenticate(stub, "apiuser", "secret");
			utils.setTimeout(stub, 3000);
			assertEquals(3000, stub.getTimeout());
			// The 3000 set through AxisUtils is read back from the stub, and the echoed header
			// shows the credentials reached the request as HTTP Basic.
			assertEquals("Basic YXBpdXNlcjpzZWNyZXQ=", stub.whoAmI());
			// A null stub is tolerated by both setters.
			utils.setBasicAuthenticate(null, "x", "y");
			utils.setTimeout(null, 1);
		} finally {
			server.stop(0);
		}
	}
}
