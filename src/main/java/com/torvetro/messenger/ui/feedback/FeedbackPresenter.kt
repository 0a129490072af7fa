/*
 * Builds one feedback request from the message, an optional rating, the app version, the user's
 * school and id and the device details, then sends it through the service. The call is kept in
 * call and enqueued with this presenter, so failures reach the presenter's own handlers. A 2xx
 * answer counts as sent only when its status is "Success"; any other status shows the same error
 * toast as updateUIOnCallFailure.
 */
package com.torvetro.messenger.ui.feedback

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import com.google.gson.JsonObject
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.utils.SkedulaService
import retrofit2.Response

/**
 * Sends feedback through the support call of the Skedula service and tells the user the outcome.
 */
class FeedbackPresenter(private val skedulaService: SkedulaService, private val context: Context) : FeedbackContract.Presenter {
    /**
     * Replaced by the latest call on each sendFeedback.
     */
    override var call: IOCall<*>? = null
    override lateinit var view: FeedbackContract.View

    override fun sendFeedback(rating: Float?, message: String) {
        // Stays empty if the package is not found or has no version name; the request is still
        // sent.
        var appVersion = ""
        try {
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (ex: PackageManager.NameNotFoundException) {
            ex.printStackTrace()
        }

        val data = JsonObject()
        // A null rating is stored in the object as a JSON null, not left out.
        data.addProperty("star rating", rating)
        data.addProperty("app", "Messenger Android")
        data.addProperty("version", appVersion)
        data.addProperty("school", UserPrefs.currentSchoolName)
        data.addProperty("userId", UserPrefs.userId)
        data.addProperty("clientOS", "Android")
        data.addProperty("product model", "${Build.MODEL} (${Build.PRODUCT})")
        data.addProperty("os", "${Build.VERSION.RELEASE}: APK ${Build.VERSION.SDK_INT}")

        // The same appVersion goes both as its own argument and inside data.
        val feedbackCall = skedulaService.sendFeedback("skedula.api", UserPrefs.skdAuthToken, appVersion,
                context.getString(R.string.feedback_email_title), message, data)
        call = feedbackCall
        feedbackCall.enqueue(object : IOCallback<FeedbackResponseModel>() {
            override fun success(response: Response<FeedbackResponseModel>) {
                // A missing body or a status of null counts as a failure.
                if (response.body()?.status == "Success")
                    Toast.makeText(context, R.string.feedback_sent_thank_you_toast_message, Toast.LENGTH_SHORT).show()
                else
                    updateUIOnCallFailure()
            }
        }, this)
    }

    override fun updateUIOnCallFailure() {
        Toast.makeText(context, R.string.feedback_unexpected_error_toast_message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Left empty, so this presenter shows no error message through this path.
     */
    override fun triggerErrorMessage(what: Int, obj: Any?, throwable: Throwable?) {}
}
