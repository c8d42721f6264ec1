// Stand-in for androidx.compose.material3 (not served): the components MainActivity uses, emitted
// as android.view Views (TextView, EditText, LinearLayout groups) through the real Compose runtime.
package androidx.compose.material3

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Linear
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

class Typography(
    val titleLarge: TextStyle = TextStyle(22f),
    val headlineMedium: TextStyle = TextStyle(28f),
)

object MaterialTheme {
    val typography = Typography()
}

@Composable
fun Scaffold(content: @Composable (PaddingValues) -> Unit) =
    Linear(LinearLayout.VERTICAL, Modifier, null) { content(PaddingValues(0.dp)) }

@Composable
fun Text(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle()) =
    ViewNode(::TextView, modifier, {
        set(text) { this.text = it }
        set(style) { textSize = it.fontSize }
    })

/** A clickable group holding its content; a disabled one is marked so. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = ViewNode(::LinearLayout, modifier, {
    set(onClick) { click -> setOnClickListener { click() } }
    set(enabled) { isEnabled = it }
}) { RowScopeInstance.content() }

@Composable
fun TextButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) = Button(onClick, content = content)

private class Field(context: android.content.Context) : EditText(context) {
    var onChange: (String) -> Unit = {}

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onChange(s.toString())
        })
    }
}

/** Its label above an EditText whose edits call [onValueChange]. */
@Composable
fun OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions(),
) = Linear(LinearLayout.VERTICAL, Modifier, null) {
    label()
    ViewNode(::Field, Modifier, {
        set(onValueChange) { onChange = it }
        set(keyboardOptions) { inputType = it.keyboardType.inputType }
        set(visualTransformation) { it.applyTo(this) }
        set(value) { if (text.toString() != it) setText(it) }
    })
}

/** Shown as a panel: its title, its text, then its two buttons. */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) = Linear(LinearLayout.VERTICAL, Modifier, null) {
    // onDismissRequest is never called, and the dialog is laid out inline where it is composed.
    // Material3 instead shows it in its own window and calls onDismissRequest on a back press or
    // an outside tap.
    title()
    text()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        dismissButton()
        confirmButton()
    }
}
