/*
 * Tests the remote file chooser view of a read_sharepoint operator: listing the root, drives and
 * folders, walking up with getParentDirectory, resolving macros in typed paths, and logging a
 * failing listing once until a listing succeeds. Before each test the sample site is laid anew.
 * The view is taken from the operator's "file" parameter after the operator has been added to a
 * process, whose macro handler the macro test fills.
 */
package com.solrevex.extension.sharepoint.filebrowser;

import com.solrevex.Process;
import com.solrevex.extension.sharepoint.StandInSupport;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.LogService;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointFileSystemViewTest {

	private SharePointFileSystemView view;
	private Process process;

	@BeforeEach
	void openTheViewOfAReader() throws Exception {
		Operator reader = StandInSupport.operator("read_sharepoint", StandInSupport.entry());
		// resetSite walks the site folder that entry() creates on first use, so it has to come
		// after entry().
		StandInSupport.resetSite();
		process = new Process();
		process.addOperator(reader);
		view = (SharePointFileSystemView) reader.getParameterTypes().stream().filter(t -> t.getKey().equals("file"))
				.map(t -> ((ParameterTypeRemoteFile) t).getFileSystemView()).findFirst().get();
		view.checkFileSystemAvailability();
	}

	/**
	 * The paths listed in a folder, a trailing '/' marking folders.
	 */
	private List<String> list(File dir) {
		return Arrays.stream(view.getFiles(dir, false)).map(f -> f.getPath() + (f.isDirectory() ? "/" : "")).collect(Collectors.toList());
	}

	@Test
	void everyFolderReachedByOpeningOrGoingUpListsItsItems() throws Exception {
		// Folders come first and the entries that are not folders follow, each group in
		// alphabetical order.
		List<String> root = List.of("/Checkout/", "/Documents/", "/ReadOnly/", "/Contacts", "/Events", "/Tasks");
		assertEquals(root, list(view.getRootDirectory()));
		List<String> documents = List.of("/Documents/Reports/", "/Documents/welcome.txt");
		assertEquals(documents, list(new SharePointFile("/Documents", true)));
		File welcome = view.getFiles(new SharePointFile("/Documents", true), false)[1];
		assertEquals(Files.size(StandInSupport.drive("Documents/welcome.txt")), welcome.length());
		// Times are compared at whole seconds: a file changed at x.123 s on disk is expected to be
		// listed as x.000 s.
		assertEquals(Instant.ofEpochMilli(StandInSupport.drive("Documents/welcome.txt").toFile().lastModified())
				.truncatedTo(ChronoUnit.SECONDS).toEpochMilli(), welcome.lastModified());

		// Index 0 of Reports is its Archive subfolder, because folders are listed first.
		File archive = view.getFiles(new SharePointFile("/Documents/Reports", true), false)[0];
		assertEquals(List.of("/Documents/Reports/Archive/q4-2025.csv"), list(archive));
		File reports = view.getParentDirectory(archive);
		assertEquals(List.of("/Documents/Reports/Archive/", "/Documents/Reports/q1.csv", "/Documents/Reports/q2.csv",
				"/Documents/Reports/summary.txt"), list(reports));
		File drive = view.getParentDirectory(reports);
		assertEquals(documents, list(drive));
		assertEquals(root, list(view.getParentDirectory(drive)));
		// Going up from the root gives null.
		assertNull(view.getParentDirectory(view.getParentDirectory(drive)));
		// the chooser's list of ancestors holds plain files
		assertEquals(documents, list(new File("/Documents")));
	}

	@Test
	void pathsResolveMacrosAndAFailingListingShowsItsErrorOnce() {
		process.getMacroHandler().addMacro("folder", "/Documents/Reports");
		// parentExists expands macros first; a bare file name and an undefined macro both give
		// false.
		assertTrue(view.parentExists("%{folder}/q1.csv"));
		assertFalse(view.parentExists("q1.csv"));
		assertFalse(view.parentExists("%{undefined}/q1.csv"));
		// %{n} becomes the operator's name, so the file name resolves to read_sharepoint.csv under
		// the folder.
		assertEquals("/Documents/Reports/read_sharepoint.csv",
				view.createFileObject(new SharePointFile("/Documents/Reports", true), "%{n}.csv").getPath());
		// A name under the root is joined with a single slash, giving /Documents.csv.
		assertEquals("/Documents.csv", view.createFileObject(view.getRootDirectory(), "Documents.csv").getPath());
		assertEquals("/Documents/Reports", view.createFileObject("%{folder}").getPath());
		assertEquals("/Documents/Reports/q1.csv", view.createFileObject(null, "%{folder}/q1.csv").getPath());

		List<LogRecord> shown = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only the failing-listing records are counted; other log records are ignored.
				if (record.getMessage().startsWith("cannot_open_remote_folder")) {
					shown.add(record);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		LogService.getRoot().addHandler(handler);
		try {
			File missing = new SharePointFile("/Documents/Missing", true);
			// Two failing listings of the same folder log only once; after the root is listed
			// successfully, the next failure logs again, which raises the count to 2.
			assertEquals(0, view.getFiles(missing, false).length);
			assertEquals(0, view.getFiles(missing, false).length);
			assertEquals(1, shown.size());
			list(view.getRootDirectory());
			view.getFiles(missing, false);
			assertEquals(2, shown.size());
		} finally {
			LogService.getRoot().removeHandler(handler);
		}
	}
}
