/*
 * Runs recipient searches against the chat service and opens a chat channel for the chosen
 * recipients. Text changes come in through triggerSearchQuery and go to the search timer, and
 * search runs when the timer calls onFinish. search clears the shared recipientList and sends the
 * school query, plus a guardian query for any user who is not a parent. Each response callback
 * returns early if searchCount has moved on; otherwise it appends a title row and its entries to
 * recipientList, and the last outstanding response pushes the list to the view.
 * getOrCreateNewChannel posts the chosen recipients and starts ChatActivity with the returned
 * channel.
 */
package com.torvetro.messenger.ui.chat.recipientsearch

import android.content.Intent
import android.os.Parcelable
import com.torvetro.messenger.R
import com.torvetro.messenger.network.IOCall
import com.torvetro.messenger.network.IOCallback
import com.torvetro.messenger.sharedprefs.UserPrefs
import com.torvetro.messenger.ui.chat.ChatActivity
import com.torvetro.messenger.ui.chat.ChatService
import com.torvetro.messenger.ui.main.channels.apimodel.ChannelAPIModel
import com.torvetro.messenger.utils.SearchTimer
import retrofit2.Response

class RecipientSearchPresenter(
  private val service: ChatService
) : RecipientSearchContract.Presenter, SearchTimer.OnTimerFinishListener {

  override lateinit var view: RecipientSearchContract.View
  override var call: IOCall<*>? = null
  /**
   * True only while two requests are in flight: the first callback to return clears it, and the
   * second one, seeing it false, updates the adapter. For a parent user it stays false, so the
   * lone school response updates at once.
   */
  private var searching = false
  /** Counts searches, so responses of an earlier search are dropped once a new one has started. */
  private var searchCount = 0
  /**
   * Shared by both callbacks and handed to the view as is, so header rows and entries appear in
   * the order the responses arrive.
   */
  val recipientList = ArrayList<RecipientModel>()
  /**
   * The presenter is its own timer listener: triggerSearchQuery only resets the timer with the
   * latest text, and network queries start from onFinish.
   */
  private val timer = SearchTimer(this)

  override fun onFinish(query: String) {
    this.search(query)
  }

  override fun search(query: String) {
    // Emptied first so results of the previous query don't stay mixed into the new one.
    recipientList.clear()
    searchCount++

    // Guardian contacts are only searched for non-parent users
    if (UserPrefs.userType != UserPrefs.UserType.PARENT) {
      searching = true
      searchGuardianContacts(query)
    }

    searchSchoolContacts(query)
  }

  override fun requestAdapter() {
  }


  override fun triggerSearchQuery(query: String) {
    timer.reset(query)
  }


  /**
   * Presenter Plumbing
   */

  override fun updateUIOnCallFailure() {
    view.updateFragmentUIOnCallFailure()
  }

  override fun triggerErrorMessage(what: Int, `object`: Any?, throwable: Throwable?) {
    view.sendErrorMessage(what = what, obj = `object`, throwable = throwable)
  }


  /**
   * Adapter Helpers
   */

  private fun updateAdapter(data: MutableList<RecipientModel>) {

    view.updateData(data = data)

    view.syncComplete()
    if (recipientList.isEmpty()) view.displayNoData() else view.displayData()
  }


  /**
   * Search Users and Guardians via server queries.
   */

  override fun searchGuardianContacts(query: String) {
    // Captures the search number for this request: typing "abc" makes it 1, then "abcd" makes it
    // 2, so a late "abc" response sees 1 != 2 and is ignored.
    val thisSearch = searchCount

    service.getRecipientsGuardians(
        authorization = UserPrefs.authToken,
        count = 100,
        query = query)
        .enqueue(object : IOCallback<RecipientResponse>() {
      override fun success(response: Response<RecipientResponse>) {
        if (thisSearch != searchCount) return

        // A missing body counts as no results, so the callback still clears or checks the pending
        // flag and the screen can reach its no-data state.
        val recipients = response.body()?.recipients ?: ArrayList()

        // A header row is added only when this group has results, so an empty group shows no
        // title.
        if (recipients.isNotEmpty()) {
          recipientList.add(
              createTitleItem(title = view.resources.getString(R.string.guardians_title))
          )
        }

        recipients.forEach { r ->

          val recipient = RecipientModel(
              userId = r.userId,
              guardianId = r.guardianId,
              typeEnum = r.typeEnum,
              typeString = r.typeString,
              registered = r.registered,
              schoolId = r.schoolId,
              districtId = r.districtId,
              firstName = r.firstName,
              lastName = r.lastName,
              phoneNumber = r.phoneNumber,
              userSms = r.userSms,
              userPhoneNumberVerified = r.userPhoneNumberVerified,
              isSelected = false,
              students = r.students
          )

          this@RecipientSearchPresenter.recipientList.add(recipient)
        }

        // The adapter is updated once both pending searches have returned
        if (!searching) {
          updateAdapter(data = recipientList)
        } else {
          searching = false
        }
      }

    }, presenter = this)
  }

  private fun searchSchoolContacts(query: String) {
    val thisSearch = searchCount
    service.getRecipientsSchool(
        authorization = UserPrefs.authToken,
        count = 100,
        query = query
    ).enqueue(object : IOCallback<RecipientResponse>() {
      override fun success(response: Response<RecipientResponse>) {
        if (thisSearch != searchCount) return

        // Whichever response arrives first gets its header and rows in first, so teachers may come
        // before or after guardians.
        val recipients = response.body()?.recipients ?: ArrayList()

        if (recipients.isNotEmpty()) {
          recipientList.add(
              createTitleItem(view.resources.getString(R.string.teachers_and_admins_title))
          )
        }

        recipients.forEach { r ->

          val recipient = RecipientModel(
              userId = r.userId,
              guardianId = r.guardianId,
              typeEnum = r.typeEnum,
              typeString = r.typeString,
              registered = r.registered,
              schoolId = r.schoolId,
              districtId = r.districtId,
              firstName = r.firstName,
              lastName = r.lastName,
              phoneNumber = r.phoneNumber,
              userSms = r.userSms,
              userPhoneNumberVerified = r.userPhoneNumberVerified,
              isSelected = false,
              students = r.students
          )

          this@RecipientSearchPresenter.recipientList.add(recipient)
        }

        // Same hand-off as the guardian callback; with no guardian query pending, searching is
        // false and this updates right away.
        if (!searching) {
          updateAdapter(data = recipientList)
        } else {
          searching = false
        }
      }

    }, presenter = this)
  }

  /**
   * A header is a RecipientModel whose firstName holds the title; ids and phone are 0, other
   * strings are empty, and the type is GUARDIAN.
   */
  private fun createTitleItem(title: String): RecipientModel {
    return RecipientModel(0, 0, RecipientModel.RecipientType.GUARDIAN, "",
        false, "", "", title, "", 0, false, false, false, null)
  }


  /**
   * Create or get channel matching choices
   */

  override fun getOrCreateNewChannel(recipients: ArrayList<NewChannelRecipientModel>) {

    // Two or more recipients give "group"; one or none gives "direct".
    val channelType = if (recipients.size > 1) "group" else "direct"
    val channel = NewChannelModel(type = channelType, recipients = recipients)

    service.createOrGetChannel(UserPrefs.authToken, channel).enqueue(object : IOCallback<ChannelAPIModel>() {
      override fun success(response: Response<ChannelAPIModel>) {
        val channelResponse = response.body()
        val models = ArrayList<Parcelable>()

        // User and guardian records are converted and put in one list, users first; with no body
        // the list stays empty.
        channelResponse?.let { channel ->
          channel.users.forEach { user ->
            models.add(user.convertForDB())
          }

          channel.guardians.forEach { guardian ->
            models.add(guardian.convertForDB())
          }
        }

        // With a null body the channel id, title and type extras are put as null.
        val intent = Intent(view.activity, ChatActivity::class.java).apply {
          putExtra("channelId", channelResponse?.id)
          putExtra("title", channelResponse?.title)
          putExtra("type", channelResponse?.type)
          putParcelableArrayListExtra("users", models)
          // NEW_TASK with CLEAR_TASK ends the current task, so ChatActivity becomes its root and
          // Back doesn't return to this search screen.
          addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                  Intent.FLAG_ACTIVITY_CLEAR_TASK
          )
        }

        // If the view has no activity, no chat is opened.
        view.activity?.startActivity(intent)
      }

    }, presenter = this)

  }
}
