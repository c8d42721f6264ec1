// Stand-in for androidx.compose.ui.text (not served): a text size in sp.
package androidx.compose.ui.text

data class TextStyle(val fontSize: Float = 14f)
