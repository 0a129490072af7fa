/*
 * Displays a searchable list of recipients, where each row is a school, a classroom, a person or a
 * plain String section heading, followed by one footer row. getItemViewType chooses a selected or
 * unselected row type from each model's isSelected flag, and onBindViewHolder hands the element to
 * the matching holder. A tap on a row flips isSelected in place, toggles the check mark and
 * reports the change through RecipientSearchEventHandler. updateRecipients swaps in new data, and
 * cancelItemSelection clears a selection from outside; both redraw the whole list.
 */
package com.torvetro.messenger.ui.notifications.recipientsearch

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.R
import com.torvetro.messenger.utils.inflate

import kotlinx.android.synthetic.main.item_recipient.view.*
import kotlinx.android.synthetic.main.item_recipient_title.view.*

class NotifRecipientSearchAdapter(
    private var recipientsFiltered: ArrayList<Any>,
    recipients: ArrayList<Any>,
    eventHandler: RecipientSearchEventHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // These view-type codes only need to differ from one another, because onCreateViewHolder
    // compares them directly.
    private val VIEW_ITEM = 146
    private val VIEW_ITEM_SELECTED = 147
    private val VIEW_TITLE = 148
    private val VIEW_LOADER = 149
    private val VIEW_BOTTOM_EMPTY = 150
    // cancelItemSelection searches this list; after updateRecipients it is the same list object as
    // recipientsFiltered.
    var recipients = recipients
    var eventHandler: RecipientSearchEventHandler = eventHandler
    // Decides whether the footer row shows the loader or the empty end marker; a change appears
    // only after the adapter is notified.
    var noMoreDataToLoad: Boolean = false

    // The adapter itself only calls addOrRemoveRecipient, from the row click listeners.
    interface RecipientSearchEventHandler {
        fun triggerSearchQuery(query: String)
        fun addOrRemoveRecipient(
            recipient: Any,
            isAdded: Boolean
        )
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any code not matched here, VIEW_BOTTOM_EMPTY included, falls through to
        // BottomEmptyViewHolder.
        return when {
            viewType == VIEW_ITEM ->
                ItemViewHolder(parent.inflate(R.layout.item_recipient))
            // Selected rows use the same layout as unselected ones; only bind differs, in mark
            // visibility and click behaviour.
            viewType == VIEW_ITEM_SELECTED ->
                ItemSelectedViewHolder(
                    parent.inflate(
                        R.layout.item_recipient
                    )
                )
            viewType == VIEW_TITLE ->
                TitleViewHolder(parent.inflate(R.layout.item_recipient_title))
            viewType == VIEW_LOADER ->
                LoaderViewHolder(parent.inflate(R.layout.item_loader_bottom_list))
            else ->
                BottomEmptyViewHolder(
                    parent.inflate(
                        R.layout.item_bottom_empty
                    )
                )
        }
    }

    // The extra slot is the footer row: with 3 elements the count is 4, and position 3 is the
    // loader or empty row.
    override fun getItemCount(): Int = recipientsFiltered.size + 1

    override fun getItemViewType(position: Int): Int {
        // Checking position != size first keeps the footer position from indexing past the end;
        // itemCount - 1 equals size, so the second check repeats the first.
        if (position != recipientsFiltered.size && recipientsFiltered[position] is NotifSchoolModel &&
            position != (itemCount - 1)
        ) { //School
            // A school counts as selected only when its title is non-empty and isSelected is true,
            // so a school with an empty title always renders unselected.
            return if ((recipientsFiltered[position] as NotifSchoolModel).title.isEmpty() || !(recipientsFiltered[position] as NotifSchoolModel).isSelected) {
                VIEW_ITEM
            } else {
                VIEW_ITEM_SELECTED
            }
        } else if (position != recipientsFiltered.size && recipientsFiltered[position] is NotifClassroomModel) { //Classroom
            // The classroom id is tested by its string form, so an id whose toString() is empty
            // renders unselected even if isSelected is true.
            return if (((recipientsFiltered[position] as NotifClassroomModel).id.toString()
                    .isEmpty()) || !(recipientsFiltered[position] as NotifClassroomModel).isSelected
            ) {
                VIEW_ITEM
            } else {
                VIEW_ITEM_SELECTED
            }
        } else if (position != recipientsFiltered.size && recipientsFiltered[position] is NotifRecipientModel) { // Guardian
            // For a person, an empty lastName forces the unselected row.
            return if ((recipientsFiltered[position] as NotifRecipientModel).lastName.isEmpty() || !(recipientsFiltered[position] as NotifRecipientModel).isSelected) {
                VIEW_ITEM
            } else {
                VIEW_ITEM_SELECTED
            }
        } else if (position != recipientsFiltered.size && recipientsFiltered[position] is String) {
            // String elements are section headings.
            return VIEW_TITLE
        } else {
            // The footer position, and also any element of a type not handled above, gets the
            // loader or the empty row.
            return if (noMoreDataToLoad) {
                VIEW_BOTTOM_EMPTY
            } else {
                VIEW_LOADER
            }
        }
    }

    // Footer holders never read the list, so binding position == size does not index out of range.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            holder.bind(recipientsFiltered[position], eventHandler)
        } else if (holder is ItemSelectedViewHolder) {
            holder.bind(recipientsFiltered[position], eventHandler)
        } else if (holder is TitleViewHolder) {
            holder.bind(recipientsFiltered[position])
        } else if (holder is BottomEmptyViewHolder) {
            holder.bind()
        } else if (holder is LoaderViewHolder) {
            holder.bind()
        }
    }

    // ItemViewHolder
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The listener is set again on every bind because holders are recycled; a tap sets
         * isSelected = true, so the next rebind turns this position into VIEW_ITEM_SELECTED.
         */
        fun bind(recipient: Any, clickHandler: RecipientSearchEventHandler) = with(itemView) {
            when (recipient) {
                is NotifSchoolModel -> {
                    recipient_name.text = recipient.title
                    recipient_selected_mark.visibility = View.GONE
                    recipient_type_and_student.visibility = View.GONE
                    recipient_item_layout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            recipient.isSelected = true
                            recipient_selected_mark.visibility = View.VISIBLE
                            clickHandler.addOrRemoveRecipient(recipient, true)
                        }
                    })
                }
                is NotifClassroomModel -> {
                    recipient_name.text = recipient.extTitle
                    // Classrooms always show the same fixed subtitle, not a list of names.
                    recipient_type_and_student.text = "All Guardians"
                    recipient_type_and_student.visibility = View.VISIBLE
                    recipient_selected_mark.visibility = View.GONE
                    recipient_item_layout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            recipient.isSelected = true
                            recipient_selected_mark.visibility = View.VISIBLE
                            clickHandler.addOrRemoveRecipient(recipient, true)
                        }
                    })
                }
                is NotifRecipientModel -> {
                    val guardianNames = formatGuardianNames(recipient.guardians)
                    // The recipient_name_text resource receives firstName and lastName as its two
                    // format arguments.
                    recipient_name.text = String.format(
                        itemView.resources.getString(R.string.recipient_name_text),
                        recipient.firstName, recipient.lastName
                    )
                    // The names follow the prefix with no separator; with no guardians, or null,
                    // the subtitle is just "Guardians".
                    recipient_type_and_student.text = "Guardians" + guardianNames
                    recipient_type_and_student.visibility = View.VISIBLE
                    recipient_selected_mark.visibility = View.GONE
                    recipient_item_layout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            recipient.isSelected = true
                            recipient_selected_mark.visibility = View.VISIBLE
                            clickHandler.addOrRemoveRecipient(recipient, true)
                        }
                    })
                }
            }
        }
    }

    // ItemSelectedView Holder
    class ItemSelectedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Mirrors ItemViewHolder with the mark shown; a tap clears isSelected and reports removal,
         * so the next rebind makes this position a plain VIEW_ITEM.
         */
        fun bind(
            recipient: Any,
            eventHandler: RecipientSearchEventHandler
        ) = with(itemView) {
            when (recipient) {
                is NotifSchoolModel -> {
                    recipient_name.text = recipient.title
                    recipient_selected_mark.visibility = View.VISIBLE
                    recipient_type_and_student.visibility = View.GONE
                    recipient_item_layout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The mark is hidden at once, before the adapter rebinds, so the tap
                            // shows straight away.
                            recipient_selected_mark.visibility = View.GONE
                            recipient.isSelected = false
                            eventHandler.addOrRemoveRecipient(recipient, false)
                        }
                    })
                }
                is NotifClassroomModel -> {
                    recipient_name.text = recipient.extTitle
                    recipient_type_and_student.text = "All Guardians"
                    recipient_type_and_student.visibility = View.VISIBLE
                    recipient_selected_mark.visibility = View.VISIBLE
                    recipient_item_layout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            recipient_selected_mark.visibility = View.GONE
                            recipient.isSelected = false
                            eventHandler.addOrRemoveRecipient(recipient, false)
                        }
                    })
                }
                is NotifRecipientModel -> {
                    val guardianNames = formatGuardianNames(recipient.guardians)
                    recipient_name.text = String.format(
                        itemView.resources.getString(R.string.recipient_name_text),
                        recipient.firstName, recipient.lastName
                    )
                    recipient_type_and_student.text = "Guardians" + guardianNames
                    recipient_type_and_student.visibility = View.VISIBLE
                    recipient_selected_mark.visibility = View.VISIBLE
                    recipient_item_layout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            recipient_selected_mark.visibility = View.GONE
                            recipient.isSelected = false
                            eventHandler.addOrRemoveRecipient(recipient, false)
                        }
                    })
                }
            }
        }
    }

    // TitleViewHolder
    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Anything that is not a String leaves the heading text unchanged, which may be text from
         * an earlier recycled binding.
         */
        fun bind(titleStr: Any) = with(itemView) {
            if (titleStr is String) {
                title.text = titleStr
            }
        }
    }

    // LoaderViewHolder
    class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The layout itself shows the loader, so nothing needs binding.
         */
        fun bind() = with(itemView) {
        } // xml does nothing.. loader is shown. don't have to do anything
    }

    // BottomEmptyViewHolder
    class BottomEmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() = with(itemView) {

        } // shows the last empty item if no more results. do nothing
    }

    companion object {
        /**
         * Joins "first last" pairs with ", ": two students Ann Lee and Bo Kim give "Ann Lee, Bo
         * Kim"; null or empty input gives "".
         */
        private fun formatStudentNames(recipientStudents: ArrayList<NotifStudentGuardianModel>?): String {
            var studentNames: String = ""
            recipientStudents?.let {
                if (recipientStudents.size > 0) {
                    for (i in 0 until recipientStudents.size) {
                        // The separator goes in only once something has been appended, so there is
                        // no leading comma.
                        if (studentNames != "") studentNames += ", "
                        studentNames += (recipientStudents[i].firstName + " " +
                                recipientStudents[i].lastName)
                    }
                }
            }
            return studentNames
        }

        /**
         * Return full guardian names, formatted with comma separation.
         */
        private fun formatGuardianNames(guardians: ArrayList<NotifStudentGuardianModel>?): String {
            // Works like formatStudentNames; a single guardian Ann Lee gives "Ann Lee" with no
            // comma.
            var guardianNames: String = ""
            guardians?.let {
                if (guardians.size > 0) {
                    for (i in 0 until guardians.size) {
                        if (guardianNames != "") guardianNames += ", "
                        guardianNames += (guardians[i].firstName + " " +
                                guardians[i].lastName)
                    }
                }
            }
            return guardianNames
        }
    }

    // Clears isSelected on the matching element of recipients; input not found in the list is
    // ignored without a redraw.
    fun cancelItemSelection(recipient: Any) {
        if (recipients.contains(recipient)) {
            // contains and indexOf compare by equals, so only the first equal element is changed.
            val ri: Int = recipients.indexOf(recipient)
            if (recipients[ri] is NotifRecipientModel) {
                val recipientModel = recipients[ri] as NotifRecipientModel
                recipientModel.isSelected = false
                // The element is changed in place, so writing it back to the same index keeps the
                // list as it was; the change is in the shared object.
                recipients[ri] = recipientModel
            } else if (recipients[ri] is NotifClassroomModel) {
                val classroomModel = recipients[ri] as NotifClassroomModel
                classroomModel.isSelected = false
                recipients[ri] = classroomModel
            } else if (recipients[ri] is NotifSchoolModel) {
                val schoolModel = recipients[ri] as NotifSchoolModel
                schoolModel.isSelected = false
                recipients[ri] = schoolModel
            }
            // The full redraw makes getItemViewType read isSelected again; the row changes only if
            // recipientsFiltered holds that same object.
            notifyDataSetChanged()
        }
    }

    fun updateRecipients(data: ArrayList<Any>) {
        // The caller's list is stored by reference, not copied, and later edits to it show here
        // after the next notify.
        recipientsFiltered = data
        // From here on, both fields refer to one list, so cancelItemSelection and the displayed
        // rows work on the same elements.
        recipients = recipientsFiltered
        notifyDataSetChanged()
    }

}
