/*
 * Builds an Apache HttpClient whose connection manager knows two schemes: plain sockets for http
 * on port 80, and for https on port 443 a socket factory of its own. That factory first opens and
 * connects a plain socket, then wraps it in TLS using a socket factory from an SSLContext set up
 * with its own trust manager. The int constructor writes one timeout into both the connect and the
 * socket-read parameters. connectSocket reads those same parameters back, so both limits also
 * apply to https connections. DefaultHttpClient calls createClientConnectionManager when it first
 * needs a connection manager, and that is where the registry is built.
 */
package com.zentatia.docbookandroid.rest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient for the app's own server: it trusts the certificate the server presents, whoever
 * signed it. The int constructor sets both the connect and the read timeout in milliseconds.
 */
public class TrustedHttpClient extends DefaultHttpClient {

	public TrustedHttpClient() {
		super();
	}

	public TrustedHttpClient(int timeout) {
		// A timeout of 0 means no limit for both settings, as HttpConnectionParams and
		// java.net.Socket treat zero.
		this();
		HttpConnectionParams.setConnectionTimeout(getParams(), timeout);
		HttpConnectionParams.setSoTimeout(getParams(), timeout);
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TrustingSocketFactory()));
		// BasicClientConnectionManager manages a single connection, so one client instance serves
		// one request at a time.
		return new BasicClientConnectionManager(registry);
	}

	private static class TrustingSocketFactory implements SchemeLayeredSocketFactory {
		private final javax.net.ssl.SSLSocketFactory mFactory;

		TrustingSocketFactory() {
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { trustAll }, null);
				mFactory = context.getSocketFactory();
			} catch (GeneralSecurityException e) {
				// A missing TLS provider or a failed init becomes an unchecked error from the
				// constructor, so createClientConnectionManager needs to declare no checked
				// exception.
				throw new IllegalStateException(e);
			}
		}

		public Socket createSocket(HttpParams params) throws IOException {
			return new Socket();
		}

		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local,
				HttpParams params) throws IOException {
			// A null socket gets a fresh one, so this works whether or not createSocket was called
			// first.
			Socket sock = socket != null ? socket : new Socket();
			if (local != null) {
				sock.bind(local);
			}
			// The connect uses the connection timeout. The read timeout is set on the plain socket
			// before it is wrapped in TLS.
			sock.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// The remote host name and port are passed to the TLS layer along with the connected
			// socket.
			return createLayeredSocket(sock, remote.getHostName(), remote.getPort(), params);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException {
			// The final true makes closing the TLS socket also close the plain socket beneath it.
			return mFactory.createSocket(socket, target, port, true);
		}

		public boolean isSecure(Socket sock) {
			return true;
		}
	}
}
