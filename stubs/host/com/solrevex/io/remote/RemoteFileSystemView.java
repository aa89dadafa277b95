/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.io.remote;

import com.solrevex.operator.UserError;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * A file system view of a remote system, so that a file chooser can browse it.
 */
public abstract class RemoteFileSystemView extends FileSystemView {

	public abstract RemoteFile getRootDirectory();

	public abstract RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError;

	/**
	 * Connects to the remote system; called before browsing.
	 */
	public abstract void checkFileSystemAvailability() throws UserError;

	public abstract boolean parentExists(String fileName);

	public abstract String getNormalizedPathName(File file);

	@Override
	public File[] getRoots() {
		return new File[] {getRootDirectory()};
	}

	@Override
	public File getHomeDirectory() {
		return getRootDirectory();
	}

	@Override
	public File getDefaultDirectory() {
		return getRootDirectory();
	}

	@Override
	public boolean isRoot(File file) {
		return getRootDirectory().getPath().equals(file.getPath());
	}

	@Override
	public boolean isFileSystemRoot(File dir) {
		return isRoot(dir);
	}

	@Override
	public Boolean isTraversable(File file) {
		return file.isDirectory();
	}

	@Override
	public String getSystemDisplayName(File file) {
		return isRoot(file) ? file.getPath() : file.getName();
	}

	@Override
	public Icon getSystemIcon(File file) {
		return null;
	}

	@Override
	public boolean isHiddenFile(File file) {
		// Never hidden here, unlike FileSystemView, which asks File.isHidden.
		return false;
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		throw new IOException("Folders cannot be created here");
	}
}
