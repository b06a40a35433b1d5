/*
 * Drives the main screen. It restores the three contact fields from Prefs and writes them back on
 * save, opens FakeCallActivity, and turns a held touch on the big button into an alert. A press
 * schedules fireAlert after holdMs and starts a vibration pulse loop, both on the same main-thread
 * handler. Release or cancel clears the holding flag and every pending callback, so a short tap
 * never sends. Permissions are requested on start and again before each fake call.
 */
package dev.allenor.savebutton

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

/**
 * Main screen:
 *   - HOLD the big button for ~2 seconds -> the SMS alert fires
 *   - edit and save the alert contacts, or start a fake call.
 *
 * The button works by regular touch, never a gesture.
 */
class MainActivity : AppCompatActivity() {

    /**
     * All delayed work runs on this handler, including the alert timer and the pulse loop;
     * cancelHold removes everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var holdButton: TextView
    private lateinit var status: TextView
    private lateinit var holdRing: View

    private val holdMs = 2200L
    private var downAt = 0L
    /**
     * The flag guards both the delayed fire and the pulse chain, and both cancelHold and fireAlert
     * clear it.
     */
    private var holding = false

    /**
     * The grant result is not acted on here; AlertHelper checks the permissions again at send
     * time.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        holdButton = findViewById(R.id.holdButton)
        status = findViewById(R.id.status)
        holdRing = findViewById(R.id.holdRing)

        // contact fields
        val (c1, c2, c3) = Prefs.loadContactFields(this)
        findViewById<EditText>(R.id.contact1).setText(c1)
        findViewById<EditText>(R.id.contact2).setText(c2)
        findViewById<EditText>(R.id.contact3).setText(c3)
        findViewById<MaterialButton>(R.id.saveContacts).setOnClickListener {
            Prefs.saveContacts(this,
                findViewById<EditText>(R.id.contact1).text.toString(),
                findViewById<EditText>(R.id.contact2).text.toString(),
                findViewById<EditText>(R.id.contact3).text.toString())
            Toast.makeText(this, "Contacts saved", Toast.LENGTH_SHORT).show()
        }

        // fake call
        findViewById<MaterialButton>(R.id.fakeCallBtn).setOnClickListener {
            ensurePerms()
            startActivity(Intent(this, FakeCallActivity::class.java))
        }

        // ---- THE BIG HOLD BUTTON: plain touch, no gestures ----
        holdButton.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> startHold()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cancelHold()
            }
            // Returning true consumes every event, so this view receives the UP or CANCEL that
            // ends the hold; moves are ignored, so the hold continues while the finger stays down.
            true
        }

        ensurePerms()
    }

    /**
     * Only missing permissions are collected, and no request is launched when all are granted.
     */
    private fun ensurePerms() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.SEND_SMS)
        // Android 12+ ignores a fine request without coarse, and the user may grant only coarse.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            // When fine is missing, both fine and coarse are requested, even if coarse is already
            // granted.
            needed.addAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.POST_NOTIFICATIONS)
        if (needed.isNotEmpty()) permLauncher.launch(needed.toTypedArray())
    }

    private fun startHold() {
        holding = true
        downAt = System.currentTimeMillis()
        status.text = getString(R.string.holding)
        holdRing.alpha = 0.8f
        pulseRing()
        // For example, a press at 0 ms and a release at 1500 ms removes this callback, while
        // holding to 2200 ms fires the alert.
        handler.postDelayed({
            if (holding) fireAlert()
        }, holdMs)
    }

    private fun cancelHold() {
        holding = false
        // The null token clears the pending fire and the next pulse together.
        handler.removeCallbacksAndMessages(null)
        holdRing.alpha = 0.35f
        // Status is cleared only while it still shows the holding text, so a sent or failed result
        // stays visible after release.
        if (status.text == getString(R.string.holding)) status.text = ""
    }

    /**
     * Gives a 40 ms buzz every 350 ms; a full 2200 ms hold buzzes at 0, 350, … 2100, which is
     * seven pulses.
     */
    private fun pulseRing() {
        if (!holding) return
        // short vibration repeated while the button is held
        val vib = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vib.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
        handler.postDelayed({ pulseRing() }, 350)
    }

    private fun fireAlert() {
        // Clearing the flag first makes the already-posted pulse return early, and a later release
        // only resets the visuals.
        holding = false
        holdRing.alpha = 0.35f
        val contacts = Prefs.contacts(this)
        // With no saved contacts, the user is told and no SMS or chime follows.
        if (contacts.isEmpty()) {
            status.text = getString(R.string.need_contacts)
            Toast.makeText(this, R.string.need_contacts, Toast.LENGTH_LONG).show()
            return
        }
        val ok = AlertHelper.sendAlert(this, contacts)
        status.text = getString(if (ok) R.string.alert_sent else R.string.alert_failed)
        // chime
        try {
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play()
        } catch (e: Exception) { }
    }
}
