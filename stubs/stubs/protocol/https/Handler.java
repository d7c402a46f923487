// Stand-in setting for Google's host: the JDK finds this https handler through
// -Djava.protocol.handler.pkgs=stubs.protocol. Requests for www.googleapis.com go as plain http to
// the host:port in the system property "drive.stub.address" (read on each call), where the Drive
// stand-in server listens; every other https URL goes to the JDK's own handler.
package stubs.protocol.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	public static final String ADDRESS_PROPERTY = "drive.stub.address";
	private static final String GOOGLE_HOST = "www.googleapis.com";
	private static URLStreamHandler jdkHandler;

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return openConnection(url, null);
	}

	@Override
	protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
		String address = System.getProperty(ADDRESS_PROPERTY);
		URL target = address != null && GOOGLE_HOST.equals(url.getHost())
				? new URL("http://" + address + url.getFile())
				: new URL(null, url.toExternalForm(), jdkHandler());
		return proxy == null ? target.openConnection() : target.openConnection(proxy);
	}

	private static synchronized URLStreamHandler jdkHandler() throws IOException {
		if (jdkHandler == null) {
			try {
				jdkHandler = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
						.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IOException("The JDK's https handler is out of reach", e);
			}
		}
		return jdkHandler;
	}
}
