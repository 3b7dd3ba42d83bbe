/*
 * Checks small library pieces under Robolectric: the timestamp provider against the wall clock,
 * the long version code, views from the remote views factory, and the timeouts that
 * RequestSender.register sets on a selection. For the timeouts, Selection is both the request
 * channel and the selection handler, so a registration comes straight back to it, and its latch
 * shows whether and when the selection completed.
 */
package libraries

import android.content.Context
import android.content.pm.PackageInfo
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import app.cast.request.RegisterRequest
import app.cast.request.RequestChannel
import app.cast.request.RequestSender
import app.cast.request.SelectRequest
import app.cast.request.SelectionHandler
import app.compat.PackageVersions
import com.melmeto.analytics_support.TimestampProvider
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.remote.RemoteViewsFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun `the timestamp provider gives the current epoch milliseconds`() {
        val before = System.currentTimeMillis()
        // The result is a string parsed with toLong, and it must lie between the clock readings
        // taken before and after the call.
        val value = TimestampProvider().getValue(mapOf("event" to "open")).toLong()
        assertTrue(value in before..System.currentTimeMillis())
    }

    @Test
    fun `the version code is the long version code`() {
        // 2 shl 32 plus 7 is 8589934599, so a reader that kept only the low 32 bits would give 7
        // and fail.
        val info = PackageInfo().apply { longVersionCode = (2L shl 32) + 7 }
        assertEquals((2L shl 32) + 7, PackageVersions.versionCodeOf(info))
    }

    @Test
    fun `remote views are made for the layout and view id`() {
        val views = RemoteViewsFactory.instance.create(context.packageName, android.R.layout.simple_list_item_1, android.R.id.text2)
        assertEquals(android.R.layout.simple_list_item_1, views.layoutId)
        // The test expects the inflated view to carry text2, the id passed to create, whatever the
        // layout itself declares.
        assertEquals(android.R.id.text2, views.apply(context, FrameLayout(context)).id)
    }

    /** The caller's part: a channel that registers the request with a handler of its own. */
    private class Selection(private val cancelAfterRegistering: Boolean = false) : RequestChannel, SelectionHandler {
        val completed = CountDownLatch(1)
        var selected: Any? = null
        private var handle: DisposableHandle? = null

        /**
         * The request's success callback runs at once with the payload, this object as the handler
         * and null, before dispatch returns.
         */
        override fun dispatch(request: RegisterRequest, callback: Function1<*, *>) {
            @Suppress("UNCHECKED_CAST")
            (request.successCallback as (Any?, Any?, Any?) -> Any?)(request.payload, this, null)
            // Disposing whatever handle attachHandle stored is how the test cancels; with none
            // stored, nothing happens.
            if (cancelAfterRegistering) handle?.dispose()
        }

        override fun enqueue(request: SelectRequest, callback: Function2<*, *, *>) = Unit
        override fun attachHandle(handle: DisposableHandle) { this.handle = handle }
        override fun tryComplete(payload: Any, result: Any): Boolean = setResult(result).let { true }
        override fun getContext(): CoroutineContext = Dispatchers.Default
        override fun setResult(value: Any) { selected = value; completed.countDown() }
    }

    @Test
    fun `a registered timeout completes the selection after its time, at once when not positive, never when cancelled`() {
        val timed = Selection()
        val start = System.nanoTime()
        RequestSender.register(timed, 200, {})
        assertTrue(timed.completed.await(5, TimeUnit.SECONDS))
        // Elapsed nanoTime must reach 200 ms, so a timeout that fires early fails here.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200))
        assertEquals(Unit, timed.selected)

        val immediate = Selection()
        RequestSender.register(immediate, 0, {})
        // This is read without waiting, so a timeout of 0 must complete the selection inside
        // register.
        assertEquals(0, immediate.completed.count)

        val cancelled = Selection(cancelAfterRegistering = true)
        RequestSender.register(cancelled, 50, {})
        // 300 ms is six times the 50 ms timeout, so a timeout left running would have counted the
        // latch down.
        assertFalse(cancelled.completed.await(300, TimeUnit.MILLISECONDS))
    }
}
