/*
 * Shows a bottom sheet of notification targets and passes the chosen target to a handler the
 * caller sets, as a fixed string key. The schools row is made visible only for superadmin or admin
 * users, or when alsoAdmin is set. The classrooms and guardians rows get their listeners with no
 * role check. Each tap forwards its key and then dismisses the sheet. If setClickListener has not
 * been called before a tap, the choice is dropped without notice.
 */
package com.torvetro.messenger.ui.main.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.UserPrefs

class NotificationTypeChoiceFragment: BottomSheetDialogFragment(){

    interface NotificationBottomSheetClickHandler {
        fun onNotificationActionClick(notificationAction: String)
    }

    /**
     * Null until setClickListener runs; the ?. calls below then skip the callback but still
     * dismiss the sheet.
     */
    private var notificationClickHandler: NotificationBottomSheetClickHandler? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // The layout is inflated without attaching it to the container.
        return inflater.inflate(R.layout.sheet_notification_choice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
        * If user is admin or superadmin
         * also show the schools button so they can add school notifications
        * */
        if(UserPrefs.userType == UserPrefs.UserType.SUPERADMIN ||
            UserPrefs.userType == UserPrefs.UserType.ADMIN || UserPrefs.alsoAdmin){
            // requireView() returns the view from onCreateView, since this runs in onViewCreated.
            val bottomNotifySchools =  requireView().findViewById<LinearLayout>(R.id.notification_bottom_notify_schools)
            bottomNotifySchools.visibility = View.VISIBLE
        }

        // for the admins and superadmins
        requireView().findViewById<LinearLayout>(R.id.notification_bottom_notify_schools).setOnClickListener {
            notificationClickHandler?.onNotificationActionClick("school_notification")
            dismiss()
        }

        requireView().findViewById<LinearLayout>(R.id.notification_bottom_notify_classrooms).setOnClickListener {
            notificationClickHandler?.onNotificationActionClick("classroom_notification")
            dismiss()
        }

        requireView().findViewById<LinearLayout>(R.id.notification_bottom_notify_guardians).setOnClickListener {
            notificationClickHandler?.onNotificationActionClick("guardian_notification")
            dismiss()
        }

    }

    /**
     * Replaces any earlier handler, so only the last one set receives clicks.
     */
    fun setClickListener(clickListener: NotificationBottomSheetClickHandler) {
        this.notificationClickHandler = clickListener
    }


}
