// Stand-in for the parts of Anko (org.jetbrains.anko) the app calls: doAsync, toast and bundleOf.
package org.jetbrains.anko

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Receiver of a doAsync task. */
class AnkoAsyncContext<T> internal constructor()

private val backgroundExecutor = Executors.newCachedThreadPool { task ->
    Thread(task, "doAsync").apply { isDaemon = true }
}

/** Runs [task] on a background thread; what it throws is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext<T>()
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

fun Context.toast(message: CharSequence): Toast =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/**
 * Takes no pairs, unlike Anko's vararg bundleOf.
 */
fun bundleOf(): Bundle = Bundle()
