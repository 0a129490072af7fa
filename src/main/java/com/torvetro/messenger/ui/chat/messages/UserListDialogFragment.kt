/*
 * Bottom sheet listing a channel's users. The caller puts a Parcelable ChannelUserModel list into
 * the arguments under LIST. Once the view exists, onViewCreated reads that list and shows it
 * through UserListAdapter in a vertical RecyclerView.
 */
package com.torvetro.messenger.ui.chat.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torvetro.messenger.R
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel

class UserListDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sheet_chat_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val list = arguments?.getParcelableArrayList<ChannelUserModel>(LIST)

        // With no arguments, or no list under LIST, the recycler gets no adapter and the sheet
        // shows an empty list.
        if (list != null) {
            val recycler = requireView().findViewById<RecyclerView>(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(activity)
            // A fixed size lets RecyclerView skip re-measuring itself when its items change.
            requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recycler).adapter = UserListAdapter(list)
        }
    }

    companion object {

        /**
         * The argument key under which the user list is read in onViewCreated.
         */
        const val LIST = "list"
    }
}
