package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The invitee search field: an EditText that keeps its text on one line. */
class ModifiedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    init {
        setSingleLine()
    }
}
