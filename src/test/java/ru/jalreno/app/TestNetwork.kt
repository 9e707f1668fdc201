package ru.jalreno.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/** Turns this machine's (Robolectric's) network off or on and tells the registered callbacks. */
fun setOnline(online: Boolean) {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val shadow = shadowOf(cm)
    val info = if (online) {
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    } else null
    shadow.setActiveNetworkInfo(info)
    val network = ShadowNetwork.newInstance(1)
    shadow.networkCallbacks.toList().forEach { if (online) it.onAvailable(network) else it.onLost(network) }
}
