/*
 * Shows a list of AnnouncementModel entries in a RecyclerView, one item_announcement layout per
 * entry. The list comes in through the constructor and is swapped by updateAnnouncements.
 * setIsFromSearch chooses where each row reads its author from, and takes effect only on rows
 * bound after it is called.
 */
package com.torvetro.messenger.ui.main.announcements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.R
import com.torvetro.messenger.utils.format

class AnnouncementAdapter(private var data: List<AnnouncementModel>) : RecyclerView.Adapter<AnnouncementAdapter.ViewHolder>() {
    /**
     * When true, rows take the author from authorObject instead of author.target; false until set.
     */
    private var isFromSearch = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnnouncementAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_announcement, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setIsFromSearch(isFromSearch: Boolean) {
        this.isFromSearch = isFromSearch
    }

    /**
     * Author full name, message and formatted date go into the row; a null author or date leaves
     * that text empty, and every row gets the scopeSchool color whatever its type.
     */
    override fun onBindViewHolder(holder: AnnouncementAdapter.ViewHolder, position: Int) {
        val authorObject = if (!isFromSearch) {
            data[position].author.target
        } else {
            data[position].authorObject
        }
        holder.titleText.text = authorObject?.fullName
        holder.messageText.text = data[position].message
        holder.dateText.text = data[position].createdAt?.format()
        holder.typeIndicator.setBackgroundColor(ContextCompat.getColor(holder.typeIndicator.context, R.color.scopeSchool))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeIndicator: View = itemView.findViewById(R.id.type_indicator)
        val titleText: TextView = itemView.findViewById(R.id.title_txt)
        val dateText: TextView = itemView.findViewById(R.id.date_txt)
        val messageText: TextView = itemView.findViewById(R.id.body_txt)
    }

    /**
     * Replaces the whole list and redraws every row, since no per-item change is reported.
     */
    fun updateAnnouncements(data: List<AnnouncementModel>) {
        this.data = data
        notifyDataSetChanged()
    }
}
