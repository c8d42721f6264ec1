// Stand-in for androidx.compose.ui.text.input (not served): applied to the EditText of a text field.
package androidx.compose.ui.text.input

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.widget.EditText

/**
 * Only Text and Password exist here; Compose also defines Number, Email, Phone and others.
 */
class KeyboardType private constructor(internal val inputType: Int) {
    companion object {
        val Text = KeyboardType(InputType.TYPE_CLASS_TEXT)
        val Password = KeyboardType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    }
}

interface VisualTransformation {
    fun applyTo(field: EditText) {}

    companion object {
        val None = object : VisualTransformation {}
    }
}

class PasswordVisualTransformation : VisualTransformation {
    override fun applyTo(field: EditText) {
        field.transformationMethod = PasswordTransformationMethod.getInstance()
    }
}
