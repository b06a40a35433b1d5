/*
 * Robolectric tests drive the main screen, the hold-to-alert button, contact storage and the
 * fake-call screen through real views and shadowed system services. A custom SmsManager shadow
 * appends every sent text to one shared list, which the @Before hook empties so each test starts
 * with no texts. Tests launch MainActivity from the package's launch intent, dispatch touches to
 * the hold button and advance the main looper by exact milliseconds to land on either side of each
 * timer. Location fixes are planted as last-known locations, and permissions are granted or denied
 * per test to steer AlertHelper down each branch.
 */
package dev.allenor.savebutton

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.SystemClock
import android.telephony.SmsManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Robolectric's SmsManager keeps only the last text; this one keeps every (number, body). */
@Implements(SmsManager::class)
class AllTextsShadow : ShadowSmsManager() {
    @Implementation
    override fun sendTextMessage(to: String?, sc: String?, body: String?, sent: PendingIntent?, delivered: PendingIntent?) {
        // Calling the superclass first keeps Robolectric's own last-message record working
        // alongside this full list.
        super.sendTextMessage(to, sc, body, sent, delivered)
        texts += to to body
    }
    /**
     * The list lives in the companion, so it is shared by every test and grows across them unless
     * cleared.
     */
    companion object { val texts = mutableListOf<Pair<String?, String?>>() }
}

/**
 * The Config registers the shadow, so every SmsManager send in these tests is recorded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AllTextsShadow::class])
class SaveButtonTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sms = Manifest.permission.SEND_SMS
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

    @Before fun clear() = AllTextsShadow.texts.clear()

    /**
     * Checks that the launcher entry resolves to MainActivity before building it, so a wrong
     * launcher fails here; setup() takes the activity through create, start and resume.
     */
    private fun main(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Sends a touch event stamped with the current uptime straight to holdButton, so its touch
     * handling sees a press or release as from a finger.
     */
    private fun MainActivity.touch(action: Int) = findViewById<View>(R.id.holdButton)
        .dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0f, 0f, 0))
    /**
     * Moves the looper clock forward by ms and runs every task now due; this is how tests cross
     * the hold and answer delays.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    /**
     * Longitude is always 2.5, so only latitude shows which provider's fix was chosen; a smaller
     * accuracy value means a tighter fix.
     */
    private fun fix(provider: String, lat: Double, accuracy: Float) = shadowOf(app.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(provider, Location(provider).apply { latitude = lat; longitude = 2.5; this.accuracy = accuracy })

    @Test fun mainScreenShowsStoredContactsAndAsksForPermissions() {
        Prefs.saveContacts(app, "111", "", "333")
        val a = main()
        assertEquals(listOf("111", "", "333"), listOf(R.id.contact1, R.id.contact2, R.id.contact3).map { a.text(it) })
        assertEquals(setOf(sms, fine, coarse, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toSet())
    }

    /**
     * The padded inputs and the empty second slot show that saving trims numbers and drops blanks,
     * and a fresh activity reads them back.
     */
    @Test fun saveKeepsTrimmedNumbersInSlotOrder() {
        val a = main()
        a.findViewById<EditText>(R.id.contact1).setText(" 111 ")
        a.findViewById<EditText>(R.id.contact3).setText("333 ")
        a.findViewById<View>(R.id.saveContacts).performClick()
        assertEquals("Contacts saved", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("111", "333"), Prefs.contacts(app))
        assertEquals("111", main().text(R.id.contact1))
    }

    /**
     * GPS gives latitude 1.5 at 50 m and network gives 3.5 at 10 m, so the 10 m fix wins and the
     * link reads q=3.5,2.5. The blank second contact gets no text, and each saved number gets
     * exactly one.
     */
    @Test fun holdTextsEveryContactTheMoreAccurateFixOnce() {
        shadowOf(app).grantPermissions(sms, fine)
        Prefs.saveContacts(app, "111", " ", "333")
        fix(LocationManager.GPS_PROVIDER, 1.5, 50f)
        fix(LocationManager.NETWORK_PROVIDER, 3.5, 10f)
        val a = main()
        a.touch(MotionEvent.ACTION_DOWN)
        assertEquals(app.getString(R.string.holding), a.text(R.id.status))
        // Nothing is sent at 2199 ms; alertBranches shows the alert runs at 2200 ms.
        idle(2199)
        assertTrue(AllTextsShadow.texts.isEmpty())
        idle(5000)
        val body = app.getString(R.string.sms_template, "https://maps.google.com/?q=3.5,2.5", "3.5,2.5")
        // Under 160 characters, the body fits in a single SMS part.
        assertTrue(body.length < 160)
        assertEquals(listOf("111" to body, "333" to body), AllTextsShadow.texts)
        assertEquals(app.getString(R.string.alert_sent), a.text(R.id.status))
    }

    /**
     * Releasing at 2000 ms, short of 2200, cancels the alert: even after 5000 more ms the status
     * stays empty and nothing is sent.
     */
    @Test fun releaseBeforeTheHoldEndsSendsNothing() {
        shadowOf(app).grantPermissions(sms, fine)
        Prefs.saveContacts(app, "111", "", "")
        val a = main()
        a.touch(MotionEvent.ACTION_DOWN)
        idle(2000)
        a.touch(MotionEvent.ACTION_UP)
        idle(5000)
        assertEquals("", a.text(R.id.status))
        assertTrue(AllTextsShadow.texts.isEmpty())
    }

    /**
     * Steps share state: contacts stay saved and granted permissions stack. No contacts gives
     * need_contacts in both status and toast, and contacts without SMS permission give
     * alert_failed.
     */
    @Test fun alertBranches() {
        val a = main()
        a.touch(MotionEvent.ACTION_DOWN); idle(2200)
        assertEquals(app.getString(R.string.need_contacts), a.text(R.id.status))
        assertEquals(app.getString(R.string.need_contacts), ShadowToast.getTextOfLatestToast())

        Prefs.saveContacts(app, "111", "", "")
        a.touch(MotionEvent.ACTION_DOWN); idle(2200)
        assertEquals(app.getString(R.string.alert_failed), a.text(R.id.status))
        assertTrue(AllTextsShadow.texts.isEmpty())

        shadowOf(app).grantPermissions(sms)
        // With SMS but no location permission, the empty contact is skipped and the text carries
        // the bare link with location unavailable.
        assertTrue(AlertHelper.sendAlert(app, listOf("", "333")))
        val bare = "https://maps.google.com/"
        assertEquals(listOf("333" to app.getString(R.string.sms_template, bare, "location unavailable")), AllTextsShadow.texts)

        shadowOf(app).grantPermissions(fine)
        // With fine permission but no fix planted, the text says location pending.
        AlertHelper.sendAlert(app, listOf("111"))
        assertEquals("111" to app.getString(R.string.sms_template, bare, "location pending"), AllTextsShadow.texts.last())

        // Coarse permission alone is enough to use the network fix.
        shadowOf(app).denyPermissions(fine); shadowOf(app).grantPermissions(coarse)
        fix(LocationManager.NETWORK_PROVIDER, 3.5, 10f)
        AlertHelper.sendAlert(app, listOf("111"))
        assertEquals("111" to app.getString(R.string.sms_template, "https://maps.google.com/?q=3.5,2.5", "3.5,2.5"), AllTextsShadow.texts.last())
    }

    @Test fun fakeCallRingsThenShowsTheScriptAndCloses() {
        val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Registering media info for the default ringtone lets the shadow player load it, and the
        // listener captures the player the activity creates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), ShadowMediaPlayer.MediaInfo())
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }

        val main = main()
        main.findViewById<View>(R.id.fakeCallBtn).performClick()
        val started = shadowOf(main).nextStartedActivity
        val call = Robolectric.buildActivity(FakeCallActivity::class.java, started).setup().get()
        assertEquals(FakeCallActivity::class.java.name, started.component!!.className)
        assertEquals("Nephew", call.findViewById<TextView>(R.id.fakeCaller).text.toString())
        assertTrue(player!!.isPlaying)

        // Tapping the hint answers the call: it hides the hint, shows the script and ends the
        // player.
        call.findViewById<View>(R.id.swipeHint).performClick()
        assertEquals(View.GONE, call.findViewById<View>(R.id.swipeHint).visibility)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.fakeScript).visibility)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // Idling 11999 ms and then 1 ms shows the screen closes exactly 12000 ms after answering.
        idle(11_999)
        assertFalse(call.isFinishing)
        idle(1)
        assertTrue(call.isFinishing)
    }

    @Test fun untouchedFakeCallAnswersItselfAfterFourAndAHalfSeconds() {
        val call = Robolectric.buildActivity(FakeCallActivity::class.java, Intent(app, FakeCallActivity::class.java)).setup().get()
        // At 4000 ms the call is still ringing; by 4500 ms it has answered itself.
        idle(4000)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.swipeHint).visibility)
        idle(500)
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.fakeScript).visibility)
    }
}
