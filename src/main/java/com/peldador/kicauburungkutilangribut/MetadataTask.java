/*
 * Fetches a stream server's status page in the background, parses its numbers and title with one
 * regex into a TrackInfo2, and reports on the main thread. A failure sets an error code in
 * doInBackground. onPostExecute then reports it through onError, before the onMetadata call that
 * always follows, with an empty TrackInfo2.
 */
package com.peldador.kicauburungkutilangribut;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status; execute(streamUri). The request goes to the plain
 * status page "/7.html" on the stream's host and port, whose body is one comma-separated line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
final class MetadataTask extends TrackInfoTask<String, TrackInfo2> {
	/** Error codes: the server could not be reached or read, or its answer was no status page. */
	static final int UNREACHABLE = -1, NOT_A_STATUS_PAGE = -3;
	private static final int TIMEOUT_MS = 10000;
	/**
	 * Requires six runs of 1 to 9 digits inside <body>, so each fits an int for parseInt; the
	 * title is everything up to the first </body>, across lines.
	 */
	private static final Pattern STATUS = Pattern.compile(
			"<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Gets the result on the main thread. */
	interface Listener {
		/** The stream's status, or TrackInfo2.empty() when there is none. */
		void onMetadata(TrackInfo2 info);

		/** Comes before onMetadata(TrackInfo2.empty()) when the lookup failed, with the stream uri. */
		default void onError(String url, int code) {
		}
	}

	private final Listener listener;
	/**
	 * Both are set on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground; error stays 0 on success.
	 */
	private String url;
	private int error;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		url = urls[0];
		// At most 8192 chars are kept; a longer answer is cut off there.
		char[] page = new char[8192];
		int length = 0;
		try {
			// Resolving the absolute path "/7.html" against the stream URL keeps its scheme, host
			// and port but replaces its whole path.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Stream servers answer clients that are not browsers with the audio stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
				// The page is one short line; the limit stops at a server that sends audio instead.
				for (int n; length < page.length && (n = reader.read(page, length, page.length - length)) > 0; )
					length += n;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = UNREACHABLE;
			return TrackInfo2.empty();
		}
		// Only the chars actually read are parsed.
		Matcher status = STATUS.matcher(new String(page, 0, length));
		if (!status.find()) {
			error = NOT_A_STATUS_PAGE;
			return TrackInfo2.empty();
		}
		// For example, "<body>5,1,12,100,7,128,Song</body>" gives 5 current listeners, online 1,
		// peak 12, max 100, unique 7, bitrate 128 and title "Song".
		TrackInfo2 info = new TrackInfo2(status.group(7).trim());
		info.currentListeners = Integer.parseInt(status.group(1));
		info.online = Integer.parseInt(status.group(2));
		info.peakListeners = Integer.parseInt(status.group(3));
		info.maxListeners = Integer.parseInt(status.group(4));
		info.uniqueListeners = Integer.parseInt(status.group(5));
		info.bitrate = Integer.parseInt(status.group(6));
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		// onError runs only on a failure, with one of the two codes.
		if (error != 0)
			listener.onError(url, error);
		listener.onMetadata(info);
	}
}
