// Stand-in for ChatKit's MessageInput (com.stfalcon.chatkit.messages): a text field and a send
// button, built in code.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

class MessageInput(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** Gets the typed text on send; returning true accepts it and empties the field. */
    fun interface InputListener {
        fun onSubmit(input: CharSequence): Boolean
    }

    val inputEditText = EditText(context)
    val button = ImageButton(context)
    private var inputListener: InputListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(inputEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        button.setImageResource(android.R.drawable.ic_menu_send)
        button.isEnabled = false
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Here text of only spaces keeps the button off, whereas ChatKit's MessageInput
                // enables it for any non-empty text.
                button.isEnabled = !s.isNullOrBlank()
            }
        })
        button.setOnClickListener {
            if (inputListener?.onSubmit(inputEditText.text.toString()) == true) inputEditText.setText("")
        }
    }

    fun setInputListener(inputListener: InputListener) {
        this.inputListener = inputListener
    }
}
