/*
 * Collects static one-line helpers, all named m and told apart only by their parameters, that cast
 * a value to a back-invocation callback, build a job work item or shortcut builder, fetch a
 * dialog's back dispatcher, or set a configuration's color mode; they share no state and can be
 * called in any order.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog

public object `BitmapKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m(value: Any?): OnBackInvokedCallback? {
        // A null value passes through as null because the target type is nullable, while a
        // non-null value of another type throws ClassCastException.
        return value as OnBackInvokedCallback?
    }

    @JvmStatic
    public fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    public fun m(
        context: Context,
        id: String
    ): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    public fun m(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    public fun m() {
    }

    @JvmStatic
    public fun m(config: Configuration, colorMode: Int) {
        // Changes the caller's Configuration in place rather than returning a changed copy.
        config.colorMode = colorMode
    }
}
