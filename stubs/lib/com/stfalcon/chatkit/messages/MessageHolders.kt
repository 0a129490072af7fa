// Stand-in for ChatKit's MessageHolders (com.stfalcon.chatkit.messages): which holder class and
// layout show a message, and the text message holders the app's holders extend. The holders find
// their views by the ids of the app's own layouts (bubble, messageText, messageTime,
// messageUserAvatar).
package com.stfalcon.chatkit.messages

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.MessageContentType
import com.torvetro.messenger.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

class MessageHolders {

    private class HolderConfig(val holder: Class<out BaseMessageViewHolder<*>>, @LayoutRes val layout: Int)

    private class ContentTypeConfig(
            val type: Byte,
            val incoming: HolderConfig,
            val outcoming: HolderConfig,
            val checker: ContentChecker<*>
    )

    private var incomingText: HolderConfig? = null
    private var outcomingText: HolderConfig? = null
    private val contentTypes = ArrayList<ContentTypeConfig>()

    fun setIncomingTextConfig(holder: Class<out BaseMessageViewHolder<*>>, @LayoutRes layout: Int): MessageHolders {
        incomingText = HolderConfig(holder, layout)
        return this
    }

    fun setOutcomingTextConfig(holder: Class<out BaseMessageViewHolder<*>>, @LayoutRes layout: Int): MessageHolders {
        outcomingText = HolderConfig(holder, layout)
        return this
    }

    /**
     * Messages of [TYPE] for which [contentChecker] answers true for [type] are shown with these
     * holders instead of the text ones.
     */
    fun <TYPE : MessageContentType> registerContentType(
            type: Byte,
            incomingHolder: Class<out BaseMessageViewHolder<TYPE>>, @LayoutRes incomingLayout: Int,
            outcomingHolder: Class<out BaseMessageViewHolder<TYPE>>, @LayoutRes outcomingLayout: Int,
            contentChecker: ContentChecker<TYPE>
    ): MessageHolders {
        contentTypes.add(ContentTypeConfig(type, HolderConfig(incomingHolder, incomingLayout),
                HolderConfig(outcomingHolder, outcomingLayout), contentChecker))
        return this
    }

    /** 1 for text, 2 + n for the n-th content type; negative when the message is outcoming. */
    internal fun getViewType(message: IMessage, outcoming: Boolean): Int {
        var kind = 1
        if (message is MessageContentType) {
            @Suppress("UNCHECKED_CAST")
            val index = contentTypes.indexOfFirst {
                (it.checker as ContentChecker<IMessage>).hasContentFor(message, it.type)
            }
            if (index >= 0) kind = index + 2
        }
        return if (outcoming) -kind else kind
    }

    internal fun createViewHolder(parent: ViewGroup, viewType: Int, imageLoader: ImageLoader?): BaseMessageViewHolder<*> {
        val kind = abs(viewType)
        val config = if (kind == 1) {
            if (viewType > 0) incomingText else outcomingText
        } else {
            contentTypes[kind - 2].let { if (viewType > 0) it.incoming else it.outcoming }
        }
        // When no text holder was set, this throws IllegalStateException, whereas ChatKit's own
        // MessageHolders starts with default incoming and outcoming text holders and layouts, so
        // it never lacks one.
        checkNotNull(config) { "No holder set for " + (if (viewType > 0) "incoming" else "outcoming") + " text messages" }
        val view = LayoutInflater.from(parent.context).inflate(config.layout, parent, false)
        val constructor = config.holder.getDeclaredConstructor(View::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(view).also { it.imageLoader = imageLoader }
    }

    interface ContentChecker<MESSAGE : IMessage> {
        fun hasContentFor(message: MESSAGE, type: Byte): Boolean
    }

    /** Binds the text, the time and the bubble of the row that the holder was made for. */
    abstract class BaseMessageViewHolder<MESSAGE : IMessage>(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var imageLoader: ImageLoader? = null

        protected lateinit var bubble: ViewGroup
        protected lateinit var time: TextView
        private val text: TextView? = itemView.findViewById(R.id.messageText)

        init {
            itemView.findViewById<ViewGroup?>(R.id.bubble)?.let {
                // A bubble always has a background, so that it can be tinted.
                if (it.background == null) {
                    it.background = GradientDrawable().apply {
                        setColor(Color.WHITE)
                        cornerRadius = 16 * itemView.resources.displayMetrics.density
                    }
                }
                bubble = it
            }
            itemView.findViewById<TextView?>(R.id.messageTime)?.let { time = it }
        }

        open fun onBind(message: MESSAGE) {
            text?.text = message.text
            if (::time.isInitialized) {
                time.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.createdAt)
            }
        }
    }

    open class IncomingTextMessageViewHolder<MESSAGE : IMessage>(itemView: View) : BaseMessageViewHolder<MESSAGE>(itemView) {

        private val userAvatar: ImageView? = itemView.findViewById(R.id.messageUserAvatar)

        override fun onBind(message: MESSAGE) {
            super.onBind(message)
            userAvatar?.let { avatarView ->
                val avatar = message.user.avatar
                val loader = imageLoader
                val shown = loader != null && !avatar.isNullOrEmpty()
                avatarView.visibility = if (shown) View.VISIBLE else View.GONE
                if (shown) loader!!.loadImage(avatarView, avatar)
            }
        }
    }

    open class OutcomingTextMessageViewHolder<MESSAGE : IMessage>(itemView: View) : BaseMessageViewHolder<MESSAGE>(itemView)
}
