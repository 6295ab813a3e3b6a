/*
 * Runs the module's script-facing functions once, in the order an app would, under Robolectric,
 * and prints each result for reading rather than asserting on it. The activity goes into
 * UTSAndroid first, since every later call reaches Android through it. Recording and playback go
 * through MicHelper's single recorder and player, and time passes only by idling the main looper,
 * which also moves the clock MicHelper reads.
 */
package uts.sdk.modules.xtfRecorderaudio

import android.app.Activity
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import io.dcloud.uts.*
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

// The start: does the host's part of the app framework, then calls the jobs as an app's script
// would and prints what they give back. Run: mvn -B test -Dtest=HostExample
@RunWith(RobolectricTestRunner::class)
class HostExample {
	private fun answer(job: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?) = println("$job -> ${args[0]}")
	}

	/**
	 * Idling the main looper moves Robolectric's clock and runs any setTimeout messages that fall
	 * due.
	 */
	private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	@Test
	fun run() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
		val mic = "android.permission.RECORD_AUDIO"
		println("isHavePermisionByJs -> ${isHavePermisionByJs(mic)}")
		requestPermisonByJs(mic, answer("requestPermisonByJs"))
		// The user allows the microphone.
		shadowOf(activity.application).grantPermissions(mic)
		requesMoretPermisonByJs(utsArrayOf(mic), answer("requesMoretPermisonByJs"))
		val dir = getAppDirByJs()
		val audio = dir + "voice.m4a"
		startRecorderAudioByJs(audio, 0, answer("startRecorderAudioByJs"))
		pass(1500)
		pauseResumeRecorderAudioByJs()
		pass(700)
		pauseResumeRecorderAudioByJs()
		pass(500)
		// 1500 ms recorded, 700 ms paused and left out, then 500 ms more, so about 2000 is
		// expected here.
		println("getCurRecorderAudioDurationByJs -> ${getCurRecorderAudioDurationByJs()}")
		stopRecorderAudioByJs()
		// Robolectric's MediaRecorder writes no file.
		println("getAppDirByJs -> $dir, getDirListFilesByJs -> ${getDirListFilesByJs(dir)}, getFileSizeByJs -> ${getFileSizeByJs(audio)}")
		// ShadowMediaPlayer prepares only a source whose info is registered: here 2000 ms long
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(2000, 0))
		ShadowMediaMetadataRetriever.addMetadata(audio, METADATA_KEY_DURATION, "2000")
		println("getAudioDurationByJs -> ${getAudioDurationByJs(audio)}")
		startAudioByJs(audio, answer("startAudioByJs"))
		pauseResumeAudioByJs()
		pauseResumeAudioByJs()
		stopAudioByJs()
		deleteFileByJs(audio)
		// The delete waits 100 ms on a timer, so the looper must run at least that long before the
		// test ends.
		pass(100)
	}
}
