/*
 * Exposes audio recording, playback, permission and file helpers to JS callers, driving MicHelper.
 * Each ByJs function forwards to the lambda of the same base name, wrapping a UTSCallback into a
 * Kotlin (Boolean) -> Unit where one is needed. Recording checks or requests RECORD_AUDIO, then
 * sets the audio type before starting MicHelper. Pause, stop and playback all call MicHelper.start
 * with the app context and a different integer code.
 */
package uts.sdk.modules.xtfRecorderaudio

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import com.xtf.micphone.MicHelper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.setTimeout
import io.dcloud.uts.utsArrayOf
import java.io.File

val isHavePermision = fun(pername: String): Boolean {
	// Throws if no uni activity is available, because of the !! assertion.
	val cx: Activity = UTSAndroid.getUniActivity()!!;
	return UTSAndroid.checkSystemPermissionGranted(cx, utsArrayOf(pername));
}

val requestPermison = fun(pername: String, callback: (result: Boolean) -> Unit) {
	if(isHavePermision(pername)){
		callback(true);
		return;
	}

	val cx: Activity = UTSAndroid.getUniActivity()!!;
	// Any grant reports true, however many were granted; only the refusal callback reports false.
	UTSAndroid.requestSystemPermission(cx, utsArrayOf(pername), fun(allRight, granted){
		console.log(granted);
		callback(true);
	}, fun(isAlways, refused){
		callback(false);
		console.log(refused);
	});
}

val requesMoretPermison = fun(pername: UTSArray<String>, callback: (result: Boolean) -> Unit) {
	var allRight = true;
	var ind: Number = 0;
	// Checks every permission without stopping early; only whether all are held matters.
	while(ind < pername.length){
		if(!isHavePermision(pername[ind])){
			allRight = false;
		}
		ind++;
	}
	if(allRight){
		callback(true);
		return;
	}

	var len: Number = pername.length;
	val cx: Activity = UTSAndroid.getUniActivity()!!;
	// Requests the whole array again, including permissions already held.
	UTSAndroid.requestSystemPermission(cx, pername, fun(allRight, granted){
		console.log(granted);
		// True is reported only when every requested permission came back granted; e.g. 2
		// requested and 1 granted gives 1 ≠ 2, so this path calls nothing.
		if(numberEquals(granted.length, len)) {
			callback(true);
		}
	}, fun(isAlways, refused){
		console.log(refused);
		callback(false);
	});
}


/*
	开始录制音频
	path：音频路径
	type：音频类型
	callback：回调函数
*/
val startRecorderAudio = fun(path: String, type: Number, callback: (result: Boolean) -> Unit) {
	if (isHavePermision("android.permission.RECORD_AUDIO")) {
		record(path, callback, type);
	}else{
		// Uses the multi-permission helper with one entry: a grant goes on to record, a refusal
		// reports false.
		requesMoretPermison(utsArrayOf("android.permission.RECORD_AUDIO"), fun(granted) {
			if (granted) {
				record(path, callback, type);
			}else{
				callback(false);
			}
		});
	}
}
val record = fun(path: String, callback: (result: Boolean) -> Unit, type: Number) {
	MicHelper.setAudioType(type.toInt());
	val cx: Context = UTSAndroid.getAppContext()!!;
	MicHelper.start(cx, 0, path);
	// Reports true as soon as MicHelper.start returns; this does not confirm that recording began.
	callback(true);
}

/*
	文件相关：
*/
//获取文件大小——byte
val getFileSize = fun(path: String): Number {
	val f = File(path);
	// File.length gives 0 for a missing file, so an empty file and an absent one look the same.
	return UTSNumber.from(f.length());
}
//删除文件
var deleteTimer:Number = 0;
val deleteFile = fun(path: String) {
	// A nonzero deleteTimer means an earlier deletion may still be pending; cancelling it means
	// only the last path within 100 ms is deleted, e.g. deleteFile(a) then deleteFile(b) removes
	// only b.
	if(!numberEquals(deleteTimer, 0)) {
		clearTimeout(deleteTimer);
	}
	val deleteTimeout = fun(){
		val f = File(path);
		f.delete();
	}
	deleteTimer = setTimeout(deleteTimeout, 100);	
}
//获取文件夹下的所有文件路径
val getDirListFiles = fun(path: String): UTSArray<String> {
	var paths = UTSArray<String>();
	// listFiles is null when the path is not a readable directory, giving an empty array; the
	// listing is one level deep and includes subdirectories.
	var files: Array<File>? = File(path).listFiles();
	if (files != null) {
		files.let {
			var current: Number = 0;
			while(current < it.size) {
				paths.push(it[current.toInt()].getAbsolutePath());
				current++;
			}
		}
	}
	return paths;
}
//获取APP的目录
val getAppDir = fun(): String {
	val f = File("${UTSAndroid.getAppCachePath()!!}/mic/");
	// The mkdirs result is ignored, so an existing directory is fine; the trailing slash lets
	// callers append file names directly.
	f.mkdirs();
	return "${f.getAbsolutePath()}/";
}
//获取音频文件时长
val getAudioDuration = fun(path: String): Number {
	val mmr = MediaMetadataRetriever();
	var duration:Number = 0;
	try {
		mmr.setDataSource(path);
		val durationsStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// Duration is in milliseconds; a null value throws on !! and, like any failure, leaves 0.
		duration = parseInt(durationsStr!!);
	} catch (e: Exception) {
		e.printStackTrace();
	} finally {
		// Released in finally so the retriever is freed whether or not reading succeeded.
		mmr.release();
	}
	return duration;
}



//获取当前已经录制的时长
val getCurRecorderAudioDuration = fun(): Number {
	return UTSNumber.from(MicHelper.getCurRecorderTime());
}
// 录制暂停或继续
val pauseResumeRecorderAudio = fun() {
	val cx: Context = UTSAndroid.getAppContext()!!;
	MicHelper.start(cx, 1, "");
}
// 录制停止
val stopRecorderAudio = fun() {
	val cx: Context = UTSAndroid.getAppContext()!!;
	MicHelper.start(cx, 2, "");
}




// 播放音频
val startAudio = fun(path: String, callback:(result:Boolean)->Unit){
	val cx: Context = UTSAndroid.getAppContext()!!;
	// Like record, reports true once the start call returns.
	MicHelper.start(cx, 3, path);
	callback(true);
}
val pauseResumeAudio = fun(){
	val cx: Context = UTSAndroid.getAppContext()!!;
	MicHelper.start(cx, 4, "");
}
val stopAudio = fun(){
	val cx: Context = UTSAndroid.getAppContext()!!;
	MicHelper.start(cx, 5, "");
}





/**
 * These ByJs functions only forward to the lambdas above, giving JS named functions to call.
 */
fun isHavePermisionByJs(pername: String): Boolean {
	return isHavePermision(pername);
}
// JS 回调首次使用时包装为 Kotlin 函数并缓存在 fnJS 上
fun requestPermisonByJs(pername: String, callback: UTSCallback) {
	return requestPermison(pername, (if (callback.fnJS != null) callback.fnJS else {
		callback.fnJS = fun(result: Boolean) {
			callback(result);
		};
		callback.fnJS;
	}) as (result: Boolean) -> Unit);
}
fun requesMoretPermisonByJs(pername: UTSArray<String>, callback: UTSCallback) {
	return requesMoretPermison(pername, (if (callback.fnJS != null) callback.fnJS else {
		callback.fnJS = fun(result: Boolean) {
			callback(result);
		};
		callback.fnJS;
	}) as (result: Boolean) -> Unit);
}
fun startRecorderAudioByJs(path: String, type: Number, callback: UTSCallback) {
	return startRecorderAudio(path, type, (if (callback.fnJS != null) callback.fnJS else {
		callback.fnJS = fun(result: Boolean) {
			callback(result);
		};
		callback.fnJS;
	}) as (result: Boolean) -> Unit);
}
fun getFileSizeByJs(path: String): Number {
	return getFileSize(path);
}
fun deleteFileByJs(path: String) {
	return deleteFile(path);
}
fun getDirListFilesByJs(path: String): UTSArray<String> {
	return getDirListFiles(path);
}
fun getAppDirByJs(): String {
	return getAppDir();
}
fun getAudioDurationByJs(path: String): Number {
	return getAudioDuration(path);
}
fun getCurRecorderAudioDurationByJs(): Number {
	return getCurRecorderAudioDuration();
}
fun pauseResumeRecorderAudioByJs() {
	return pauseResumeRecorderAudio();
}
fun stopRecorderAudioByJs() {
	return stopRecorderAudio();
}
fun startAudioByJs(path: String, callback: UTSCallback) {
	return startAudio(path, (if (callback.fnJS != null) callback.fnJS else {
		callback.fnJS = fun(result: Boolean) {
			callback(result);
		};
		callback.fnJS;
	}) as (result: Boolean) -> Unit);
}
fun pauseResumeAudioByJs() {
	return pauseResumeAudio();
}
fun stopAudioByJs() {
	return stopAudio();
}
