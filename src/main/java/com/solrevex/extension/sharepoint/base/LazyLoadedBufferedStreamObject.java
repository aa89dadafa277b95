package com.solrevex.extension.sharepoint.base;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A file object for a cloud resource. The stream is read once, on first use, into a buffer that
 * then serves every access.
 */
public class LazyLoadedBufferedStreamObject extends FileObject {

	/**
	 * Turns a failure while reading the cloud resource into a user error.
	 */
	public interface DownloadErrorSupplier {

		/**
		 * Returns the user error for the given cause.
		 */
		UserError get(Throwable cause);
	}

	private final String cloudResourceName;
	private final DownloadErrorSupplier supplier;
	private InputStream stream;
	private byte[] buffer;
	private File file;

	public LazyLoadedBufferedStreamObject(InputStream stream, String cloudResourceName, DownloadErrorSupplier supplier) {
		this.stream = stream;
		this.cloudResourceName = cloudResourceName;
		this.supplier = supplier;
	}

	public String getCloudResourceName() {
		return cloudResourceName;
	}

	/**
	 * Reads the stream into the buffer the first time it is called and closes the stream.
	 */
	private synchronized byte[] getBuffer() throws UserError {
		// Both this and getFile lock this object, so concurrent callers download once, and getFile
		// may call in here while holding the lock.
		if (buffer == null) {
			try (InputStream in = stream) {
				buffer = in.readAllBytes();
				// Drops the closed stream; from here on only the buffer is used.
				stream = null;
			} catch (IOException e) {
				// By this point try-with-resources has already closed the stream.
				throw supplier.get(e);
			}
		}
		return buffer;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		// A new stream on each call, always starting at byte 0 of the shared buffer.
		return new ByteArrayInputStream(getBuffer());
	}

	/**
	 * Writes the buffer to a temporary file once and returns that file.
	 */
	@Override
	public synchronized File getFile() throws OperatorException {
		if (file == null) {
			try {
				File temp = File.createTempFile("sharepoint", ".tmp");
				// Removed only when the JVM exits; the same file then serves every later call.
				temp.deleteOnExit();
				Files.write(temp.toPath(), getBuffer());
				file = temp;
			} catch (IOException e) {
				throw supplier.get(e);
			}
		}
		return file;
	}

	@Override
	public long getLength() throws OperatorException {
		// Forces the download; the length is the buffered byte count.
		return getBuffer().length;
	}
}
