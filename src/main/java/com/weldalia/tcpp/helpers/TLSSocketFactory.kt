/*
 * Builds a TLS socket factory whose trust manager accepts a server only when the public key of the
 * first certificate in its chain, written as lowercase hex of its encoded bytes, equals the key
 * given to the constructor. Every socket method hands off to the factory of that one SSLContext,
 * so all sockets made by this class use the same check.
 */
package com.weldalia.tcpp.helpers

import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/** TLS socket factory that trusts a server only if its public key (hex of the DER encoding) is the pinned key. */
class TLSSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor(key: String) :
    SSLSocketFactory() {
    /**
     * init takes no key managers and the default random source; only the trust manager below is
     * installed.
     */
    private val factory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(object : X509TrustManager {
            // Client certificates are refused outright; this factory only makes client sockets.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Each byte becomes two lowercase hex digits with no separator; for example, bytes
                // 0x0A and 0xFF give "0aff". The constructor key must use the same lowercase form,
                // and only chain[0] is compared.
                if (chain[0].publicKey.encoded.joinToString("") { "%02x".format(it) } != key) throw CertificateException()
            }

            // An empty issuer list names no certificate authority to a server that asks for a
            // client certificate.
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }), null)
    }.socketFactory

    override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites
    override fun createSocket(): Socket = factory.createSocket()
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = factory.createSocket(s, host, port, autoClose)
    override fun createSocket(host: String, port: Int): Socket = factory.createSocket(host, port)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        factory.createSocket(host, port, localHost, localPort)
    override fun createSocket(host: InetAddress, port: Int): Socket = factory.createSocket(host, port)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        factory.createSocket(address, port, localAddress, localPort)
}
