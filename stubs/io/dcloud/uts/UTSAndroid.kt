// Stands in for the app framework's bridge to Android (io.dcloud.uts.UTSAndroid): the host sets
// the current Activity; a permission request answers from the permissions' state, as the user left it.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
	var activity: Activity? = null;

	fun getUniActivity(): Activity? = activity;

	fun getAppContext(): Context? = activity?.applicationContext;

	fun getAppCachePath(): String? = getAppContext()?.cacheDir?.path;

	fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean {
		return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED };
	}

	// The granted ones go to granted (true when all are), the refused ones to refused.
	fun requestSystemPermission(context: Activity, permissions: UTSArray<String>,
			granted: (Boolean, UTSArray<String>) -> Unit, refused: (Boolean, UTSArray<String>) -> Unit) {
		val yes = UTSArray<String>();
		val no = UTSArray<String>();
		permissions.forEach { (if (checkSystemPermissionGranted(context, utsArrayOf(it))) yes else no).push(it) };
		if (yes.size > 0) granted(no.isEmpty(), yes);
		if (no.size > 0) refused(false, no);
	}
}
