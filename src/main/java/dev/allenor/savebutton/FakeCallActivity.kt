package dev.allenor.savebutton

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Plays a fake-call ringtone and shows an "answer" hint that switches to a canned
 *  conversation script. */
class FakeCallActivity : AppCompatActivity() {

    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fake_call)

        findViewById<TextView>(R.id.fakeCaller).text = Prefs.fakeCaller(this)
        val swipeHint = findViewById<TextView>(R.id.swipeHint)
        val script = findViewById<TextView>(R.id.fakeScript)

        startRing()

        swipeHint.setOnClickListener {
            // "Answered" -> switch to script, then auto-end after a beat
            stopRing()
            swipeHint.visibility = View.GONE
            script.visibility = View.VISIBLE
            // The answered screen closes itself 12 s after the tap.
            handler.postDelayed({ finish() }, 12000)
        }
    }

    private fun startRing() {
        val mp = MediaPlayer()
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            player = mp.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                )
                // Any failure here, such as a missing default ringtone or a prepare error, is
                // swallowed: the player is released and the screen still shows, silently.
                setDataSource(this@FakeCallActivity, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) { mp.release() /* ring is best-effort */ }
        // also auto-"answer" after 4.5s in case they don't swipe
        handler.postDelayed({
            // This runs the same path as a real tap. If the user already tapped, it re-hides the
            // hint and posts another finish, and stopRing then does nothing.
            findViewById<TextView>(R.id.swipeHint).performClick()
        }, 4500)
    }

    private fun stopRing() {
        player?.apply { stop(); release() }
        // Nulling makes a second call, from onDestroy after the tap, a no-op.
        player = null
    }

    override fun onDestroy() { stopRing(); super.onDestroy() }
}
