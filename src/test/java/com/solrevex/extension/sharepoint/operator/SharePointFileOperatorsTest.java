/*
 * Tests the read_sharepoint, write_sharepoint and delete_sharepoint operators against the sample
 * site. It covers reading files of any drive, uploading with and without overwrite, checking a
 * locked file out and in, copying a read file, deleting by parameter or by port, and the delete
 * operator's setup checks. Before each test the site is laid anew and a small local CSV is
 * written. write() feeds that CSV into the writer's file port through an output port that belongs
 * to no operator, so a writer can run with no operator ahead of it.
 */
package com.solrevex.extension.sharepoint.operator;

import com.solrevex.Process;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.sharepoint.StandInSupport;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.solrevex.extension.sharepoint.StandInSupport.drive;
import static com.solrevex.extension.sharepoint.StandInSupport.operator;
import static com.solrevex.extension.sharepoint.StandInSupport.run;
import static com.solrevex.extension.sharepoint.StandInSupport.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointFileOperatorsTest {

	private String entry;
	private FileObject input;

	@BeforeEach
	void layTheSampleAnew() throws Exception {
		// entry() runs first because it creates the site folder, on first use, that resetSite
		// clears.
		entry = StandInSupport.entry();
		StandInSupport.resetSite();
		Path local = Files.createTempFile("new", ".csv");
		Files.writeString(local, "a,b\n1,2\n");
		input = new SimpleFileObject(local.toFile());
	}

	private LazyLoadedBufferedStreamObject read(String path) throws Exception {
		Operator reader = operator("read_sharepoint", entry, "file=" + path);
		run(reader);
		// Every read also checks that the reader passes its connection on.
		assertNotNull(reader.getOutputPorts().getPortByName("connection").getDataOrNull(ConnectionInformation.class));
		return reader.getOutputPorts().getPortByName("file").getDataOrNull(LazyLoadedBufferedStreamObject.class);
	}

	private Operator write(String... parameters) throws Exception {
		Operator writer = operator("write_sharepoint", entry, parameters);
		// An output port with no operator serves as the source; delivering before the run puts the
		// CSV on the writer's input when the writer executes.
		OutputPort source = new OutputPort(null, "source");
		source.connectTo(writer.getInputPorts().getPortByName("file"));
		source.deliver(input);
		run(writer);
		return writer;
	}

	@Test
	void readerDeliversTheFileOfAnyDriveAndNamesAMissingPath() throws Exception {
		LazyLoadedBufferedStreamObject file = read("/Documents/Reports/q1.csv");
		// The resource name keeps the path as given, with its leading slash.
		assertEquals("/Documents/Reports/q1.csv", file.getCloudResourceName());
		assertArrayEquals(Files.readAllBytes(drive("Documents/Reports/q1.csv")), file.openStream().readAllBytes());
		// getLength reads the whole stream into the buffer, so it equals the size of the file on
		// disk.
		assertEquals(Files.size(drive("Documents/Reports/q1.csv")), file.getLength());
		assertEquals("Welcome to the Analytics site.\n", text(read("/Documents/welcome.txt")));
		assertEquals("This library is read-only.\n", text(read("/ReadOnly/readme.txt")));

		// A missing file and a missing drive give the same not-found message, naming the full
		// path.
		assertEquals("SharePoint could not find '/Documents/none.csv'.",
				assertThrows(UserError.class, () -> read("/Documents/none.csv")).getMessage());
		assertEquals("SharePoint could not find '/Nowhere/a.csv'.",
				assertThrows(UserError.class, () -> read("/Nowhere/a.csv")).getMessage());
	}

	@Test
	void writerUploadsReplacesOnlyWhenAskedAndPassesTheFileOn() throws Exception {
		Operator writer = write("file=/Documents/Reports/new.csv");
		assertEquals("a,b\n1,2\n", Files.readString(drive("Documents/Reports/new.csv")));
		// The writer passes on the very input object it received.
		assertSame(input, writer.getOutputPorts().getPortByName("file").getAnyDataOrNull());

		// Without overwrite, an existing file is refused with the file-exists key; with
		// overwrite=true the same write replaces the file.
		assertEquals("sharepoint.request_rejected.file_already_exists",
				assertThrows(UserError.class, () -> write("file=/Documents/Reports/q1.csv")).getKey());
		write("file=/Documents/Reports/q1.csv", "overwrite=true");
		assertEquals("a,b\n1,2\n", Files.readString(drive("Documents/Reports/q1.csv")));

		// The ReadOnly drive refuses the write even with overwrite set, under the access-denied
		// key.
		assertEquals("sharepoint.request_rejected.access_denied",
				assertThrows(UserError.class, () -> write("file=/ReadOnly/readme.txt", "overwrite=true")).getKey());
	}

	@Test
	void writerChecksOutALockedFileAndChecksItIn() throws Exception {
		// With Force Checkin the writer replaces the locked file in Checkout, and the server
		// records a check-in comment that starts with "Updating at ".
		write("file=/Checkout/policy.txt", "overwrite=true", "Force Checkin=true");
		assertEquals("a,b\n1,2\n", Files.readString(drive("Checkout/policy.txt")));
		String comment = StandInSupport.standIn().getCheckinComment("Checkout", "policy.txt");
		assertTrue(comment.startsWith("Updating at "), comment);
	}

	@Test
	void aFileReadIsWrittenBackUnderAnotherName() throws Exception {
		Operator reader = operator("read_sharepoint", entry, "file=/Documents/Reports/q2.csv");
		Operator writer = operator("write_sharepoint", entry, "file=/Documents/Reports/q2-copy.csv");
		// The reader's file port feeds the writer, so the downloaded file object itself is
		// uploaded under the new name.
		reader.getOutputPorts().getPortByName("file").connectTo(writer.getInputPorts().getPortByName("file"));
		run(reader, writer);
		assertArrayEquals(Files.readAllBytes(drive("Documents/Reports/q2.csv")), Files.readAllBytes(drive("Documents/Reports/q2-copy.csv")));
	}

	@Test
	void deleteRemovesTheFileOfItsParameterOrOfItsFilePort() throws Exception {
		run(operator("delete_sharepoint", entry, "file=/Documents/Reports/q1.csv"));
		assertFalse(Files.exists(drive("Documents/Reports/q1.csv")));
		// A second delete of the file that is already gone fails with a not-found key rather than
		// doing nothing.
		assertEquals("sharepoint.request_reject.not_found",
				assertThrows(UserError.class, () -> run(operator("delete_sharepoint", entry, "file=/Documents/Reports/q1.csv"))).getKey());

		Operator reader = operator("read_sharepoint", entry, "file=/Documents/Reports/q2.csv");
		// With no file parameter, the delete takes its file from the port, here the file the
		// reader delivered.
		Operator delete = operator("delete_sharepoint", entry);
		reader.getOutputPorts().getPortByName("file").connectTo(delete.getInputPorts().getPortByName("file"));
		run(reader, delete);
		assertFalse(Files.exists(drive("Documents/Reports/q2.csv")));
	}

	@Test
	void deleteSetupWantsAFileAndOnlyOneSourceOfIt() throws Exception {
		Operator reader = operator("read_sharepoint", entry, "file=/Documents/welcome.txt");
		Operator delete = operator("delete_sharepoint", entry);
		InputPort file = delete.getInputPorts().getPortByName("file");
		InputPort connection = delete.getInputPorts().getPortByName("connection");
		Process process = new Process();
		process.addOperator(reader);
		process.addOperator(delete);
		// With the file port unconnected and no parameter, the port reports input_missing; setting
		// the parameter alone clears that error.
		process.checkSetup();
		assertEquals("input_missing", file.getErrors().get(0).getKey());
		delete.setParameter("file", "/Documents/welcome.txt");
		process.checkSetup();
		assertTrue(file.getErrors().isEmpty());

		reader.getOutputPorts().getPortByName("file").connectTo(file);
		reader.getOutputPorts().getPortByName("connection").connectTo(connection);
		// Connecting both the file and the connection port while the file parameter is set gives
		// exactly one error, and it sits on the connection port.
		List<SimpleMetaDataError> errors = process.checkSetup();
		assertEquals(1, errors.size());
		assertEquals("delete.both_connected", connection.getErrors().get(0).getKey());
		assertEquals(ProcessSetupError.Severity.ERROR, connection.getErrors().get(0).getSeverity());
		assertEquals(2, connection.getErrors().get(0).getQuickFixes().size());
		// The second quick fix disconnects the file port, after which the setup has no errors
		// left.
		connection.getErrors().get(0).getQuickFixes().get(1).apply();
		assertFalse(file.isConnected());
		assertTrue(process.checkSetup().isEmpty());
	}
}
