/*
 * Turns WebView download requests into system DownloadManager jobs saved in the public Downloads
 * folder, sent with the page's cookie and user agent. Each start enqueues one request and
 * registers a completion receiver. When a download succeeds, the receiver builds a view intent
 * with a FileProvider content URI and read permission, and hands it to the main activity's
 * download bar. The field mDownloadedFileID holds the latest enqueued id and is reset to -1 once a
 * success is handled.
 */
package com.garrobex.iscanbrowser;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class MyDownloadListener implements DownloadListener {
    private final Context mContext;
    private DownloadManager.Request mRequest;
    private long mDownloadedFileID;
	// アプリ標準のダウンロード管理ソフト
	private final DownloadManager mDownloadManager;

	public MyDownloadListener(Context context) {
		// Keeps the application context, so this listener and its receivers hold no activity
		// context.
		mContext = context.getApplicationContext();
		mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
	}

    @Override
    public void onDownloadStart(
    		final String url,
    		String userAgent,
    		final String contentDisposition,
    		String mimeType,
    		long contentLength
	) {
        mRequest = new  DownloadManager.Request(
				Uri.parse(url));
		// Forces the package-archive MIME type for URLs ending in ".apk"; other URLs keep the
		// server's type.
		if (url.endsWith(".apk"))
			mimeType = "application/vnd.android.package-archive";
        mRequest.setMimeType(mimeType);
        // The WebView cookie for this URL and the browser's user agent go with the request, so
        // DownloadManager fetches in the same session.
        String cookie = CookieManager.getInstance().getCookie(url);
        mRequest.addRequestHeader("cookie", cookie);
        mRequest.addRequestHeader("User-Agent", userAgent);
        mRequest.setDescription("Downloading file...");
        mRequest.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
        mRequest.allowScanningByMediaScanner();
        mRequest.setNotificationVisibility(
				DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // guessFileName tries the content disposition first, then the URL, and uses the MIME type
        // to choose an extension.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        mRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        final DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		// enqueue returns the new job's id. It is copied to a final local so this receiver can
		// recognise its own broadcast after later downloads overwrite the field.
		mDownloadedFileID = dm.enqueue(mRequest);
		final long thisDownloadId = mDownloadedFileID;

		Toast.makeText(mContext.getApplicationContext(),"Downloading File",
				Toast.LENGTH_LONG).show();

		BroadcastReceiver onComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters only when the broadcast carries this receiver's id; -1 is the value
				// returned when the extra is absent.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == thisDownloadId)
					mContext.unregisterReceiver(this);

				if(mDownloadedFileID == -1)
					return;

				// Query the status of the download via the given ID.
				DownloadManager.Query query = new DownloadManager.Query();
				// The query uses the field, which is the latest enqueued id, not thisDownloadId.
				query.setFilterById(mDownloadedFileID);

				// Cursor over the download query
				Cursor cursor = dm.query(query);

				if(cursor.moveToFirst()) {
					int downloadState = cursor.getInt(
							cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

					if(downloadState == DownloadManager.STATUS_SUCCESSFUL) {
						String uriString = cursor.getString(cursor.getColumnIndex(
								DownloadManager.COLUMN_LOCAL_URI));

						// The local URI is a file URI; its path becomes an absolute File so
						// FileProvider can map it to a content URI.
						String absPathToFile = (null == uriString ? null :
								new File(Uri.parse(uriString).getPath()).getAbsolutePath());

						Uri contentUri = FileProvider.getUriForFile(context,
								"com.garrobex.iscanbrowser.provider", new File(absPathToFile));
						Intent openIntent = new Intent(Intent.ACTION_VIEW, contentUri);
						String downloadedFileMimeType = mDownloadManager
								.getMimeTypeForDownloadedFile(mDownloadedFileID);
						openIntent.setDataAndType(contentUri, downloadedFileMimeType);
						// NEW_TASK is needed because the intent may be started from a non-activity
						// context.
						openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Provide read access
						openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						if (null != MobileList.mMainActivity) {
							MobileList.mMainActivity.showDownloadFileBottomBar(openIntent);
						}

						// Clearing the id makes later broadcasts return before querying.
						mDownloadedFileID = -1;
					}
				}
				cursor.close();
			}
		};

		// A new receiver is registered on each download start, and each one runs on every
		// completion broadcast until its own download completes.
		mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
