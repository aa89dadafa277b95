/*
 * Adapts SharePointFileBrowser to the chooser's RemoteFileSystemView. checkFileSystemAvailability
 * must be called first, because it creates the browser and connects; the listing, root and
 * parent-check methods use that browser. Listing failures become UserError. getFiles turns them
 * into one error dialog and an empty array. Names typed by the user have macros resolved through
 * the operator's process.
 */
package com.solrevex.extension.sharepoint.filebrowser;

import com.microsoft.graph.http.GraphServiceException;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.extension.sharepoint.operator.SharePointErrorSupplier;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/**
 * This class represents the SharePointFileSystem for file chooser view.
 * It is used for browsing SharePoint files.
 */
public class SharePointFileSystemView extends CloudServiceFileSystemView {

	/**
	 * Lets only the first of a run of failed listings show a dialog. It is reset after a
	 * successful listing.
	 */
	private boolean errorShown = false;

	private SharePointFileBrowser sharePointFileBrowser;

	public SharePointFileSystemView(Operator op) {
		super(op);
	}

	public RemoteFile getRootDirectory() {
		return new SharePointFile(sharePointFileBrowser.getDelimiter(), true);
	}

	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			List<SharePointFile> files = sharePointFileBrowser.getFiles(getNormalizedPathName(dir));
			return files.toArray(new SharePointFile[0]);
		}
		catch (InvalidConfigurationException e) {
			// A bad connection setup is reported under its own message key, with the cause's
			// message.
			throw new UserError(getOperator(), e, "sharepoint.invalid_connection_conf", e.getMessage());
		}
		catch (IOException | GraphServiceException e) {
			// An IOException or an error answer of Graph from listing is reported as not found for
			// the requested folder.
			throw new UserError(getOperator(), e, "sharepoint.request_reject.not_found", dir.getPath(), "");
		}
	}

	public void checkFileSystemAvailability() throws UserError {
		// The error supplier is prepared before connecting, so that an IOException while
		// connecting becomes a UserError tied to this operator.
		LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier
				= SharePointErrorSupplier.getDefaultDownloadErrorSupplier(null, getOperator());
		this.sharePointFileBrowser = new SharePointFileBrowser(getOperator());
		try {
			sharePointFileBrowser.initSharePointConnection();
		}
		catch (IOException e) {
			throw downloadErrorSupplier.get(e);
		}
	}

	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			// The folder being opened is always treated as a directory.
			RemoteFile directory = new SharePointFile(dir.getPath(), true);
			RemoteFile[] remoteFiles = getRemoteFiles(directory);
			errorShown = false;
			return remoteFiles;
		}
		catch (UserError e) {
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}
			return new File[0];
		}
	}

	public boolean parentExists(String fileName) {
		try {
			// Macros are resolved first. A failure is logged and reported as no parent, without
			// throwing.
			fileName = resolveMacros(fileName);
		}
		catch (IllegalArgumentException e) {
			LogService.getRoot().log(Level.WARNING, "Could not resolve file name", e);
			return false;
		}
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		return sharePointFileBrowser.checkIfParentExists(fileName);
	}

	public File getParentDirectory(File dir) {
		// The root has no parent, nor does a path without a '/'; the parent of a drive is the root.
		if (dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null) {
			return null;
		}
		String parentPath = dir.getParentFile().getPath();
		// A drive such as "/Docs" has the parent path "", and that maps back to the root "/".
		return parentPath.isEmpty() ? getRootDirectory() : new SharePointFile(parentPath, true);
	}

	public File createFileObject(File dir, String filename) {
		// Macros are resolved before joining. A null dir makes the resolved name the whole path.
		String fileName = resolveMacros(filename);
		return Optional.ofNullable(dir).map(parent -> new SharePointFile(parent, fileName))
				.orElse(new SharePointFile(fileName));
	}

	public File createFileObject(String path) {
		return new SharePointFile(resolveMacros(path));
	}

	public String getNormalizedPathName(File file) {
		// Paths are passed to the browser unchanged.
		return file.getPath();
	}
}
