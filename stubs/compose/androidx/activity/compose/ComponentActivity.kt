// Stand-in for androidx.activity.compose (not served): composes over the real Compose runtime into
// android.view Views, recomposing on the main thread whenever a snapshot state is written.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewApplier
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Frames are taken at once: recomposition runs as soon as the main thread gets to it. */
private object MainFrameClock : MonotonicFrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(System.nanoTime())
}

private val applyScheduled = AtomicBoolean(false)

/** State written outside a composition (in click handlers, in coroutines) is applied on the main thread. */
private val snapshotWrites by lazy {
    Snapshot.registerGlobalWriteObserver {
        if (applyScheduled.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).post {
                applyScheduled.set(false)
                Snapshot.sendApplyNotifications()
            }
        }
    }
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    setContentView(root)
    snapshotWrites
    val context = Dispatchers.Main + MainFrameClock
    val recomposer = Recomposer(context)
    CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
    Composition(ViewApplier(root), recomposer).setContent {
        CompositionLocalProvider(LocalView provides root, content = content)
    }
}
