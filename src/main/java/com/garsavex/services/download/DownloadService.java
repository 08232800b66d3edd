/*
 * Runs guide downloads and imports as a started and bound Android service, and mirrors their
 * progress in a status-bar notification. Requests arrive through start intents or the LocalBinder.
 * Each request is packed into a Bundle and queued on the service handler, which is built by
 * createServiceHandler. Progress is reported back through sendProgressMessage, which forwards it
 * to the client's Handler and throttles notification refreshes. A background HandlerThread created
 * in onCreate hosts the ProgressMessageProxy, which holds the client receiver set through the
 * binder.
 */
package com.garsavex.services.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import com.garsavex.activities.MainActivity;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractLocalBinder;
import com.garsavex.services.AbstractService;
import com.garsavex.services.AbstractServiceHandler;
import com.garsavex.services.ProgressMessageProxy;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends AbstractService {

	/**
	 * These keys serve both as Intent extra names in onStartCommand and as Bundle keys in the
	 * queued messages, so both sides must use the same constants.
	 */
	public static final String MESSAGE_BUNDLE_KEY_MODE = "mode";
	public static final String MESSAGE_BUNDLE_KEY_GUIDE = "guide";

	// Detail message that signals there isn't enough space on the device
	public static final String DETAIL_MSG_NO_SPACE_LEFT_ON_DEVICE = "No space left on device";

	/**
	 * Fraction of max between notification refreshes; for example, 0.05 means roughly every 5% of
	 * the work.
	 */
	private static final double NOTIFICATION_BAR_UPDATE_RATE = 0.05;
	/**
	 * Step size in progress units derived from max on every progress message; onRequestDone resets
	 * it to 0.
	 */
	private int mDownloadNotificationBarUpdateThrottle = 0;

	private LocalBinder mBinder = new LocalBinder();
	/**
	 * Counts requests queued by startDownloadAndImport and not yet finished in onRequestDone.
	 */
	private AtomicInteger mCurrentRequestCount = new AtomicInteger(0);

	/**
	 * Client Handler supplied through LocalBinder.setProgressReceiver; it stays null until a
	 * client sets one.
	 */
	private Handler mProgressReceiver;
	private ProgressMessageProxy mProgressReceiverProxy;
	private HandlerThread mProgressThread;

	// current notification
	private Notification mNotification;

	@Override
	public void onCreate() {
		super.onCreate();

		// Background-priority thread whose looper the progress proxy runs on; onDestroy quits it.
		HandlerThread thread = new HandlerThread(ProgressMessageProxy.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mProgressThread = thread;

		// mProgressReceiver is normally still null here, so setProgressReceiver must later push
		// the real receiver into the proxy.
		mProgressReceiverProxy = new ProgressMessageProxy(this, thread.getLooper(), mProgressReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressThread != null) {
			mProgressThread.quit();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("garsavex", "Starting DownloadService #" + startId + ": " + (intent != null ? intent.getExtras() : null));

		// A null intent or a missing guide queues nothing. The mode may be null and is passed on
		// unchanged.
		if (intent != null) {
			Guide toDownload = (Guide) intent.getSerializableExtra(MESSAGE_BUNDLE_KEY_GUIDE);
			Mode mode = (Mode) intent.getSerializableExtra(MESSAGE_BUNDLE_KEY_MODE);

			if (toDownload != null) {
				mBinder.startDownloadAndImport(toDownload, mode);
			}
		}

		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so that download is queued again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public AbstractLocalBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends AbstractLocalBinder {

		/**
		 * Updates both the service field and the proxy, so that later progress messages reach the
		 * new receiver.
		 */
		public void setProgressReceiver(Handler progressReceiver) {
			mProgressReceiver = progressReceiver;
			mProgressReceiverProxy.setProgressReceiver(mProgressReceiver);
		}

		public void startDownloadAndImport(Guide guide, Mode mode) {

			// Increments the counter under the same lock that onRequestDone takes, so increments
			// and decrements of the counter stay in step.
			synchronized (mCurrentRequestCount) {
				mCurrentRequestCount.addAndGet(1);
			}

			// The message carries only a Bundle in obj; the service handler reads the guide and
			// mode from it using the same keys.
			Message msg = DownloadService.this.getServiceHandler().obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putSerializable(MESSAGE_BUNDLE_KEY_GUIDE, guide);
			bundle.putSerializable(MESSAGE_BUNDLE_KEY_MODE, mode);

			msg.obj = bundle;

			DownloadService.this.getServiceHandler().sendMessage(msg);
			Log.i("garsavex", "Sending: " + msg);
		}

		/**
		 * The cancel message carries no guide, only Mode.cancel.
		 */
		public void cancelRequest() {
			Message msg = DownloadService.this.getServiceHandler().obtainMessage();

			Bundle bundle = new Bundle();
			bundle.putSerializable(MESSAGE_BUNDLE_KEY_MODE, Mode.cancel);

			msg.obj = bundle;

			// Calls handleMessage directly instead of sendMessage, so the cancel runs at once on
			// the caller's thread rather than waiting behind queued requests.
			DownloadService.this.getServiceHandler().handleMessage(msg);
		}

	}

	@Override
	protected AbstractServiceHandler createServiceHandler(Looper serviceLooper) {
		return new DownloadServiceHandler(serviceLooper, this);
	}

	/**
	 * Called when one request has finished. It resets the notification throttle and decrements the
	 * pending-request counter under the shared lock.
	 */
	protected void onRequestDone(Message msg) {

		synchronized (mCurrentRequestCount) {

			mDownloadNotificationBarUpdateThrottle = 0;
			if (DownloadService.this.mCurrentRequestCount.addAndGet(-1) == 0) {
			}
		}
	}

	@Override
	protected void sendProgressMessage(Handler progressReceiver, int messageId, int progress, int max, Object cargo) {

		boolean updateNotificationBar = true;
		try {
			super.sendProgressMessage(progressReceiver, messageId, progress, max, cargo);
			// The throttle is max times the rate, truncated. For example, max 200 gives 10:
			// progress 15 is skipped (15 % 10 = 5), while 20 and 200 refresh. When max is below
			// 20, the throttle is 0, the modulo is skipped and every message refreshes the bar.
			mDownloadNotificationBarUpdateThrottle = (int) (max * NOTIFICATION_BAR_UPDATE_RATE);

			// only refresh the notification at every step of the update rate and at the end
			if ((mDownloadNotificationBarUpdateThrottle > 0) && (progress % mDownloadNotificationBarUpdateThrottle != 0) && (progress < max))
				updateNotificationBar = false;

			// Any exception from forwarding or from the notification update is logged and
			// swallowed, so a progress report never aborts the caller.
			if (updateNotificationBar)
				this.updateNotificationBar(messageId, progress, max, (Guide) cargo);
		} catch (Exception e) {
			Log.e("garsavex", "could not send progress message correctly", e);
		}
	}

	/**
	 * Synchronized so that concurrent progress messages do not interleave changes to the shared
	 * mNotification. Nothing is shown unless notifications are enabled and a guide is present.
	 */
	private synchronized void updateNotificationBar(int messageId, int progress, int max, Guide guide) {

		if (mNotificationBar && guide != null) {
			RemoteViews contentView;
			// The guide's location id is both the notification id and the PendingIntent request
			// code, giving each guide its own notification.
			final int notificationId = guide.getLocationId();

			// Reuses the current notification while it exists. Its content view is recreated only
			// if it was lost; otherwise a fresh notification is built.
			if (mNotification != null && mNotification.contentIntent != null) {
				contentView = mNotification.contentView;
				if (contentView == null) {
					contentView = new RemoteViews(this.getPackageName(), R.layout.notification_progress_view);
					contentView.setImageViewResource(R.id.notification_logo, R.drawable.applogo);
				}
			} else {
				final CharSequence tickerText = this.getString(R.string.service_download_label, guide.getName());
				final long when = System.currentTimeMillis();
				final Notification notification = mNotification = new Notification(R.drawable.notification_bar_icon, tickerText, when);

				contentView = new RemoteViews(this.getPackageName(), R.layout.notification_progress_view);
				contentView.setImageViewResource(R.id.notification_logo, R.drawable.applogo);
				notification.contentView = contentView;
				// Tapping the notification opens MainActivity, clearing any activities above an
				// existing instance.
				notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, new Intent(getApplicationContext(), MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE);
			}

			// Picks the text and flags from the message id. Ids with no case keep the previous
			// text and only update the progress bar and timestamp.
			switch (messageId) {
			case 4:
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_guide_import));
				break;

			case 5:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				contentView.setTextViewText(R.id.notification_text,
						this.getString(R.string.service_download_guide_started, guide.getName()));
				break;

			case 6:
			case 7:
			case 8:
			case 9:
			case 30:
				// Ids 6, 7, 8, 9 and 30 share this branch: the inner switch chooses the string,
				// and all of them mark the notification auto-cancel.
				int resourceId = R.string.service_download_guide_import;

				switch (messageId) {
				case 6:
					resourceId = R.string.service_download_guide_done;
					break;
				case 7:
					resourceId = R.string.service_download_guide_failed;
					break;
				case 8:
					resourceId = R.string.service_download_no_space_left;
					break;
				case 9:
					resourceId = R.string.service_download_guide_failed;
					break;
				case 30:
					resourceId = R.string.service_download_guide_node_index_db_done;
					break;
				default:
					break;
				}

				// Assigning flags replaces any previous flag, such as ongoing, so the equality
				// check after notify can detect finished states.
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(resourceId));
				break;

			case 11:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_map, guide.getName()));
				break;

			case 13:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_map_failed, guide.getName()));
				break;

			case 12:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_map_done, guide.getName()));
				break;

			case 17:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_map_failed, guide.getName()));
				break;

			case 16:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_map_done, guide.getName()));
				break;

			case 23:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_delete_failed));
				break;

			case 22:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_delete_done));
				break;

			// Ids 24 and 25 both show the operation-cancelled text.
			case 24:
			case 25:
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_operation_canceled));
				break;

			case 15:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_photo, guide.getName()));
				break;

			case 18:
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_delete_guide_start, guide.getName()));
				break;

			case 19:
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_delete_photo_start, guide.getName()));
				break;

			case 20:
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_delete_map_start, guide.getName()));
				break;

			case 28:
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_download_guide_node_index_db_import));
				break;

			case 29:
				mNotification.flags = Notification.FLAG_ONGOING_EVENT;
				contentView.setTextViewText(R.id.notification_text,
						this.getString(R.string.service_download_guide_node_index_database_started, guide.getName()));
				break;

			case 33:
				contentView.setTextViewText(R.id.notification_text, this.getString(R.string.service_delete_guide_node_index_db_start, guide.getName()));
				break;

			default:
				break;
			}

			mNotification.when = System.currentTimeMillis();

			// Progress is always drawn as determinate, using the values passed in.
			contentView.setProgressBar(R.id.notification_progressbar, max, progress, false);
			mNotificationMgr.notify(notificationId, mNotification);

			// finished operations drop their notification right away
			if (mNotification.flags == Notification.FLAG_AUTO_CANCEL) {
				// Clearing mNotification makes the next message for any guide build a new
				// notification with a new ticker and timestamp.
				mNotificationMgr.cancel(notificationId);
				mNotification = null;
			}
		}
	}

	/**
	 * Returns the proxy created in onCreate, or null if onCreate has not run yet.
	 */
	protected ProgressMessageProxy getProgressReceiverProxy() {
		return mProgressReceiverProxy;
	}

}
