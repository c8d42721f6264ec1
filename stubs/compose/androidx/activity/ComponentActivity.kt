// Stand-in for androidx.activity (not served): only what MainActivity uses.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
