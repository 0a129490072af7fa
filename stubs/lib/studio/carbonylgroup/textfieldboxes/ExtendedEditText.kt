// Stand-in for TextFieldBoxes' ExtendedEditText (studio.carbonylgroup.textfieldboxes): a plain
// EditText for the layouts that name it.
package studio.carbonylgroup.textfieldboxes

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Ignores the prefix and suffix attributes that the TextFieldBoxes widget draws.
 */
class ExtendedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
