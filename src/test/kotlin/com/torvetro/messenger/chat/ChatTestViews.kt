package com.torvetro.messenger.chat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.torvetro.messenger.R
import com.torvetro.messenger.timeScale
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientSearchAdapter
import com.torvetro.messenger.ui.chat.recipientsearch.RecipientSearchFragment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Row [position] of [list] as its adapter binds it (laid out or not). */
fun row(list: RecyclerView, position: Int): View {
    val adapter = list.adapter!!
    // A fresh holder each call, not the list's own rows: works before layout, and clicks reach the
    // bound listeners.
    val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

/**
 * One row per adapter item, whatever would fit on screen.
 */
fun rows(list: RecyclerView): List<View> = (0 until list.adapter!!.itemCount).map { row(list, it) }

/** [root] and every view under it. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/** Types [text] in the search field (the last chip) and waits for the results to be answered. */
fun RecipientSearchFragment.search(text: String) {
    val chips = requireView().findViewById<RecyclerView>(R.id.recyclerSelectedRecipients)
    // The text is set without submitting; the search comes from the pause after typing.
    row(chips, chips.adapter!!.itemCount - 1).findViewById<SearchView>(R.id.recipient_search).setQuery(text, false)
    // Under 3 characters the wait is skipped: no answer is awaited.
    var answered = text.length < 3
    // Any change of the result list counts as the answer.
    val observer = object : RecyclerView.AdapterDataObserver() { override fun onChanged() { answered = true } }
    results().registerAdapterDataObserver(observer)
    // The search starts once typing has paused for 1.5 s
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    val end = System.currentTimeMillis() + 10000L * timeScale
    // Idles the main looper so an answer posted back to it runs; gives up after 10 s times
    // timeScale without failing.
    while (!answered && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
    // Removed so a later search does not set a stale flag.
    results().unregisterAdapterDataObserver(observer)
}

fun RecipientSearchFragment.results() =
    requireView().findViewById<RecyclerView>(R.id.recyclerRecipients).adapter as RecipientSearchAdapter

/** Taps the result named [name]. */
fun RecipientSearchFragment.pick(name: String) {
    // indexOfFirst gives -1 when no result has that name.
    val position = results().recipientsFiltered.indexOfFirst { "${it.firstName} ${it.lastName}" == name }
    row(requireView().findViewById(R.id.recyclerRecipients), position).findViewById<View>(R.id.recipient_item_layout).performClick()
    // Lets the click's effects run before returning.
    shadowOf(Looper.getMainLooper()).idle()
}
