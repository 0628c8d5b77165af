/*
 * Forwards network call status changes to a loading view: a successful call delivers its result,
 * and any other status delivers the error.
 */
package ru.zalrolio.android.guide.network

import java.lang.ref.WeakReference
import ru.zalrolio.android.guide.view.utils.LoadingView
import ru.zalrolio.android.network.api.network.CallStatus
import ru.zalrolio.android.network.api.network.CallStatusListener
import ru.zalrolio.android.network.api.network.NetworkCall
import ru.zalrolio.android.network.api.network.error.NetworkError

open class LoadingListener<T>(view: LoadingView<T>) : CallStatusListener<T> {

    /**
     * Held weakly so a pending call does not keep the view alive; once the view is collected,
     * updates are silently dropped.
     */
    private val viewRef = WeakReference(view)

    override fun onChanged(call: NetworkCall<T>?, callStatus: CallStatus, result: T?,
                           error: NetworkError?) {
        // Any status other than SUCCEEDED goes to onFailed, so the error passed there may be null.
        if (callStatus == CallStatus.SUCCEEDED) {
            viewRef.get()?.onLoaded(result)
        } else {
            viewRef.get()?.onFailed(error)
        }
    }
}
