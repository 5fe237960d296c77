// Stand-in for the device's VPN layer under Robolectric: a shadow of VpnService.Builder. Robolectric
// has no network stack for a tunnel (addAddress needs Android's own InetAddress parsing), so the
// addresses, routes and DNS servers are accepted as given and establish() hands back one end of a
// pipe as the TUN descriptor. No packets are moved. Registered in robolectric.properties.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Discards addresses, routes and DNS servers without the checks Android makes; establish() returns
 * a pipe's read end, not a TUN interface.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
