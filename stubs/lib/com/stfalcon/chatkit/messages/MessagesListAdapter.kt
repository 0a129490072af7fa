// Stand-in for ChatKit's MessagesListAdapter (com.stfalcon.chatkit.messages): the rows of a chat,
// newest first (the list is laid out reversed), with a date header above each day's messages.
package com.stfalcon.chatkit.messages

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage
import java.text.DateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date

class MessagesListAdapter<MESSAGE : IMessage>(
        private val senderId: String,
        private val holders: MessageHolders,
        private val imageLoader: ImageLoader?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Messages and dates; each day's date comes right after its oldest message. */
    private val items = ArrayList<Any>()
    private val viewClickListeners = HashMap<Int, OnMessageViewClickListener<MESSAGE>>()
    private var loadMoreListener: OnLoadMoreListener? = null
    private var messageClickListener: OnMessageClickListener<MESSAGE>? = null

    internal var layoutManager: LinearLayoutManager? = null
    private var page = 0
    private var loadRequestedAtCount = -1

    /** Asks for older messages once per list size, when one of the five oldest rows shows. */
    internal val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val manager = layoutManager ?: return
            val listener = loadMoreListener ?: return
            if (itemCount != loadRequestedAtCount && manager.findLastVisibleItemPosition() + 5 > itemCount) {
                loadRequestedAtCount = itemCount
                listener.onLoadMore(++page, items.count { it is IMessage })
            }
        }
    }

    fun addToStart(message: MESSAGE, scroll: Boolean) {
        val newest = items.firstOrNull() as IMessage?
        val newDay = newest == null || !sameDay(newest.createdAt, message.createdAt)
        if (newDay) items.add(0, message.createdAt)
        items.add(0, message)
        notifyItemRangeInserted(0, if (newDay) 2 else 1)
        if (scroll) layoutManager?.scrollToPosition(0)
    }

    /** Appends older messages, given newest first, or oldest first with [reverse] (which reverses [messages] itself). */
    fun addToEnd(messages: List<MESSAGE>, reverse: Boolean) {
        if (messages.isEmpty()) return
        if (reverse) Collections.reverse(messages)
        // The oldest date shown moves below the new messages when they are of that same day.
        val last = items.lastIndex
        if (last >= 0 && sameDay(items[last] as Date, messages[0].createdAt)) {
            items.removeAt(last)
            notifyItemRemoved(last)
        }
        val oldSize = items.size
        appendWithDates(messages)
        notifyItemRangeInserted(oldSize, items.size - oldSize)
    }

    fun delete(message: MESSAGE) = delete(listOf(message))

    /** Removes the messages with these ids, and the dates left without a message. */
    fun delete(messages: List<MESSAGE>) {
        val ids = messages.map { it.id }.toSet()
        @Suppress("UNCHECKED_CAST")
        val kept = items.filter { it is IMessage && it.id !in ids } as List<MESSAGE>
        items.clear()
        appendWithDates(kept)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setLoadMoreListener(loadMoreListener: OnLoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    fun setOnMessageClickListener(onMessageClickListener: OnMessageClickListener<MESSAGE>) {
        messageClickListener = onMessageClickListener
    }

    /** A click on the child view [viewId] of any message row goes to [listener]. */
    fun registerViewClickListener(viewId: Int, listener: OnMessageViewClickListener<MESSAGE>) {
        viewClickListeners[viewId] = listener
    }

    private fun appendWithDates(messages: List<MESSAGE>) {
        messages.forEachIndexed { i, message ->
            items.add(message)
            if (i == messages.lastIndex || !sameDay(message.createdAt, messages[i + 1].createdAt)) {
                items.add(message.createdAt)
            }
        }
    }

    private fun sameDay(first: Date, second: Date): Boolean {
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item is IMessage) holders.getViewType(item, item.user.id == senderId) else VIEW_TYPE_DATE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != VIEW_TYPE_DATE) return holders.createViewHolder(parent, viewType, imageLoader)
        val padding = (8 * parent.resources.displayMetrics.density).toInt()
        val dateView = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
        return DateViewHolder(dateView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is DateViewHolder) {
            // Dates show in the locale's long date form here, whereas ChatKit's default date
            // header uses the pattern d MMMM yyyy.
            holder.dateView.text = DateFormat.getDateInstance(DateFormat.LONG).format(item as Date)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val message = item as MESSAGE
        @Suppress("UNCHECKED_CAST")
        (holder as MessageHolders.BaseMessageViewHolder<MESSAGE>).onBind(message)
        holder.itemView.setOnClickListener { messageClickListener?.onMessageClick(message) }
        for ((viewId, listener) in viewClickListeners) {
            holder.itemView.findViewById<View?>(viewId)?.setOnClickListener { listener.onMessageViewClick(it, message) }
        }
    }

    private class DateViewHolder(val dateView: TextView) : RecyclerView.ViewHolder(dateView)

    interface OnLoadMoreListener {
        fun onLoadMore(page: Int, totalItemsCount: Int)
    }

    interface OnMessageClickListener<MESSAGE : IMessage> {
        fun onMessageClick(message: MESSAGE?)
    }

    fun interface OnMessageViewClickListener<MESSAGE : IMessage> {
        fun onMessageViewClick(view: View, message: MESSAGE)
    }

    private companion object {
        const val VIEW_TYPE_DATE = 0
    }
}
