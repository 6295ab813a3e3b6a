package com.xtf.micphone

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock

// Records from the microphone and plays audio files.
object MicHelper {
	private var audioType = 0;
	private var recorder: MediaRecorder? = null;
	private var player: MediaPlayer? = null;
	private var paused = false;
	// Where the running stretch of the recording began, and the earlier stretches' sum.
	private var stretchStart = 0L;
	private var recordedBefore = 0L;

	// The format of the next recording: 0 AAC in an MPEG-4 file, 1 AMR narrow-band.
	fun setAudioType(type: Int) {
		audioType = type;
	}

	// cmd: 0 record to path, 1 pause or resume it, 2 stop it; 3 play path, 4 pause or resume, 5 stop.
	fun start(context: Context, cmd: Int, path: String) {
		when (cmd) {
			0 -> {
				// Frees an earlier recorder, so a second cmd 0 does not leave the old one holding
				// the microphone.
				recorder?.release();
				recorder = MediaRecorder().apply {
					setAudioSource(MediaRecorder.AudioSource.MIC);
					// MediaRecorder requires this order: source, then output format, then encoder,
					// then file, before prepare.
					setOutputFormat(if (audioType == 1) MediaRecorder.OutputFormat.AMR_NB else MediaRecorder.OutputFormat.MPEG_4);
					setAudioEncoder(if (audioType == 1) MediaRecorder.AudioEncoder.AMR_NB else MediaRecorder.AudioEncoder.AAC);
					setOutputFile(path);
					prepare();
					start();
				};
				paused = false;
				recordedBefore = 0;
				stretchStart = SystemClock.elapsedRealtime();
			}
			1 -> recorder?.let {
				if (paused) it.resume() else it.pause();
				// Taken before paused flips. On pause it adds the stretch just run; on resume it
				// adds 0, so 300 ms recorded then paused stays 300.
				recordedBefore = getCurRecorderTime();
				stretchStart = SystemClock.elapsedRealtime();
				paused = !paused;
			}
			2 -> recorder?.let {
				// Frozen before recorder is nulled, since afterwards getCurRecorderTime adds no
				// running stretch.
				recordedBefore = getCurRecorderTime();
				it.stop();
				it.release();
				recorder = null;
			}
			3 -> {
				player?.release();
				player = MediaPlayer().apply {
					setDataSource(path);
					prepare();
					start();
				};
			}
			4 -> player?.let { if (it.isPlaying) it.pause() else it.start() }
			5 -> player?.let {
				it.stop();
				it.release();
				player = null;
			}
		}
	}

	// Milliseconds recorded since cmd 0, pauses left out.
	fun getCurRecorderTime(): Long {
		return recordedBefore + if (recorder != null && !paused) SystemClock.elapsedRealtime() - stretchStart else 0;
	}
}
