/*
 * Shows recipients in a RecyclerView, where rows without a last name are section titles and the
 * other rows are recipients that can be selected or deselected. getItemViewType picks the row kind
 * from the RecipientModel at each position, onCreateViewHolder inflates a layout and picks a
 * holder for that kind, and onBindViewHolder passes the model and the event handler to that
 * holder. A tap changes isSelected and updates the shared
 * RecipientSearchFragment.recipientsSelected list, then calls addOrRemoveRecipient.
 * cancelItemSelection and updateRecipients change the backing lists and redraw every row.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.torvetro.messenger.R
import com.torvetro.messenger.utils.inflate

/**
 * recipientsFiltered supplies the positions and rows, while cancelItemSelection searches
 * recipients, and after updateRecipients both fields point to one list.
 */
class RecipientSearchAdapter(var recipientsFiltered: MutableList<RecipientModel>,
                             var recipients: MutableList<RecipientModel>,
                             var eventHandler: RecipientSelectEventHandler)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view type ids only need to differ from each other, since each one picks both a layout
     * and a holder class.
     */
    private val VIEW_ITEM = 146
    private val VIEW_ITEM_SELECTED = 147
    private val VIEW_TITLE = 148

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder =
            if (viewType == VIEW_ITEM) {
                // Unselected and selected rows share one layout and differ only in how their
                // holders set the mark and handle taps.
                ItemViewHolder(parent.inflate(R.layout.item_recipient))
            } else if (viewType == VIEW_ITEM_SELECTED) {
                ItemSelectedViewHolder(parent.inflate(R.layout.item_recipient))
            } else {
                // Any type other than the two item types, which in practice is VIEW_TITLE, gets
                // the title layout.
                TitleViewHolder(parent.inflate(R.layout.item_recipient_title))
            }


    override fun getItemCount(): Int = recipientsFiltered.size


    // Entries without a last name are section titles
    override fun getItemViewType(position: Int): Int =
            when {
                recipientsFiltered[position].lastName.isEmpty() -> VIEW_TITLE
                // A row with an empty last name stays a title even when its isSelected flag is
                // set, because the first branch is tested first.
                recipientsFiltered[position].lastName.isNotEmpty() && recipientsFiltered[position].isSelected -> VIEW_ITEM_SELECTED
                else -> VIEW_ITEM
            }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> holder.bind(recipientsFiltered[position], eventHandler)
            is ItemSelectedViewHolder -> holder.bind(recipientsFiltered[position], eventHandler)
            is TitleViewHolder -> holder.bind(recipientsFiltered[position])
        }
    }


    /**
     * The model is found by equality in recipients, so the stored equal instance is the one whose
     * flag is cleared, and nothing happens when no match exists.
     */
    fun cancelItemSelection(recipient: RecipientModel) {
        if (recipients.contains(recipient)) {
            val index = recipients.indexOf(recipient)
            recipients[index].isSelected = false
            // Redrawing every row lets the cleared model bind again through ItemViewHolder with
            // its mark hidden.
            notifyDataSetChanged()
        }
    }


    /**
     * Binds a recipient that is not selected, and a tap on it can select the recipient.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(recipient: RecipientModel, clickHandler: RecipientSelectEventHandler) {

            val students = recipient.students
            // A recipient with students ("A", "B") and ("C", "D") gets "A B, C D", and null or
            // empty students give "".
            val formattedStudents = formatStudentNames(students)

            val resources = itemView.resources

            val typeEnum = recipient.typeEnum

            // The when covers every RecipientType, so each recipient gets a caption string.
            val recipientTypeCaptions = when (typeEnum) {
                RecipientModel.RecipientType.GUARDIAN -> resources.getString(R.string.recipient_type_guardian)
                RecipientModel.RecipientType.SCHOOLADMIN -> resources.getString(R.string.recipient_type_school_admin)
                RecipientModel.RecipientType.TEACHER -> resources.getString(R.string.recipient_type_teacher)
                RecipientModel.RecipientType.CONTACT -> resources.getString(R.string.recipient_type_contact)
            }

            itemView.findViewById<TextView>(R.id.recipient_name).text =
                    String.format(resources.getString(R.string.recipient_name_text),
                            recipient.firstName, recipient.lastName)

            // With no students, the second line shows only the type caption, without the combined
            // format.
            if (formattedStudents != "") {
                itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .text = String.format(resources.getString(R.string.recipient_type_and_student_text),
                        recipientTypeCaptions, formattedStudents)
            } else {
                itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .text = recipientTypeCaptions
            }

            // The mark is hidden on every bind because a holder reused from an earlier tap may
            // still show it.
            itemView.findViewById<ImageView>(R.id.recipient_selected_mark)
                    .visibility = View.GONE

            itemView.findViewById<ConstraintLayout>(R.id.recipient_item_layout).apply {
                // The listener holds the recipient and handler from this bind, and the next bind
                // replaces it.
                setOnClickListener {

                    // A row is selected only once, when the handler allows another recipient, and
                    // a contact also requires canSelectContact.
                    if (!recipient.isSelected && clickHandler.canAddRecipient() &&
                            !(recipient.typeEnum == RecipientModel.RecipientType.CONTACT
                                    && !clickHandler.canSelectContact())) {

                        recipient.isSelected = true

                        itemView.findViewById<ImageView>(R.id.recipient_selected_mark)
                                .visibility = View.VISIBLE

                        // The isSelected check above keeps a second tap on this row from adding
                        // the recipient again before the row is rebound.
                        RecipientSearchFragment.recipientsSelected.add(recipient)

                        // The handler is called after the shared list has grown, so it sees the
                        // new selection.
                        clickHandler.addOrRemoveRecipient()
                    }
                }
            }
        }

    }


    /**
     * Binds a recipient whose isSelected is true, and a tap on it deselects the recipient.
     */
    class ItemSelectedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(recipient: RecipientModel, eventHandler: RecipientSelectEventHandler) {

            val students = recipient.students
            val formattedStudents = formatStudentNames(students)

            val resources = itemView.resources

            val typeEnum = recipient.typeEnum

            val recipientTypeCaptions = when (typeEnum) {
                RecipientModel.RecipientType.GUARDIAN -> resources.getString(R.string.recipient_type_guardian)
                RecipientModel.RecipientType.SCHOOLADMIN -> resources.getString(R.string.recipient_type_school_admin)
                RecipientModel.RecipientType.TEACHER -> resources.getString(R.string.recipient_type_teacher)
                RecipientModel.RecipientType.CONTACT -> resources.getString(R.string.recipient_type_contact)
            }

            itemView.findViewById<TextView>(R.id.recipient_name).text =
                    String.format(resources.getString(R.string.recipient_name_text),
                            recipient.firstName, recipient.lastName)

            if (formattedStudents != "") {
                itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .text = String.format(resources.getString(R.string.recipient_type_and_student_text),
                        recipientTypeCaptions, formattedStudents)
            } else {
                itemView.findViewById<TextView>(R.id.recipient_type_and_student)
                        .text = recipientTypeCaptions
            }

            itemView.findViewById<ImageView>(R.id.recipient_selected_mark)
                    .visibility = View.VISIBLE

            itemView.findViewById<ConstraintLayout>(R.id.recipient_item_layout).apply {
                // The mark is hidden at once, and the row changes holder type only when the
                // adapter rebinds it.
                setOnClickListener {
                    itemView.findViewById<ImageView>(R.id.recipient_selected_mark)
                            .visibility = View.GONE

                    RecipientSearchFragment.recipientsSelected.remove(recipient)
                    recipient.isSelected = false
                    eventHandler.addOrRemoveRecipient()
                }
            }
        }

    }


    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(recipient: RecipientModel) {
            itemView.findViewById<TextView>(R.id.title).text = recipient.firstName
        }
    }


    companion object {
        /**
         * The lambda's index reads each element of the list, so the result keeps the list order.
         */
        private fun formatStudentNames(recipientStudents: ArrayList<StudentGuardianModel>?): String {

            var result = ""

            recipientStudents?.forEachIndexed { index, _ ->

                if (recipientStudents.size > 0) {

                    // The ", " separator is added only after the first name, so the result never
                    // starts with a comma.
                    result += if (result != "") {
                        ", " + "${recipientStudents[index].firstName} ${recipientStudents[index].lastName}"
                    } else {
                        "${recipientStudents[index].firstName} ${recipientStudents[index].lastName}"
                    }
                }
            }

            return result
        }

    }


    /**
     * canAddRecipient and canSelectContact are asked before a selection, and addOrRemoveRecipient
     * is called after each selection or deselection.
     */
    interface RecipientSelectEventHandler {
        fun addOrRemoveRecipient()
        fun canAddRecipient(): Boolean
        fun canSelectContact(): Boolean
    }

    /**
     * The adapter keeps the caller's list and does not copy it, so later changes the caller makes
     * to that list show up on the next redraw.
     */
    fun updateRecipients(data: MutableList<RecipientModel>) {
        recipientsFiltered = data
        recipients = recipientsFiltered
        notifyDataSetChanged()
    }


}
