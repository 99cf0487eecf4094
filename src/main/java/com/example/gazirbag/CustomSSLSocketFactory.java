/*
 * Wraps the platform's TLSv1.2 socket factory and passes every call through to it. It changes only
 * the sockets it returns: any that is an SSLSocket is limited to TLSv1.2 before the caller gets
 * it. getSSLSocketFactory is the only way to build one, since the constructor is private.
 */
package com.example.gazirbag;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A socket factory whose sockets enable TLS 1.2. MainActivity installs it below API 29 only.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    private CustomSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslContext.init(null, null, null);
            return new CustomSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Turns a failure of getInstance or init into an unchecked exception, so callers need
            // no checked handling.
            throw new RuntimeException(e);
        }
    }

    private Socket enableTls(Socket socket) {
        // Sockets that are not SSLSockets come back unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    /**
     * These overloads differ only in the arguments passed to the delegate; each result goes
     * through enableTls.
     */
    @Override public Socket createSocket() throws IOException { return enableTls(delegate.createSocket()); }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose)); }
    @Override public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort)); }
}
