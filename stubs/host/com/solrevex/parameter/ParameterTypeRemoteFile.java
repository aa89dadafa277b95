/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.parameter;

import com.solrevex.io.remote.RemoteFileSystemView;

/**
 * A path on a remote file system, chosen through the system's view.
 */
public class ParameterTypeRemoteFile extends ParameterType {

	private final RemoteFileSystemView fileSystemView;
	private int fileSelectionMode;

	public ParameterTypeRemoteFile(String key, String description, RemoteFileSystemView fileSystemView) {
		super(key, description);
		this.fileSystemView = fileSystemView;
	}

	public RemoteFileSystemView getFileSystemView() {
		return fileSystemView;
	}

	/**
	 * A mode of {@link javax.swing.JFileChooser}: files, directories or both.
	 */
	public void setFileSelectionMode(int fileSelectionMode) {
		this.fileSelectionMode = fileSelectionMode;
	}
}
