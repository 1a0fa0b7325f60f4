/*
 * Builds a Handler on a given looper, asynchronous when asked, and keeps one shared instance for
 * the main looper, built once when the companion object is first loaded.
 */
package h8

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

abstract class HandlerDispatchers {

    companion object {

        @Volatile
        private var choreographer: Choreographer? = null

        /**
         * Null whenever building that handler throws, because runCatching swallows the failure.
         */
        @JvmField
        val main: HandlerDispatcher? = runCatching {
            createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
        }.getOrNull()

        // An asynchronous handler is created through Handler.createAsync, looked up by reflection.
        @JvmStatic
        fun createHandler(looper: Looper, async: Boolean): Handler {
            if (async) {
                return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }
            return Handler(looper)
        }
    }
}
