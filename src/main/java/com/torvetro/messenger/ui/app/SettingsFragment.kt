/*
 * Shows the settings screen: the signed-in user's name, role, email, school and app version, plus
 * controls for fingerprint unlock, push notifications, changing schools and logging out.
 * onViewCreated links the injected presenter to this view, builds a fingerprint dialog in
 * confirmation mode, fills every view from UserPrefs and StaticPreferences, and attaches the click
 * handlers. The fingerprint choice is a string in StaticPreferences.useFingerprint with three
 * states: null (never chosen), "true" and "false". Only the first change from null goes through
 * the dialog, whose callbacks below store the result. Push changes go through a yes/no dialog, and
 * logout is passed to whatever LogoutHandler the host has assigned.
 */
package com.torvetro.messenger.ui.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.github.ajalt.reprint.core.Reprint
import com.torvetro.messenger.R
import com.torvetro.messenger.sharedprefs.StaticPreferences
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.launch.FingerprintDialogFragment
import com.torvetro.messenger.ui.launch.schoolslist.SchoolsListActivity
import com.torvetro.messenger.utils.Utils
import com.torvetro.messenger.views.ChannelListAvatar
import kotlinx.android.synthetic.main.fragment_settings.*
import kotlinx.android.synthetic.main.fragment_settings.view.*
import org.koin.android.ext.android.inject

class SettingsFragment : SettingsContract.View(), FingerprintDialogFragment.FingerprintResultListener {

    /**
     * Created in onViewCreated and reused for every click on the fingerprint switch, so it stays
     * null until the view exists.
     */
    private var fingerprintFragment: FingerprintDialogFragment? = null
    override fun displayNoData() {
        TODO("not implemented")
    }

    override fun displayNoNetworkNoData() {
        TODO("not implemented")
    }

    override fun displayNoNetwork() {
        TODO("not implemented")
    }

    /**
     * Assigned from outside this class; while it is null the logout button does nothing.
     */
    var listener: LogoutHandler?=null

    /**
     * Koin resolves the presenter lazily on first access, which is in onViewCreated where it is
     * given this fragment as its view.
     */
    override val presenter:SettingsContract.Presenter by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings,container,false)
    }
    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    interface LogoutHandler {
        fun logout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.actionBar?.title = this.getString(R.string.settings_activity_title)
        presenter.view = this
        fingerprintFragment = FingerprintDialogFragment()
        fingerprintFragment?.setResultListener(this)
        // The fragment responds only to the confirmation-success and failure callbacks; the
        // authentication-success callback is left empty.
        fingerprintFragment?.fingerprintMode = "confirmation"

        // Null, meaning no choice has been made yet, and any stored string other than "true" both
        // show the switch as off.
        val useFingerprint = StaticPreferences.useFingerprint
        if (useFingerprint != null)
            requireView().switch_settings_change_fingerprint.isChecked = useFingerprint == "true"
        else
            requireView().switch_settings_change_fingerprint.isChecked = false

        requireView().switch_push_enabled.isChecked = UserPrefs.pushEnabled
        // The switch has already toggled when this listener runs, so isChecked is the state the
        // user just selected.
        requireView().switch_settings_change_fingerprint.setOnClickListener {
            if (Reprint.isHardwarePresent()) {
                // With no stored choice the dialog opens whatever the switch shows; it stays
                // checked until a failure callback unchecks it or a success stores "true".
                if (StaticPreferences.useFingerprint == null) {
                    fragmentManager?.let {
                        fingerprintFragment?.show(it, "confirmFingerprint")
                    }
                } else {
                    if (switch_settings_change_fingerprint.isChecked) {
                        Utils.logFirebaseEvent(firebaseAnalytics, "fingerprint_enabled_from_settings")
                        StaticPreferences.useFingerprint = "true"
                    } else {
                        Utils.logFirebaseEvent(firebaseAnalytics, "fingerprint_disabled_from_settings")
                        StaticPreferences.useFingerprint = "false"
                    }
                }
            } else {
                activity?.let { Toast.makeText(it, R.string.fingerprint_not_available_device, Toast.LENGTH_SHORT).show() }
                // Without hardware the switch is set back to off and the stored preference is left
                // unchanged.
                switch_settings_change_fingerprint.isChecked = false
            }
        }
        requireView().switch_push_enabled.setOnClickListener {
            // The switch has already flipped; the confirmation dialog either keeps that state or
            // restores the previous one.
            confirmPushChoice(switch_push_enabled.isChecked)
        }
        requireView().change_schools_btn.setOnClickListener {
            activity?.let {
                Utils.logFirebaseEvent(firebaseAnalytics, "open_change_schools")
                val intent = Intent(it, SchoolsListActivity::class.java)
                intent.putExtra("Intent from home", true)
                startActivity(intent)
            }
        }
        requireView().logout_btn.setOnClickListener {
            listener?.logout()
        }

        requireView().username_text.text = UserPrefs.userFirstName + " " + UserPrefs.userLastName
        // A teacher who is also an admin is labelled as an admin; otherwise the enum name is shown
        // lowercased with a capital first letter, for example TEACHER becomes "Teacher".
        requireView().user_type_text.text = if (UserPrefs.userType == UserPrefs.UserType.TEACHER && UserPrefs.alsoAdmin)
            UserPrefs.UserType.ADMIN.name.toLowerCase().capitalize()
        else
            UserPrefs.userType.name.toLowerCase().capitalize()
        // This when is used as an expression without an else branch, so a new UserPrefs.UserType
        // value will not compile until it is mapped to an avatar type here.
        val type = when (UserPrefs.userType) {
            UserPrefs.UserType.TEACHER -> if (UserPrefs.alsoAdmin) ChannelListAvatar.UserType.ADMIN else ChannelListAvatar.UserType.STAFF
            UserPrefs.UserType.ADMIN -> ChannelListAvatar.UserType.ADMIN
            UserPrefs.UserType.SUPERADMIN -> ChannelListAvatar.UserType.ADMIN
            UserPrefs.UserType.STUDENT -> ChannelListAvatar.UserType.GUARDIAN
            UserPrefs.UserType.SCHOOLADMIN -> ChannelListAvatar.UserType.ADMIN
            UserPrefs.UserType.DISTRICTADMIN -> ChannelListAvatar.UserType.ADMIN
            UserPrefs.UserType.SMSCONTACT-> ChannelListAvatar.UserType.GUARDIAN
            UserPrefs.UserType.PARENT -> ChannelListAvatar.UserType.GUARDIAN
        }
        requireView().initial_image.setType(type)
        requireView().email.text = UserPrefs.userName
        // Shows the school name followed by its id in brackets, for example "Name (42)".
        requireView().current_school_text.text = UserPrefs.currentSchoolName + " (" + UserPrefs.currentSchoolId + ")"
        // Single-school users have nothing to switch to, so the change button is hidden and the
        // logout button gets an accent-coloured outline instead.
        if (UserPrefs.singleSchoolUser) {
            requireView().change_schools_btn.visibility = View.GONE
            activity?.let {
                requireView().logout_btn.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(it, R.color.colorAccent))
                requireView().logout_btn.strokeWidth = 2
            }
        }
        var version = ""
        var buildVersion = ""

        // If the package lookup throws NameNotFoundException, both labels keep their empty
        // strings.
        try {
            val packageManager = activity?.packageManager
            val info = packageManager?.getPackageInfo(activity?.packageName, 0)
            version = info?.versionName ?: ""
            buildVersion = info?.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        requireView().version_text.text = version
        requireView().build_text.text = buildVersion
    }

    private fun confirmPushChoice(enable: Boolean) {
        // When enabling, parents get their own wording; disabling uses one message for every user
        // type.
        val messageId = when (enable) {
            true -> if (UserPrefs.userType == UserPrefs.UserType.PARENT) {
                R.string.settings_enable_push_guardian
            } else
                R.string.settings_enable_push
            false -> R.string.settings_disable_push
        }
        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.settings_allow_push_notifications)
                .setMessage(messageId)
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    dialog?.dismiss()
                    // Only the positive button stores the choice, so the presenter is never called
                    // after the user declines.
                    presenter.storePushInfo(enable)
                    if (enable)
                        Utils.logFirebaseEvent(firebaseAnalytics, "fcm_enabled_from_settings")
                    else if (!enable)
                        Utils.logFirebaseEvent(firebaseAnalytics, "fcm_disabled_from_settings")
                }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog?.dismiss()
                    // Declining puts the switch back to its state before the click; because the
                    // dialog is not cancelable, one of the two buttons must be pressed.
                    requireView().switch_push_enabled.isChecked = !enable
                }
                .setCancelable(false)
                .create()
        alertDialog.show()
    }

    /**
     * Reached when the confirmation dialog reports an error or the user cancels it.
     */
    override fun onFingerprintFailure(errorMessage: CharSequence?) {
        // A failed or cancelled confirmation stores "false", so the next switch click takes the
        // write-through branch rather than showing the dialog again; the switch shows it off.
        StaticPreferences.useFingerprint = "false"
        // If the fragment's view is already gone, the switch update is skipped, but the preference
        // above is still written.
        view?.switch_settings_change_fingerprint?.isChecked = false
        AlertDialog.Builder(activity)
                .setMessage(R.string.fingerprint_error_canceled)
                .setPositiveButton(R.string.okay) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()

    }

    override fun onFingerprintAuthenticationSuccess() {
        // Only the confirmation mode is used here
    }

    /**
     * Leaves the switch checked as the user set it and stores "true", so later clicks on the
     * switch write the preference directly without opening the dialog.
     */
    override fun onFingerprintConfirmationSuccess() {
        Utils.logFirebaseEvent(firebaseAnalytics, "fingerprint_enabled_from_settings")
        StaticPreferences.useFingerprint = "true"
        activity?.let {
            Toast.makeText(it, R.string.settings_fingerprint_activated, Toast.LENGTH_SHORT).show()
        }
    }
}
