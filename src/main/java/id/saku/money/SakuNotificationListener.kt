/*
 * Reads the title and text of each posted notification and hands them to NotificationCapture.
 * readIfAllowed either returns the record built by the lambda or null, and null ends the call. Any
 * record returned is kept in NotificationInbox.
 */
package id.saku.money

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class SakuNotificationListener : NotificationListenerService() {
  override fun onNotificationPosted(sbn: StatusBarNotification) {
    val extras = sbn.notification.extras
    // A missing title or text becomes an empty string rather than null.
    val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
    val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
    val capture = NotificationCapture.INSTANCE
    // Only allowed apps get this far; the lambda receives the app's account filter.
    val captured = capture.readIfAllowed(sbn.packageName, capture.loadAllowlist(this)) { account ->
      CapturedNotification(sbn.packageName, account as String, title, text, sbn.postTime)
    } as CapturedNotification? ?: return
    NotificationInbox.instance.store(this, captured)
  }

  companion object {
    @JvmStatic
    fun requestRebind(context: Context) {
      // Asks the system to bind this listener again, named by its component.
      NotificationListenerService.requestRebind(ComponentName(context, SakuNotificationListener::class.java))
    }
  }
}
