package app.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import core.AppContext

/** Tells whether the device is online, following the default network. */
class NetworkMonitor {
    var isConnected = false
        private set

    fun start() {
        val connectivity = AppContext.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isConnected = connectivity.activeNetwork != null
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isConnected = true
            }

            override fun onLost(network: Network) {
                isConnected = false
            }
        })
    }
}
