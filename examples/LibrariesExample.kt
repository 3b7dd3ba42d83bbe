/*
 * Calls four library pieces in turn under Robolectric and prints each result. The last one,
 * RequestSender.register, completes on another thread, so the test blocks on TimeoutSelection.done
 * until it is counted down or five seconds pass.
 */
package examples

import android.content.Context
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.remote.RemoteViewsFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/** Calls each small library piece and prints what it returned. */
@RunWith(RobolectricTestRunner::class)
class LibrariesExample {
    /** The caller's part for RequestSender.register: a channel that registers the request, and its selection. */
    private class TimeoutSelection : RequestChannel, SelectionHandler {
        val done = CountDownLatch(1)

        /**
         * Runs the request's success callback at once with this object as the handler, so for
         * RegisterRequestFactory's timeout request the wait is launched here. The unchecked cast
         * assumes a three-argument callback.
         */
        override fun dispatch(request: RegisterRequest, callback: Function1<*, *>) {
            @Suppress("UNCHECKED_CAST")
            (request.successCallback as (Any?, Any?, Any?) -> Any?)(request.payload, this, null)
        }

        override fun enqueue(request: SelectRequest, callback: Function2<*, *, *>) = Unit
        override fun attachHandle(handle: DisposableHandle) = println("libraries: the wait's handle is attached")
        /**
         * Always accepts the completion and passes the result on to setResult, which counts down
         * done.
         */
        override fun tryComplete(payload: Any, result: Any) = true.also { setResult(result) }
        /**
         * The wait's coroutine runs on the default pool, off the test thread that blocks on done.
         */
        override fun getContext(): CoroutineContext = Dispatchers.Default
        override fun setResult(value: Any) = println("libraries: selection completed with $value").also { done.countDown() }
    }

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        println("libraries: TimestampProvider.getValue -> ${TimestampProvider().getValue(emptyMap())}")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        println("libraries: PackageVersions.versionCodeOf(${context.packageName}) -> ${PackageVersions.versionCodeOf(info)}")
        val views = RemoteViewsFactory.instance.create(context.packageName, android.R.layout.simple_list_item_1, android.R.id.text1)
        println("libraries: RemoteViewsFactory.create -> layout ${views.layoutId}, root view id ${views.apply(context, FrameLayout(context)).id}")
        val selection = TimeoutSelection()
        val start = System.currentTimeMillis()
        RequestSender.register(selection, 300, {})
        // await gives up after five seconds without failing the test, so in that case the printed
        // time reflects the cap, not the 300 ms wait.
        selection.done.await(5, TimeUnit.SECONDS)
        println("libraries: RequestSender.register(300 ms) completed after ${System.currentTimeMillis() - start} ms")
    }
}
