/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.sharepoint.PluginInitSharePoint;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.OperatorService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import graphstandin.GraphStandIn;

/**
 * The example that plays the host: loads the extension, then tests a connection entry or runs one
 * operator on it and prints what the operator delivers.
 * Arguments: &lt;connection entry file&gt; &lt;operator key | test&gt; [name=value ...]
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Arguments: <connection entry file> <operator key | test> [name=value ...]");
			System.exit(2);
		}
		startGraphStandInIfNeeded();
		PluginInitSharePoint.initPlugin();
		if (args[1].equals("test")) {
			ConnectionInformation connection = new RepositoryLocation(args[0]).loadConnection("cloud-sharepoint");
			TestResult result = ConnectionHandlerRegistry.getInstance().getHandler("cloud-sharepoint")
					.test(new TestExecutionContext<>(connection));
			System.out.println(result.getType() + ": " + result.getMessage());
			System.exit(0);
		}
		Operator operator = OperatorService.createOperator(args[1]);
		operator.setParameter("connection", args[0]);
		for (int i = 2; i < args.length; i++) {
			String[] parameter = args[i].split("=", 2);
			if (parameter[0].equals("input")) {
				OutputPort source = new OutputPort(null, "input");
				source.connectTo(operator.getInputPorts().getPortByName("file"));
				source.deliver(new SimpleFileObject(new File(parameter[1])));
			} else {
				operator.setParameter(parameter[0], parameter[1]);
			}
		}
		Process process = new Process();
		process.addOperator(operator);
		try {
			process.run();
		} catch (OperatorException | RuntimeException e) {
			System.out.println("Error: " + e.getMessage());
			System.exit(1);
		}
		for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
			if (port.getAnyDataOrNull() != null) {
				System.out.println("== port " + port.getName() + " ==");
				System.out.println(describe(port.getAnyDataOrNull()));
			}
		}
		System.exit(0);
	}

	private static String describe(IOObject object) throws OperatorException {
		if (object instanceof FileObject) {
			String name = object instanceof LazyLoadedBufferedStreamObject
					? ((LazyLoadedBufferedStreamObject) object).getCloudResourceName() : ((FileObject) object).getFile().getPath();
			try {
				return "file " + name + ":\n" + new String(((FileObject) object).openStream().readAllBytes(), StandardCharsets.UTF_8);
			} catch (java.io.IOException e) {
				throw new OperatorException("Cannot read " + name, e);
			}
		}
		if (object instanceof IOTable) {
			Table table = ((IOTable) object).getTable();
			StringBuilder text = new StringBuilder();
			for (int column = 0; column < table.labels().size(); column++) {
				text.append(table.labels().get(column)).append(" (").append(table.getType(column)).append(")\t");
			}
			for (int row = 0; row < table.height(); row++) {
				text.append('\n');
				for (int column = 0; column < table.labels().size(); column++) {
					text.append(table.get(row, column)).append('\t');
				}
			}
			return text.toString();
		}
		if (object instanceof IOObjectCollection) {
			StringBuilder text = new StringBuilder();
			int iteration = 1;
			for (IOObject result : ((IOObjectCollection) object).getObjects()) {
				text.append("iteration ").append(iteration++).append(": ").append(result == null ? "nothing" : describe(result)).append('\n');
			}
			return text.toString();
		}
		if (object instanceof ConnectionInformation) {
			return "connection " + ((ConnectionInformation) object).getConfiguration().getName();
		}
		return String.valueOf(object);
	}

	/**
	 * Starts the Graph stand-in on a temporary copy of the sample site where none is running.
	 */
	private static void startGraphStandInIfNeeded() throws Exception {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.2", 443), 500);
			return;
		} catch (java.io.IOException notRunning) {
			Path sample = Paths.get("stubs/graph/site");
			Path copy = Files.createTempDirectory("graph-site");
			GraphStandIn.copy(sample, copy);
			GraphStandIn.start(copy);
			System.out.println("(started the Graph stand-in on a copy of " + sample + ")");
		}
	}
}
