/*
 * Sends an emergency SMS to each given number, with a body built from a string resource filled
 * with a map link and location text. The location text comes from the most accurate last-known fix
 * across the GPS and network providers. Without location permission, or with no cached fix, a
 * fallback phrase is used and the link carries no query. The result is true when at least one send
 * call returned without throwing.
 */
package dev.allenor.savebutton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

/** Fires the alert: gets the last known location and texts all saved contacts by SMS. */
object AlertHelper {
    fun sendAlert(ctx: Context, contacts: List<String>): Boolean {
        // Nothing is sent and false is returned when there are no contacts or SMS permission is
        // missing.
        if (contacts.isEmpty()) return false
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val locStr = locationText(ctx)
        val body = ctx.getString(R.string.sms_template, mapsUrl(locStr), locStr)
        // API 31 and later get SmsManager from the system service; older versions use the
        // deprecated default instance.
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(SmsManager::class.java)
        else @Suppress("DEPRECATION") SmsManager.getDefault()
        var sent = false
        // Each number is tried on its own, so an exception for one still lets the rest get the
        // message.
        for (c in contacts) {
            try {
                sms.sendTextMessage(c, null, body, null, null)
                sent = true
            } catch (e: Exception) { /* keep trying others */ }
        }
        return sent
    }

    private fun locationText(ctx: Context): String {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return "location unavailable"
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        var best: Location? = null
        for (p in providers) {
            try {
                val l = lm.getLastKnownLocation(p) ?: continue
                // A smaller accuracy value is a tighter radius, so a GPS fix at 8 m beats a
                // network fix at 40 m.
                if (best == null || l.accuracy < best.accuracy) best = l
            } catch (e: SecurityException) { }
        }
        return best?.let { "${it.latitude},${it.longitude}" } ?: "location pending"
    }

    /**
     * A comma marks real coordinates: "51.5,-0.12" gives "?q=51.5,-0.12", while the fallback
     * phrases have no comma and get the bare map URL.
     */
    private fun mapsUrl(loc: String): String =
        if (loc.contains(",")) "https://maps.google.com/?q=$loc" else "https://maps.google.com/"
}
