/*
 * Checks one behaviour per test under Robolectric, asserting on shadows and on MicHelper's own
 * fields. JUnit makes a new instance for each test, so each one gets a fresh activity set into
 * UTSAndroid and an empty answers list. MicHelper is a singleton, though, and its recorder and
 * player outlive the instance, which is why tearDown stops both. Callbacks log their first
 * argument into answers, so a test can compare the whole sequence of replies, and time moves only
 * through idle.
 */
package uts.sdk.modules.xtfRecorderaudio

import android.app.Activity
import android.media.*
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Looper
import com.xtf.micphone.MicHelper
import io.dcloud.uts.*
import java.io.File
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class IndexTest {
	private val mic = "android.permission.RECORD_AUDIO"
	private val answers = ArrayList<Any?>()
	private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.activity = it }
	private val dir = activity.filesDir

	@After
	fun tearDown() {
		// Stopping sets MicHelper's recorder and player back to null, and the next test's null
		// check on recorder depends on that.
		stopRecorderAudioByJs()
		stopAudioByJs()
	}

	private fun callback() = object : UTSCallback() {
		override fun invoke(vararg args: Any?) { answers.add(args[0]) }
	}

	private fun grant(name: String) = shadowOf(activity.application).grantPermissions(name)

	private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	/**
	 * Reads a private MicHelper field by reflection. The cast is unchecked, so a wrong T fails
	 * only where the value is used.
	 */
	private fun <T> engine(name: String) = MicHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.get(MicHelper) as T

	/**
	 * Writes five bytes of text, so getFileSizeByJs gives 5 for such a file.
	 */
	private fun file(name: String) = File(dir, name).apply { writeText("12345") }

	@Test
	fun onePermissionIsRefusedThenGranted() {
		assertFalse(isHavePermisionByJs(mic))
		requestPermisonByJs(mic, callback())
		grant(mic)
		assertTrue(isHavePermisionByJs(mic))
		requestPermisonByJs(mic, callback())
		assertEquals(listOf(false, true), answers)
	}

	@Test
	fun aListIsTrueOnlyWhenAllAreGranted() {
		val both = utsArrayOf(mic, "android.permission.CAMERA")
		grant(mic)
		requesMoretPermisonByJs(both, callback())
		grant(both[1])
		requesMoretPermisonByJs(both, callback())
		assertEquals(listOf(false, true), answers)
	}

	@Test
	fun fileSizeIsZeroWhenMissing() {
		assertEquals(5L, getFileSizeByJs(file("a").path))
		assertEquals(0L, getFileSizeByJs(dir.path + "/none"))
	}

	@Test
	fun onlyTheLastDeleteWithin100msHappens() {
		val a = file("a")
		val b = file("b")
		deleteFileByJs(a.path)
		idle(50)
		deleteFileByJs(b.path)
		idle(99)
		assertTrue(b.exists())
		idle(1)
		assertFalse(b.exists())
		assertTrue(a.exists())
	}

	@Test
	fun listsTheFolderAndNothingForAFile() {
		val a = file("a")
		assertEquals(listOf(a.absolutePath), getDirListFilesByJs(dir.path))
		assertEquals(listOf<String>(), getDirListFilesByJs(a.path))
	}

	@Test
	fun appDirIsCreatedInTheCache() {
		val path = getAppDirByJs()
		assertEquals(activity.cacheDir.absolutePath + "/mic/", path)
		assertTrue(File(path).isDirectory)
	}

	@Test
	fun audioDurationComesFromMetadata() {
		val a = file("a.m4a").path
		ShadowMediaMetadataRetriever.addMetadata(a, METADATA_KEY_DURATION, "1234")
		assertEquals(1234L, getAudioDurationByJs(a))
		// No metadata is registered for this file, so the duration falls to zero.
		assertEquals(0, getAudioDurationByJs(file("b.m4a").path))
	}

	@Test
	fun recordsOnlyWhenGrantedToThePathInTheTypesFormat() {
		startRecorderAudioByJs(dir.path + "/r", 0, callback())
		assertNull(engine<MediaRecorder?>("recorder"))
		grant(mic)
		// The index is the type passed in: 0 expects MPEG_4 and 1 expects AMR_NB, the same values
		// MicHelper.setAudioType reads.
		for ((type, format) in listOf(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.AMR_NB).withIndex()) {
			startRecorderAudioByJs(dir.path + type, type, callback())
			val recorder = shadowOf(engine<MediaRecorder>("recorder"))
			assertEquals(dir.path + type, recorder.outputPath)
			assertEquals(format, recorder.outputFormat)
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
		}
		assertEquals(listOf(false, true, true), answers)
	}

	@Test
	fun recordedTimeLeavesPausesOutAndStopEndsIt() {
		grant(mic)
		startRecorderAudioByJs(dir.path + "/r", 0, callback())
		val recorder = shadowOf(engine<MediaRecorder>("recorder"))
		idle(300)
		pauseResumeRecorderAudioByJs()
		idle(500)
		// 300 ms were recorded before the pause, and the 500 ms spent paused are left out.
		assertEquals(300L, getCurRecorderAudioDurationByJs())
		pauseResumeRecorderAudioByJs()
		idle(200)
		stopRecorderAudioByJs()
		idle(100)
		// Another 200 ms after resuming makes 500. Stop fixes the total, so the 100 ms after it
		// adds nothing.
		assertEquals(500L, getCurRecorderAudioDurationByJs())
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
	}

	@Test
	fun playbackStartsPausesResumesAndStops() {
		val path = file("p.m4a").path
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
		startAudioByJs(path, callback())
		val player = engine<MediaPlayer>("player")
		assertTrue(player.isPlaying)
		pauseResumeAudioByJs()
		assertFalse(player.isPlaying)
		pauseResumeAudioByJs()
		assertTrue(player.isPlaying)
		stopAudioByJs()
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
		// A started playback is expected to give exactly one answer, true.
		assertEquals(listOf(true), answers)
	}
}
