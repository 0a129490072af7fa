// Stand-in for ChatKit's MessagesList (com.stfalcon.chatkit.messages): the RecyclerView that shows a
// MessagesListAdapter, newest message at the bottom.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.models.IMessage

class MessagesList(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    fun <MESSAGE : IMessage> setAdapter(adapter: MessagesListAdapter<MESSAGE>?) {
        clearOnScrollListeners()
        if (adapter != null) {
            val manager = LinearLayoutManager(context, VERTICAL, true)
            layoutManager = manager
            adapter.layoutManager = manager
            addOnScrollListener(adapter.scrollListener)
        }
        super.setAdapter(adapter)
    }
}
