/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.io.remote;

import java.io.File;

/**
 * A file of a remote file system: it exists, and keeps its directory flag, size and time.
 */
public class RemoteFile extends File {

	private final boolean directory;
	private long lastModified;
	private long sizeInBytes;

	public RemoteFile(String pathname) {
		this(pathname, false);
	}

	public RemoteFile(String pathname, Boolean directory) {
		super(pathname);
		this.directory = Boolean.TRUE.equals(directory);
	}

	@Override
	public boolean exists() {
		// Always true in this stub, unlike java.io.File, which checks the disk.
		return true;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isFile() {
		return !isDirectory();
	}

	@Override
	public long length() {
		return sizeInBytes;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public boolean setLastModified(long time) {
		lastModified = time;
		return true;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
}
