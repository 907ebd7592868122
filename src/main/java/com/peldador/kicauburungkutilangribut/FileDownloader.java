/*
 * A started service that downloads each request on one worker thread, so downloads run strictly
 * one at a time, in arrival order. onStartCommand counts pending jobs on the main thread. Each job
 * runs download(), then posts back to the main thread to lower the count, and the service stops
 * once no jobs remain. A cancel only records a cutoff time for its uri in a concurrent map, which
 * the worker polls while copying. Every report is a local broadcast carrying all the request's
 * extras, so receivers can tell which request it belongs to.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request after another, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The file is
 * written beside TO_PATH and renamed into place when complete. An existing TO_PATH is kept unless
 * OVERWRITE is set. The CANCEL action stops the downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

	/**
	 * One thread, so requests queue and run one after another; the cancel map is the only state
	 * the worker shares with the main thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Created while the service is constructed on the main thread, so the worker's posts run back
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Touched only on the main thread: raised in onStartCommand and lowered by the posted
	 * runnable, so it needs no locking.
	 */
	private int jobs;
	/**
	 * The newest start id. stopSelf with it stops the service only if no later start has arrived,
	 * so a request delivered in between keeps the service running.
	 */
	private int lastStartId;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		lastStartId = startId;
		final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			// A cancel without a TIMESTAMP stores Long.MAX_VALUE, which covers every request of
			// that uri. The entry is never removed, so it also stops later requests whose
			// timestamp is not newer.
			cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			// With no download pending, nothing else would call stopSelf, so the cancel itself
			// ends the service.
			if (0 == jobs) {
				stopSelf(startId);
			}
		} else {
			// Counted before the job is queued, so a cancel that arrives meanwhile sees a pending
			// job and leaves the service running.
			jobs++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Only the last job to finish stops the service. For example, with
							// three queued, the decrements leave 2, then 1, then 0.
							if (0 == --jobs) {
								stopSelf(lastStartId);
							}
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	private boolean isCancelled(final Intent request) {
		final Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// For example, a cancel stamped 2000 stops a request stamped 1500 but not one stamped
		// 2500. A request without a timestamp counts as 0.
		return null != cancelTime && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	private void download(final Intent request) {
		final File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The body is written to a .part file, so TO_PATH only ever appears complete; the rename
		// at the end moves it into place.
		final File part = new File(file.getPath() + ".part");
		try {
			// An existing file counts as already downloaded: DOWNLOADED is broadcast without any
			// network request.
			if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
				send(answer(request, "DOWNLOADED"));
				return;
			}
			send(answer(request, "DOWNLOADING"));
			final HttpURLConnection connection = (HttpURLConnection) new URL(
					request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			final String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (null != accept) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				// Any status outside 200–299 is an error. For example, 404 / 100 gives 4, so "HTTP
				// 404 …" goes out in the ERROR broadcast.
				if (2 != connection.getResponseCode() / 100) {
					throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				// Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
				// "audio/mpeg". A missing header becomes the string "null" through String.valueOf.
				final String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
				final ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				if (null != refused && refused.contains(type)) {
					throw new IOException("Unacceptable content type " + type);
				}
				// total is -1 when the server sends no length. copy() gives false after a cancel,
				// having already broadcast CANCELLED, so no DOWNLOADED follows.
				if (copy(request, connection.getInputStream(), part, connection.getContentLength())) {
					if (!part.renameTo(file)) {
						throw new IOException("Cannot write " + file);
					}
					send(answer(request, "DOWNLOADED"));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Every failure, including the status and content-type checks, removes the partial
			// file and reports ERROR with the exception's message.
			part.delete();
			send(answer(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
		}
	}

	/**
	 * Copies the body into part, broadcasting PROGRESS at most twice a second. A cancel deletes
	 * part, broadcasts CANCELLED and gives false.
	 */
	private boolean copy(final Intent request, final InputStream in, final File part, final long total) throws IOException {
		final OutputStream out = new FileOutputStream(part);
		try {
			final byte[] buffer = new byte[16384];
			long done = 0, lastProgress = 0;
			// A cancel is checked before each chunk is written, so it takes effect within one read
			// of at most 16384 bytes.
			for (int n; -1 != (n = in.read(buffer)); ) {
				if (isCancelled(request)) {
					break;
				}
				out.write(buffer, 0, n);
				done += n;
				// lastProgress starts at 0, so the first chunk always reports; after that there is
				// at most one PROGRESS per 500 ms.
				if (System.currentTimeMillis() - lastProgress >= 500) {
					lastProgress = System.currentTimeMillis();
					send(answer(request, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
							.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
				}
			}
		} finally {
			out.close();
			in.close();
		}
		// Checked again after the streams close, because the loop also ends at end of stream; a
		// cancel that lands after the last read still discards the file.
		if (isCancelled(request)) {
			part.delete();
			send(answer(request, "CANCELLED"));
			return false;
		}
		return true;
	}
	private Intent answer(final Intent request, final String action) {
		// putExtras copies every request extra, including FROM_URI, TO_PATH and TIMESTAMP, into
		// the broadcast.
		return new Intent(PREFIX + "FileDownloader.broadcast." + action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(final Intent answer) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy() {
		// Lets a job already submitted run on, but accepts no new ones.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
