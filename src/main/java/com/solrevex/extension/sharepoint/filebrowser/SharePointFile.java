/*
 * Models a remote path as a '/'-separated string. The name and parent are split off at the last
 * '/', and equality and hashing use the path alone. A directory flag is kept only when a
 * constructor is given one.
 */
package com.solrevex.extension.sharepoint.filebrowser;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

/**
 * This class represents the SharePointFile extended RemoteFile
 */
public class SharePointFile extends RemoteFile {

	private static final char SEPARATOR_CHAR = '/';
	private final String path;
	/**
	 * Stays null when a constructor without a flag is used, and isDirectory then reports false.
	 */
	private Boolean directoryProperty;

	public SharePointFile(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	public SharePointFile(File parent, String fileName) {
		this(resolve(parent, fileName));

	}

    public SharePointFile(String pathname, Boolean directoryProperty) {
        super(pathname, directoryProperty);
        this.path = pathname;
        this.directoryProperty = directoryProperty;
    }

    /**
     * Needs the exact same class, so a subclass instance never equals a SharePointFile with the
     * same path.
     */
    @Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		SharePointFile file = (SharePointFile) obj;
		return file.getPath().equals(getPath());
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}

	@Override
	public File getParentFile() {
		// A parent is always flagged as a directory. For "/Docs" the parent path is "", not null.
		String parentName = getParent();
		return Optional.ofNullable(parentName)
				.map(parentFileName -> new SharePointFile(parentFileName, true))
				.orElse(null);
	}

	/**
	 * Examples: "/a/b" gives "/a", "/a" gives "" and "a" gives null.
	 */
	@Override
	public String getParent() {
		int index = path.lastIndexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return null;
		}
		return path.substring(0, index);
	}

	/**
	 * Avoids a doubled separator at the root: root "/" with "x" gives "/x", while "/a" with "x"
	 * gives "/a/x".
	 */
	private static String resolve(final File dir, final String filename) {
		final StringBuilder stringBuilder = new StringBuilder();
		if(Character.toString(SEPARATOR_CHAR).equals(dir.getPath())) {
			return stringBuilder.append(SEPARATOR_CHAR).append(filename).toString();
		} else {
			return stringBuilder.append(dir.getPath()).append(SEPARATOR_CHAR).append(filename).toString();
		}

	}

    @Override
    public boolean isDirectory() {
        return Objects.requireNonNullElse(directoryProperty, false);
    }

    @Override
	public String getName() {
		int index = path.lastIndexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return path;
		}
		return path.substring(index + 1);
	}

	public static char getSeparatorChar() {
			return SEPARATOR_CHAR;
	}
}
