/*
 * Wraps a stream in a buffer and adds the count to a running total on every read that returns
 * data. It then passes the fraction of the expected length to an optional listener. Bytes passed
 * over with skip are not counted.
 */
package com.fenrilin.touchgallery.GalleryWidget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A buffered stream that reports how much of a known length has been read. */
public class InputStreamWrapper extends BufferedInputStream {

	public interface InputStreamProgressListener {
		void onProgress(float progress, long totalBytesRead, long totalLength);
	}

	private final long length;
	private long read;
	private InputStreamProgressListener listener;

	public InputStreamWrapper(InputStream in, int bufferSize, long length) {
		super(in, bufferSize);
		this.length = length;
	}

	public void setProgressListener(InputStreamProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized int read() throws IOException {
		int b = super.read();
		if (b >= 0)
			report(1);
		return b;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int count) throws IOException {
		int n = super.read(buffer, offset, count);
		if (n > 0)
			report(n);
		return n;
	}

	/**
	 * Progress is read/length, so 250 of 1000 bytes gives 0.25. A length of zero or less reports 0
	 * instead of dividing by it.
	 */
	private void report(int n) {
		read += n;
		if (listener != null)
			listener.onProgress(length > 0 ? (float) read / length : 0, read, length);
	}
}
