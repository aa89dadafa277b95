package com.solrevex.extension.sharepoint;

import com.solrevex.Process;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.OperatorService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import graphstandin.GraphStandIn;

/**
 * Starts one Graph stand-in per test JVM on a temporary copy of the sample site, and creates and
 * runs operators as the host does.
 */
public final class StandInSupport {

	private static final Path SAMPLE = Paths.get("stubs/graph/site");
	private static Path site;
	private static GraphStandIn standIn;

	private StandInSupport() {
	}

	/**
	 * The stand-in, started on first use, with the plug-in initialized.
	 */
	public static synchronized GraphStandIn standIn() throws Exception {
		if (standIn == null) {
			site = Files.createTempDirectory("graph-site");
			resetSite();
			standIn = GraphStandIn.start(site);
			// Registers the connection type that loading "cloud-sharepoint" entries needs.
			PluginInitSharePoint.initPlugin();
		}
		return standIn;
	}

	/**
	 * Lays the sample anew in the stand-in's data folder.
	 */
	public static void resetSite() throws IOException {
		try (Stream<Path> files = Files.walk(site)) {
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(site)).forEach(p -> p.toFile().delete());
		}
		GraphStandIn.copy(SAMPLE, site);
	}

	/**
	 * A file of a drive of the stand-in, such as "Documents/welcome.txt".
	 */
	public static Path drive(String path) {
		return site.resolve("drives").resolve(path);
	}

	/**
	 * A connection entry of the sample with the given "key=value" changes to its basic values.
	 */
	public static String entry(String... changes) throws Exception {
		standIn();
		Properties values = new Properties();
		// The sample's connection values sit next to the site folder.
		try (Reader reader = Files.newBufferedReader(SAMPLE.resolveSibling("site-connection.properties"))) {
			values.load(reader);
		}
		for (String change : changes) {
			// Limit 2 keeps any later '=' in the value; "clientSecret=wrong" sets
			// basic.clientSecret.
			String[] parts = change.split("=", 2);
			values.setProperty("basic." + parts[0], parts[1]);
		}
		// A new file on each call, so no two tests share an entry.
		Path entry = Files.createTempFile("connection", ".properties");
		try (Writer writer = Files.newBufferedWriter(entry)) {
			values.store(writer, null);
		}
		return entry.toString();
	}

	public static ConnectionInformation connection(String entry) throws IOException {
		return new RepositoryLocation(entry).loadConnection("cloud-sharepoint");
	}

	/**
	 * An operator created from its key with its connection entry and "name=value" parameters.
	 */
	public static Operator operator(String key, String entry, String... parameters) throws Exception {
		Operator operator = OperatorService.createOperator(key);
		// The connection is set first, so a "connection=..." parameter can still override it.
		operator.setParameter("connection", entry);
		for (String parameter : parameters) {
			String[] parts = parameter.split("=", 2);
			operator.setParameter(parts[0], parts[1]);
		}
		return operator;
	}

	/**
	 * Runs the operators in one process.
	 */
	public static Process run(Operator... operators) throws OperatorException {
		Process process = new Process();
		for (Operator operator : operators) {
			process.addOperator(operator);
		}
		process.run();
		return process;
	}

	public static String text(FileObject file) throws Exception {
		return new String(file.openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Opens the sign-in URL at the stand-in and returns the code of its redirect.
	 */
	public static String authorizationCode(String authorizeUrl) throws Exception {
		standIn();
		HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		// The code is in the redirect's Location header, which following the redirect would lose.
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		// Takes everything after "code=" (5 chars): "...?code=abc" gives "abc".
		return location.substring(location.indexOf("code=") + 5);
	}
}
