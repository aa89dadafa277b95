/*
 * Tests that run the SharePoint list reader and the file loop against a sample site and check the
 * tables, macros, downloads, deletions and error keys they produce. Each test builds an operator
 * with `operator(name, entry, "key=value"...)`, executes it with `run`, then reads a result from a
 * named output port. The `loop` helper attaches a `MacroRecorder` as the loop's inner operator, so
 * each iteration adds one line of macros to `seen` in iteration order. The only state the tests
 * share is `entry`, which is set before each test.
 */
package com.solrevex.extension.sharepoint.operator;

import com.solrevex.MacroHandler;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.sharepoint.StandInSupport;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;

import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.solrevex.extension.sharepoint.StandInSupport.drive;
import static com.solrevex.extension.sharepoint.StandInSupport.operator;
import static com.solrevex.extension.sharepoint.StandInSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharePointListAndLoopTest {

	/**
	 * Connection entry handed to every operator built in these tests; it is refreshed before each
	 * test.
	 */
	private String entry;

	@BeforeEach
	void layTheSampleAnew() throws Exception {
		entry = StandInSupport.entry();
		// The delete test removes q1.csv and q2.csv, which the loop test still expects, and JUnit
		// fixes no order between tests, so every test starts after this call.
		StandInSupport.resetSite();
	}

	@Test
	void listReaderGivesTheWritableCustomColumnsOfEveryItem() throws Exception {
		Operator reader = operator("read_sharepoint_list", entry, "list=/Tasks");
		run(reader);
		Table table = reader.getOutputPorts().getPortByName("list").getDataOrNull(IOTable.class).getTable();
		// Exactly these four labels, in this order, make up the table.
		assertEquals(List.of("Title", "Effort", "Due", "Status"), table.labels());
		// Each column keeps a typed id: Title is text, Effort is real, Due is date-time and Status
		// is nominal.
		assertEquals(List.of(Column.TypeId.TEXT, Column.TypeId.REAL, Column.TypeId.DATE_TIME, Column.TypeId.NOMINAL),
				Arrays.asList(table.getType(0), table.getType(1), table.getType(2), table.getType(3)));
		assertEquals(4, table.height());
		assertEquals("Collect data", table.get(0, 0));
		assertEquals(3.0, table.get(0, 1));
		assertEquals(2.5, table.get(1, 1));
		// Item 3 has no effort, so the cell is null rather than 0.
		assertNull(table.get(2, 1));
		assertEquals(Instant.parse("2026-03-01T00:00:00Z"), table.get(2, 2));
		assertEquals("Done", table.get(0, 3));
		// a numeric-looking title stays text, and empty date and choice fields are missing
		assertEquals(Arrays.asList("2027", null, null, null), Arrays.asList(table.get(3, 0), table.get(3, 1), table.get(3, 2), table.get(3, 3)));

		// A list path that the site lacks fails the whole run with a UserError keyed `not_found`.
		UserError unknown = assertThrows(UserError.class, () -> run(operator("read_sharepoint_list", entry, "list=/Nope")));
		assertEquals("sharepoint.request_reject.not_found", unknown.getKey());
	}

	/**
	 * An inner operator that keeps the file macros of each iteration.
	 */
	private static final class MacroRecorder extends Operator {

		/**
		 * One entry per `doWork` call, in iteration order, as "file_name file_path parent_path"
		 * joined by single spaces.
		 */
		private final List<String> seen = new ArrayList<>();

		MacroRecorder() {
			super(new OperatorDescription("recorder"));
			getInputPorts().createPort("file");
		}

		@Override
		public void doWork() {
			MacroHandler macros = getProcess().getMacroHandler();
			// The macro values come from the process's macro handler at the moment this inner
			// operator runs, so each entry reflects the file of that iteration.
			seen.add(macros.getMacro("file_name") + " " + macros.getMacro("file_path") + " " + macros.getMacro("parent_path"));
		}
	}

	/**
	 * Runs a file loop with a recorder inside, checks that the connection is passed on at the
	 * "connection" port, and returns the recorded macro lines.
	 */
	private List<String> loop(String... parameters) throws Exception {
		AbstractFileIterator loop = (AbstractFileIterator) operator("loop_sharepoint_files", entry, parameters);
		MacroRecorder recorder = new MacroRecorder();
		loop.addInnerOperator(recorder);
		run(loop);
		assertNotNull(loop.getOutputPorts().getPortByName("connection").getDataOrNull(ConnectionInformation.class));
		return recorder.seen;
	}

	@Test
	void loopRunsOncePerMatchingFileWithItsMacros() throws Exception {
		// Without recursion only the three files directly in Reports are visited, in name order.
		// In each line, file_path ("Reports/q1.csv") omits the drive name, while parent_path
		// ("Documents/Reports") includes it.
		assertEquals(List.of("q1.csv Reports/q1.csv Documents/Reports", "q2.csv Reports/q2.csv Documents/Reports",
				"summary.txt Reports/summary.txt Documents/Reports"), loop("folder=/Documents/Reports"));
		// Snapshot of the served-download count, so that the next loop's downloads can be counted
		// on their own.
		int downloads = StandInSupport.standIn().getDownloads();
		// With recursion, the file in the Archive subfolder comes first. The filter `.*\.csv`
		// drops summary.txt, which leaves 3 files and therefore 3 downloads.
		assertEquals(List.of("q4-2025.csv Reports/Archive/q4-2025.csv Documents/Reports/Archive",
				"q1.csv Reports/q1.csv Documents/Reports", "q2.csv Reports/q2.csv Documents/Reports"),
				loop("folder=/Documents/Reports", "recursive=true", "filter=.*\\.csv"));
		// only the matching files are downloaded
		assertEquals(downloads + 3, StandInSupport.standIn().getDownloads());

		// A drive root ("/Documents") and a folder that does not exist both fail with the same
		// `configuration_loop` key.
		for (String folder : new String[] {"/Documents", "/Documents/Nope"}) {
			assertEquals("sharepoint.configuration_loop", assertThrows(UserError.class, () -> loop("folder=" + folder)).getKey());
		}
	}

	@Test
	void deleteInsideTheLoopDeletesEveryMatchingFile() throws Exception {
		// The filter `q.*` matches q1.csv and q2.csv but not summary.txt.
		AbstractFileIterator loop = (AbstractFileIterator) operator("loop_sharepoint_files", entry,
				"folder=/Documents/Reports", "filter=q.*");
		// The delete operator has no file parameter, so it deletes the file that each iteration
		// hands it.
		loop.addInnerOperator(operator("delete_sharepoint", entry));
		run(loop);
		assertFalse(Files.exists(drive("Documents/Reports/q1.csv")));
		assertFalse(Files.exists(drive("Documents/Reports/q2.csv")));
		assertTrue(Files.exists(drive("Documents/Reports/summary.txt")));
		List<IOObject> results = loop.getOutputPorts().getPortByName("output").getDataOrNull(IOObjectCollection.class).getObjects();
		// The loop collects one result per iteration: 2 iterations give 2 objects.
		assertEquals(2, results.size());
	}

	@Test
	void loopWithoutInnerOperatorsCollectsTheFiles() throws Exception {
		// With no inner operator, the loop outputs the matched file objects themselves.
		Operator loop = operator("loop_sharepoint_files", entry, "folder=/Documents/Reports", "filter=summary.*");
		run(loop);
		LazyLoadedBufferedStreamObject file = (LazyLoadedBufferedStreamObject) loop.getOutputPorts().getPortByName("output")
				.getDataOrNull(IOObjectCollection.class).getObjects().get(0);
		// The resource name is relative to the drive: "Reports/summary.txt", not
		// "Documents/Reports/summary.txt".
		assertEquals("Reports/summary.txt", file.getCloudResourceName());
		assertEquals(Files.readString(drive("Documents/Reports/summary.txt")), StandInSupport.text(file));
	}
}
