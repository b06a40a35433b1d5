/*
 * Persists three contact strings and a caller name in one private SharedPreferences file under
 * fixed keys.
 */
package dev.allenor.savebutton

import android.content.Context

/** Stores the 3 alert contacts and the fake-caller name. */
object Prefs {
    private const val FILE = "savebutton"
    private const val K1 = "c1"
    private const val K2 = "c2"
    private const val K3 = "c3"
    private const val K_CALLER = "caller"

    /**
     * Values are trimmed and blanks are dropped, keeping the c1 to c3 order; " 555 ", "", "777"
     * gives ["555","777"].
     */
    fun contacts(ctx: Context): List<String> {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return listOf(
            p.getString(K1, "")?.trim() ?: "",
            p.getString(K2, "")?.trim() ?: "",
            p.getString(K3, "")?.trim() ?: ""
        ).filter { it.isNotEmpty() }
    }

    /**
     * Input is trimmed before storing, and apply writes asynchronously.
     */
    fun saveContacts(ctx: Context, c1: String, c2: String, c3: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(K1, c1.trim())
            .putString(K2, c2.trim())
            .putString(K3, c3.trim())
            .apply()
    }

    /**
     * Returns the raw values with blanks kept, so each edit field keeps its own slot.
     */
    fun loadContactFields(ctx: Context): Triple<String, String, String> {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return Triple(
            p.getString(K1, "") ?: "",
            p.getString(K2, "") ?: "",
            p.getString(K3, "") ?: ""
        )
    }

    /**
     * Falls back to "Nephew" when no caller name is stored.
     */
    fun fakeCaller(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(K_CALLER, "Nephew") ?: "Nephew"
}
