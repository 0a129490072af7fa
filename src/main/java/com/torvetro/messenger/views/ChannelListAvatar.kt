/*
 * A compound avatar view that inflates a layout with a background circle and an icon, then tints
 * the circle and swaps the icon by user type. All four constructors inflate the same layout into
 * this view and look up both children, so the views exist however the avatar is created. The
 * colors are read once per instance when the view is built. setType clears the old tint, then sets
 * one color filter and one icon per type.
 */
package com.torvetro.messenger.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.torvetro.messenger.R

class ChannelListAvatar : RelativeLayout {

    /**
     * View.inflate attaches the layout to this view and returns it, so baseView is this avatar,
     * and the child lookups search its inflated children.
     */
    val baseView : View
    private val backgroundCircle : ImageView
    val icon : ImageView

    /**
     * These property initializers run in every constructor after super, so context is already
     * available here.
     */
    private val colorGreen = ContextCompat.getColor(context, R.color.scopeGuardian)
    private val colorPurple = ContextCompat.getColor(context, R.color.scopeClassroom)
    private val colorBlue = ContextCompat.getColor(context, R.color.scopeSchool)
    private val colorWhite = ContextCompat.getColor(context, R.color.white)

    /**
     * Each value picks one tint and icon in setType; GUARDIAN and CONTACT share the green tint.
     */
    enum class UserType {
        ADMIN,
        STAFF,
        GUARDIAN,
        CONTACT
    }

    constructor(context: Context) : super(context) {
        baseView = View.inflate(getContext(), R.layout.view_channel_avatar, this)
        backgroundCircle = baseView.findViewById(R.id.bg)
        icon = baseView.findViewById(R.id.icon)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet){
        baseView = View.inflate(getContext(), R.layout.view_channel_avatar, this)
        backgroundCircle = baseView.findViewById(R.id.bg)
        icon = baseView.findViewById(R.id.icon)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle){
        baseView = View.inflate(getContext(), R.layout.view_channel_avatar, this)
        backgroundCircle = baseView.findViewById(R.id.bg)
        icon = baseView.findViewById(R.id.icon)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        baseView = View.inflate(getContext(), R.layout.view_channel_avatar, this)
        backgroundCircle = baseView.findViewById(R.id.bg)
        icon = baseView.findViewById(R.id.icon)
    }

    /**
     * Each call overwrites both the tint and the icon, so calling it again, as a recycled list row
     * would, leaves nothing from the earlier type.
     */
    fun setType(userType: UserType){
        backgroundCircle.clearColorFilter()
        when(userType){
            UserType.GUARDIAN -> {
                // MULTIPLY multiplies each pixel of the circle by the tint, so white areas take
                // the full green and darker areas stay darker.
                backgroundCircle.setColorFilter(
                    colorGreen,
                    PorterDuff.Mode.MULTIPLY
                )
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_scope_home))
            }
            UserType.STAFF -> {
                backgroundCircle.setColorFilter(
                    colorPurple,
                    PorterDuff.Mode.MULTIPLY
                )
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_scope_class))
            }
            UserType.ADMIN -> {
                backgroundCircle.setColorFilter(
                    colorBlue,
                    PorterDuff.Mode.MULTIPLY
                )
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_scope_school))
            }
            // This uses the same green as GUARDIAN and is told apart only by its icon.
            UserType.CONTACT -> {
                backgroundCircle.setColorFilter(
                    colorGreen,
                    PorterDuff.Mode.MULTIPLY
                )
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sms_solid))
            }
        }
    }

}
