/*
 * Uploads the operator's input file to a SharePoint document library through Microsoft Graph and
 * passes the same file object on unchanged. doWork resolves the connection into a detail map,
 * builds the Graph client, looks up the site and drive IDs, strips the first segment from the
 * configured path and then calls uploadFile. After a successful upload it can check the item in,
 * and only then does it deliver the file and the connection. When an upload hits a client error,
 * uploadFile calls forceCheckout and retries once. The selector field is shared by the
 * constructor, the parameter list, doWork and the provider accessors.
 */
package com.solrevex.extension.sharepoint.operator;

import com.google.gson.JsonPrimitive;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCheckinParameterSet;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadTask;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.filebrowser.SharePointFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.tools.LogService;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;

/**
 * Operator for writing a single file to a Sharepoint site. The file is uploaded via an upload
 * session and can optionally be checked in afterwards.
 */
public class SharePointWriter extends Operator implements ConnectionSelectionProvider {

	/**
	 * Key of the required remote path parameter; it also names the input and output ports.
	 */
	private static final String PARAMETER_FILE = "file";

	private static final String PARAMETER_OVERWRITE = "overwrite";
	/**
	 * Controls whether doWork checks the item in after a successful upload.
	 */
	private static final String PARAMETER_FORCE_CHECKIN = "Force Checkin";

	/**
	 * Expects a FileObject, whose local file doWork reads as the upload source.
	 */
	private final InputPort fileInput = getInputPorts().createPort(PARAMETER_FILE, FileObject.class);
	private final OutputPort fileOutput = getOutputPorts().createPort(PARAMETER_FILE);

	/**
	 * Not final because setConnectionSelector can replace it; doWork and getParameterTypes read
	 * whichever selector is current.
	 */
	private ConnectionInformationSelector selector;

	/** Creates new instance, with input and output port. */
	public SharePointWriter(OperatorDescription description) {
		super(description);
		// The pass-through rule mirrors the input port's metadata on the output port, which
		// matches doWork delivering the same FileObject it received.
		getTransformer().addPassThroughRule(fileInput, fileOutput);

		// set the port transformation rule for the selector
		selector = new ConnectionInformationSelector(this, TYPE);
		ConnectionUtil.makePortTransformation(selector);

		// create transformation rule that ensures we get the connection object
		getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
	}

	@Override
	public void doWork() throws OperatorException {
		FileObject fileObject = fileInput.getData(FileObject.class);
		ConnectionInformation connInfo = selector.getConnection();
		// Turns the selected connection's configured values into the plain map that
		// SharePointAppClient.getClient takes.
		Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(connInfo, this, false);

		String file = getParameterAsString(PARAMETER_FILE);
		// The error supplier gets the path as the user entered it, before doWork shortens it
		// below.
		LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharePointErrorSupplier.getDefaultDownloadErrorSupplier(file, this);


		boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);
		boolean forceCheckin = getParameterAsBoolean(PARAMETER_FORCE_CHECKIN);


		// Read again into a separate variable because this copy is shortened below, while file
		// keeps the full text.
		String filePath = getParameterAsString(PARAMETER_FILE);
		try {
			SharePointAppClient appClient = SharePointAppClient.getClient(connectionDetails);
			GraphServiceClient<Request> graphClient = appClient.getGraphClient();
			String siteId = appClient.getSiteID();
			// The drive ID is looked up from the full path, so this call must come before the
			// substring that removes the first segment.
			String driveId = appClient.getDriveIDByPath(filePath, siteId);
			// Keeps everything from the second slash on, which is the path inside the drive; for
			// example "/Documents/Reports/a.csv" becomes "/Reports/a.csv". If there is no slash
			// after the first character, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			filePath = filePath.substring(filePath.indexOf("/", 1));
			uploadFile(fileObject, filePath, overwrite, driveId, graphClient, siteId, downloadErrorSupplier, false);
			// Check-in runs only after the upload returned without an exception, on the same
			// drive-relative path.
			if (forceCheckin) {
				doForceCheckin(siteId, driveId, filePath, graphClient);
			}
			// Output is delivered only after the upload and the optional check-in finish; any
			// exception before this point leaves both ports undelivered.
			fileOutput.deliver(fileObject);
			ConnectionUtil.deliverConnection(selector, connInfo);
		} catch (IOException e) {
			throw new OperatorException("Could not perform write operation", e);
		}
	}

	/**
	 * Uploads the local file through a Graph upload session. Graph service errors become operator
	 * errors via the supplier. A client error triggers a checkout and one more call of this
	 * method; a client error after that checkout becomes an operator error via the supplier too.
	 */
	private void uploadFile(FileObject inputFile, String filePath, boolean overwrite, String driveId, GraphServiceClient<Request> graphClient, String siteId, LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier, boolean checkedOut) throws OperatorException, IOException {

		// try-with-resources closes this stream on every exit, including the retry path, where the
		// nested call opens its own stream.
		try (FileInputStream fileStream = new FileInputStream(inputFile.getFile())) {
			// The file's whole size, also past 2 GB, is passed to the upload task as the total size.
			long streamSize = fileStream.getChannel().size();
			// Prepare the upload session parameters
			final DriveItemUploadableProperties driveItemUploadableProperties = new DriveItemUploadableProperties();

			// "replace" lets the session overwrite an existing item at the path; "fail" makes
			// Graph reject the upload when an item already exists.
			JsonPrimitive conflictValue = overwrite ? new JsonPrimitive("replace") : new JsonPrimitive("fail");
			driveItemUploadableProperties.additionalDataManager().put("@microsoft.graph.conflictBehavior", conflictValue);
			DriveItemCreateUploadSessionParameterSet uploadParams = DriveItemCreateUploadSessionParameterSet
					.newBuilder()
					.withItem(driveItemUploadableProperties)
					.build();
			LargeFileUploadTask<DriveItem> largeFileUploadTask = null;
			// Logs cumulative progress at info level on the root logger each time the upload task
			// reports.
			IProgressCallback callback = (long current, long max) ->
			{
				final String message = String
						.format("Uploaded %d bytes of %d total bytes", current,
								max);
				LogService.getRoot().info(message);

			};
			// The session targets the drive-relative path under the drive root; requireNonNull
			// fails at once if byId returns null.
			try {
				// Create the upload session
				final UploadSession uploadSession = Objects.requireNonNull(graphClient.sites().byId(siteId)).drives(driveId).root().itemWithPath(filePath)
								.createUploadSession(uploadParams)
								.buildRequest()
								.post();
				// A null session stops the operator with a generic message instead of handing null
				// to the upload task.
				if (null == uploadSession) {
					fileStream.close();
					throw new OperatorException("Could not create upload session, please check the values given");
				}
				// Create the upload task
				largeFileUploadTask = new LargeFileUploadTask<>(
						uploadSession, graphClient, fileStream, streamSize, DriveItem.class);

				largeFileUploadTask.upload(0, null, callback);
			} catch (GraphServiceException e) {
				// Graph service errors are never retried; only a ClientException leads to a
				// checkout.
				throw downloadErrorSupplier.get(e);
			} catch (ClientException e) {
				// The checkedOut flag allows one retry at most: the nested call passes true, so a
				// second ClientException ends in the supplier's error.
				if (checkedOut) {
					throw downloadErrorSupplier.get(e);
				}
				// check the file out and retry the upload once
				forceCheckout(siteId, driveId, filePath, graphClient);
				// The recursive call opens a new stream because the current one may be partly
				// consumed.
				uploadFile(inputFile, filePath, overwrite, driveId, graphClient, siteId, downloadErrorSupplier, true);
			}
		}
	}

	private void doForceCheckin(String siteId, String driveId, String filePath, GraphServiceClient<Request> graphClient) {
		// The check-in comment carries the current time in the default locale and time zone, down
		// to milliseconds and the zone offset.
		DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z");
		Date date = new Date(System.currentTimeMillis());
		String comment = "Updating at " + df.format(date);
		// Any exception from the check-in is logged as a warning and not rethrown, so doWork still
		// delivers the file afterwards.
		try {
			graphClient.sites().byId(siteId).drives(driveId).root().itemWithPath(filePath)
					.checkin(DriveItemCheckinParameterSet.newBuilder()
							.withCheckInAs(null)
							.withComment(comment)
							.build())
					.buildRequest()
					.post();
		} catch (Exception e) {
			LogService.getRoot().warning(String.format("File : %s is already in published state", filePath));
		}
	}

	private void forceCheckout(String siteId, String driveId, String filePath, GraphServiceClient<Request> graphClient) {
		// Nothing here catches exceptions, so a failed checkout leaves uploadFile's catch block
		// directly, without going through the error supplier.
		graphClient.sites().byId(siteId).drives(driveId).root().itemWithPath(filePath).checkout().buildRequest().post();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Connection parameters from the selector come first, then the required path, then the two
		// booleans, both defaulting to false.
		ArrayList<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));
		ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The path to the file ", new SharePointFileSystemView(this));
		// Makes the path mandatory, which doWork relies on when it calls indexOf on it.
		type.setOptional(false);
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_OVERWRITE, "Overwrite existing files", false));
		types.add(new ParameterTypeBoolean(PARAMETER_FORCE_CHECKIN, "Document library enabled with Force Checkout needs" +
				"explicit Check in to publish the file and make it available to other users.", false));
		return types;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		// Replaces the selector that doWork and getParameterTypes read from then on.
		this.selector = selector;
	}
}
