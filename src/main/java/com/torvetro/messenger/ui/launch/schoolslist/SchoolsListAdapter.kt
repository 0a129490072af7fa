/*
 * Shows a list of schools in a RecyclerView and marks the one whose id equals the stored current
 * school id. getItemViewType reads UserPrefs on every call to pick one of two holders, and both
 * holders inflate the same row layout. onBindViewHolder fills the row, and a tap on any row hands
 * its SchoolModel to the event handler. updateSchools swaps the whole backing list and redraws all
 * rows.
 */
package com.torvetro.messenger.ui.launch.schoolslist

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.app.SchoolModel
import com.torvetro.messenger.utils.inflate

import kotlinx.android.synthetic.main.item_recipient.view.*

import java.util.ArrayList

class SchoolsListAdapter(
        var schoolsList: ArrayList<SchoolModel>,
        var eventHandler: SchoolsListEventHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder treats any value other than
     * ITEM_SCHOOL as the selected type.
     */
    private val ITEM_SCHOOL = 678
    private val ITEM_SCHOOL_SELECTED = 679

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_SCHOOL) ItemViewHolder(parent.inflate(R.layout.item_recipient))
        else ItemSelectedViewHolder(parent.inflate(R.layout.item_recipient))
    }

    override fun getItemCount(): Int {
        return schoolsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> holder.bind(schoolsList[position], eventHandler)
            is ItemSelectedViewHolder -> holder.bind(schoolsList[position], eventHandler)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type is decided per row when it is bound, so a change to UserPrefs.currentSchoolId
        // only moves a row to the other holder once it is rebound, for example after
        // updateSchools.
        return if (schoolsList[position].schoolId == UserPrefs.currentSchoolId)
            ITEM_SCHOOL_SELECTED
        else
            ITEM_SCHOOL
    }


    fun updateSchools(schoolsList: ArrayList<SchoolModel>) {
        // The new list is stored as a reference, not copied, and notifyDataSetChanged rebinds
        // every row because no diff is computed.
        this.schoolsList = schoolsList
        notifyDataSetChanged()
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(school: SchoolModel, clickHandler: SchoolsListEventHandler) {
            itemView.recipient_name.text = school.schoolName
            // A null userType is written back into the model as "Parent", so the default stays in
            // schoolsList and is what the click handler receives.
            if (school.userType == null)
                school.userType = "Parent"
            itemView.recipient_type_and_student.text = school.districtName + " - " + school.userType
            itemView.recipient_item_layout.setOnClickListener { clickHandler.selectSchool(school) }

            // This holder can still show the mark when the names match but the ids differ; a
            // recycled row hides the mark it showed for another school.
            if (school.schoolName == UserPrefs.currentSchoolName) {
                itemView.recipient_selected_mark.visibility = View.VISIBLE
            } else {
                itemView.recipient_selected_mark.visibility = View.GONE
            }
        }
    }

    class ItemSelectedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(school: SchoolModel, clickHandler: SchoolsListEventHandler) {
            itemView.recipient_name.text = school.schoolName
            if (school.userType == null)
                school.userType = "Parent"
            itemView.recipient_type_and_student.text = school.districtName + " - " + school.userType
            itemView.recipient_item_layout.setOnClickListener { clickHandler.selectSchool(school) }

            // The mark is always visible here because this holder is only created for rows whose
            // id matches the current school.
            itemView.recipient_selected_mark.visibility = View.VISIBLE
        }
    }

    interface SchoolsListEventHandler {
        fun selectSchool(school: SchoolModel)
    }
}
