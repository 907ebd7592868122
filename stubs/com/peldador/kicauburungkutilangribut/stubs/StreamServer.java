package com.peldador.kicauburungkutilangribut.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a live stream's server (a classic stream server), which cannot be had here. On
 * 127.0.0.1 it streams one second of silent 8 kHz 8-bit WAV audio to each listener, and to browsers
 * it serves the plain status page "/7.html" with the counts of its own listeners:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * Any path ending in ".m3u" is an M3U playlist that names its live stream "/;stream".
 * Tests start it on a free port (0); for runs:
 * java -cp target/classes com.peldador.kicauburungkutilangribut.stubs.StreamServer PORT
 * and a track uri http://127.0.0.1:PORT/;stream is a live stream with a status.
 */
public final class StreamServer {
	private static final int SAMPLE_RATE = 8000;
	private final HttpServer server;
	private final Set<String> listeners = new HashSet<>();
	private int current, peak;

	public StreamServer(int port, String songTitle, int maxListeners) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			if ("/7.html".equals(exchange.getRequestURI().getPath()) && agent != null && agent.contains("Mozilla")) {
				String status;
				synchronized (this) {
					// The second field is always 1 and the bitrate always 8000 * 8 / 1000 = 64,
					// whatever is sent, while a real stream server reports its actual source state
					// and stream bitrate.
					status = current + ",1," + peak + "," + maxListeners + "," + listeners.size() + "," + SAMPLE_RATE * 8 / 1000 + "," + songTitle;
				}
				send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (exchange.getRequestURI().getPath().endsWith(".m3u")) {
				send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + songTitle + "\n/;stream\n").getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (this) {
				listeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
				peak = Math.max(peak, ++current);
			}
			// A listener counts only while the one short WAV body is written, so current drops
			// again at once, unlike a real live stream that holds each listener until they
			// disconnect.
			try {
				send(exchange, "audio/wav", silence());
			} finally {
				synchronized (this) {
					current--;
				}
			}
		});
		server.start();
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** One second of 8-bit mono silence. */
	private static byte[] silence() {
		ByteBuffer wav = ByteBuffer.allocate(44 + SAMPLE_RATE).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + SAMPLE_RATE).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(SAMPLE_RATE);
		while (wav.hasRemaining())
			wav.put((byte) 0x80);
		return wav.array();
	}

	public static void main(String[] args) throws IOException {
		new StreamServer(Integer.parseInt(args[0]), "Kutilang ribut", 100);
	}
}
