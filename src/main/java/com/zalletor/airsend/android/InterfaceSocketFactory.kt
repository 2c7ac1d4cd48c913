package com.zalletor.airsend.android

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.UnknownHostException

import javax.net.SocketFactory

class InterfaceSocketFactory(
    private val localAddress: InetAddress,
) : SocketFactory() {
    companion object {
        /**
         * Create a SocketFactory from a local IP or network interface, by name.
         */
        fun byName(ipOrInterface: String): SocketFactory? {
            // Tries the text as an IP or host name first. Only if that fails is it taken as an
            // interface name, using that interface's first address.
            val address = try {
                InetAddress.getByName(ipOrInterface)
            } catch (_: UnknownHostException) {
                // Returns null when no interface has this name, or it has no address.
                NetworkInterface.getByName(ipOrInterface)?.inetAddresses?.toList()?.firstOrNull() ?: return null
            }
            return InterfaceSocketFactory(address)
        }
    }

    private val systemFactory = getDefault()

    override fun createSocket(): Socket =
        systemFactory.createSocket().also {
            // Port 0 lets the system pick a free local port. A failed bind closes the socket.
            try {
                it.bind(InetSocketAddress(localAddress, 0))
            } catch (e: IOException) {
                it.close()
                throw e
            }
        }

    override fun createSocket(
        host: String,
        port: Int,
    ): Socket =
        systemFactory.createSocket(host, port, localAddress, 0)

    override fun createSocket(
        address: InetAddress,
        port: Int,
    ): Socket =
        systemFactory.createSocket(address, port, localAddress, 0)

    /**
     * These overloads use the caller's local address and port, not localAddress.
     */
    override fun createSocket(
        host: String,
        port: Int,
        localAddr: InetAddress,
        localPort: Int,
    ): Socket = systemFactory.createSocket(host, port, localAddr, localPort)

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddr: InetAddress,
        localPort: Int,
    ): Socket = systemFactory.createSocket(address, port, localAddr, localPort)
}
