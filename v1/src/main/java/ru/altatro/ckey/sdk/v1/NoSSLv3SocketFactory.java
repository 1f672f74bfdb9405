/*
 * Wraps another SSLSocketFactory and removes SSLv3 from the enabled protocols of each socket it
 * creates. Cipher suite queries go straight to the wrapped factory. Every createSocket overload
 * forwards to the matching delegate call and passes the result through one filtering helper.
 */
package ru.altatro.ckey.sdk.v1;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class NoSSLv3SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    NoSSLv3SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSLSocket instances are returned untouched. setEnabledProtocols is
     * called only when "SSLv3" was actually removed. For example, [SSLv3, TLSv1.2] becomes
     * [TLSv1.2], while [TLSv1.2] is left as is.
     */
    private Socket withoutSSLv3(Socket socket) {
        if (socket instanceof SSLSocket) {
            List<String> protocols = new ArrayList<>(Arrays.asList(((SSLSocket) socket).getEnabledProtocols()));
            if (protocols.remove("SSLv3"))
                ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layered variant that works over an already connected socket; autoClose is passed to the
        // delegate unchanged.
        return withoutSSLv3(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return withoutSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return withoutSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return withoutSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return withoutSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }
}
