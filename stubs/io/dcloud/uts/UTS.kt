// Stands in for the app framework's runtime (io.dcloud.uts), which no registry serves:
// only the members that Index.kt uses.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

class UTSArray<E> : ArrayList<E>() {
	val length: Number get() = size;

	fun push(e: E): Number {
		add(e);
		return size;
	}

	operator fun get(index: Number): E = get(index.toInt());
}

fun <E> utsArrayOf(vararg e: E): UTSArray<E> = UTSArray<E>().apply { addAll(e) };

// The app's script callback, handed in by the framework.
abstract class UTSCallback {
	var fnJS: Any? = null;

	abstract operator fun invoke(vararg args: Any?);
}

object UTSNumber {
	fun from(n: Number): Number = n;
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble());

operator fun Number.inc(): Number = toDouble() + 1;

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble();

// The text's leading integer; NaN when there is none.
fun parseInt(s: String): Number = Regex("^\\s*[+-]?\\d+").find(s)?.value?.trim()?.toLong() ?: Double.NaN;

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "));
}

// Timers run on the main looper, each a message whose what is its id.
private val handler by lazy { Handler(Looper.getMainLooper()) { (it.obj as () -> Unit)(); true } };
private var lastTimer = 0;

fun setTimeout(fn: () -> Unit, ms: Number): Number {
	handler.sendMessageDelayed(handler.obtainMessage(++lastTimer, fn), ms.toLong());
	return lastTimer;
}

fun clearTimeout(id: Number) {
	handler.removeMessages(id.toInt());
}
