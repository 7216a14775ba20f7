/*
 * Builds the HTTP client for the main URL on Apache's DefaultHttpClient, with https sockets made
 * from its own TLS context. The constructor creates that context from the trust managers of
 * TrustManagerFactory and turns any setup failure into ClientSideException.
 * createClientConnectionManager registers plain http on port 80 and an https scheme on port 443.
 * That scheme's sockets connect first, then wrap the connection in TLS with HTTPS host-name
 * checking and finish the handshake before they are handed back.
 */
package net.belnetec.androidsdk.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.belnetec.androidsdk.common.exceptions.ClientSideException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The client for the main URL: its https connections trust what TrustManagerFactory gives and
 * check the host name. The https scheme is built on javax.net.ssl, because the platform's own
 * org.apache.http.conn.ssl classes shadow the library's.
 */
public class HttpClient extends DefaultHttpClient {
    /**
     * The field is read only when a socket is layered, not when the scheme is registered.
     */
    private final SSLSocketFactory _ssl;

    public HttpClient(HttpParams params) throws ClientSideException {
        super(params);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, TrustManagerFactory.getTrustManagers(), new SecureRandom());
            _ssl = context.getSocketFactory();
        } catch (GeneralSecurityException ex) {
            // GeneralSecurityException covers both a TLS protocol that is not available and a
            // failed init.
            throw new ClientSideException("Can't set up https: " + ex);
        }
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, new SchemeLayeredSocketFactory() {
            public Socket createSocket(HttpParams params) {
                return new Socket();
            }

            public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
                // A null sock means createSocket was not used, so a fresh unconnected socket is
                // made here.
                Socket socket = sock != null ? sock : new Socket();
                if (local != null)
                    socket.bind(local);
                // Timeouts come from the client's HttpParams: the read timeout is set before
                // connecting, and the connect uses the connection timeout. A value of 0 in either
                // means waiting without limit.
                socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
                socket.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
                // The host name comes from the HttpHost inside the address, so certificate
                // checking uses the name the request gave rather than a resolved address; the cast
                // needs the connection manager to pass an HttpInetSocketAddress.
                return createLayeredSocket(socket, ((HttpInetSocketAddress) remote).getHttpHost().getHostName(), remote.getPort(), params);
            }

            // Every socket made by this scheme is reported as secure.
            public boolean isSecure(Socket sock) {
                return true;
            }

            public Socket createLayeredSocket(Socket sock, String target, int port, HttpParams params) throws IOException {
                // autoClose is true, so closing the TLS socket also closes the plain socket
                // beneath it.
                SSLSocket socket = (SSLSocket) _ssl.createSocket(sock, target, port, true);
                SSLParameters sslParams = socket.getSSLParameters();
                // The "HTTPS" algorithm makes the handshake check the server certificate against
                // the target host name, which the socket factory alone does not do.
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(sslParams);
                // The handshake runs at once, so a bad certificate or a wrong host name fails here
                // as an IOException rather than at the first write.
                socket.startHandshake();
                return socket;
            }
        }));
        // BasicClientConnectionManager manages a single connection at a time.
        return new BasicClientConnectionManager(registry);
    }
}
