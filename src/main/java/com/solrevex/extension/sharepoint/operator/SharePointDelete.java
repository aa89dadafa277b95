package com.solrevex.extension.sharepoint.operator;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.requests.GraphServiceClient;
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
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.quickfix.DisconnectQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;

/**
 * Class for Deleting a file from Azure Sharepoint.
 */
public class SharePointDelete extends Operator implements ConnectionSelectionProvider {

	private ConnectionInformationSelector selector;
	/**
	 * The file port is optional. The precondition below makes it mandatory only when the file
	 * parameter is empty.
	 */
	private final InputPort fileInputPort = getInputPorts().createPort("file");

	private static final String PARAMETER_FILE = "file";

	/**
	 * The constructor responsible to create the Operator. From this operation, solrevex get
	 * rendered the operator in the workspace.
	 *
	 * @param description
	 *            this is the operator description
	 */
	public SharePointDelete(final OperatorDescription description) {
		super(description);

		this.selector = new ConnectionInformationSelector(this, TYPE);
		fileInputPort.addPrecondition(
				new SimplePrecondition(fileInputPort, new MetaData(LazyLoadedBufferedStreamObject.class)) {
					@Override
					protected boolean isMandatory() {
						// The port is required only if no file path was entered as a parameter.
						try {
							String fileParam = getParameterAsString(PARAMETER_FILE);
							return fileParam == null || fileParam.isEmpty();
						} catch (UndefinedParameterError e) {
							// An unset parameter counts as empty, so the port is then required.
							return true;
						}
					}
				});
		ConnectionUtil.makePortTransformation(selector);
		getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
		// Reports a setup error when both the file port and the connection input are connected.
		getTransformer().addRule(new BothFileInputAndConnectionportConnectedSetupRule());

	}

	/**
	 * The active part conducted when the operator is executed. It deletes the file from SharePoint
	 * and delivers the connection to the out port.
	 */
	@Override
	public void doWork() throws OperatorException {
		ConnectionInformation connection = selector.getConnection();
		// The resolved connection values are what SharePointAppClient.getClient uses.
		Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(connection, this, false);

		String resourceId;
		if (this.fileInputPort.isConnected()) {
			LazyLoadedBufferedStreamObject file = fileInputPort.getDataOrNull(LazyLoadedBufferedStreamObject.class);

			if(file == null) {
				throw new UserError(this, "sharepoint.file.delete_failed");
			}

			//Retrieve drive name from parent path
			String parentPath = getProcess().getMacroHandler().getMacro("parent_path");
			String driveName = null;

			if (parentPath != null) {
				int slashIndex = parentPath.indexOf("/");
				driveName = slashIndex >= 0 ? parentPath.substring(0, slashIndex) : parentPath;
			}

			// the resource id needs to contain a possibly existing drivename as prefix
			resourceId = file.getCloudResourceName();

			if (driveName != null) {
				// For example, drive "Documents" and resource "a.csv" give "Documents/a.csv".
				resourceId = driveName + "/" + resourceId;
			}
		} else {
			// A path from the parameter is expected to already start with the drive name.
			resourceId = getParameterAsString(PARAMETER_FILE);
		}

		try {
			// Leading slashes are stripped, e.g. "//Documents/a/b.csv" becomes
			// "Documents/a/b.csv". Without any slash, indexOf below gives -1, so the file path is
			// the whole id.
			resourceId = resourceId.replaceFirst("^/*", "");

			// remove the first part of the path, which is the drive name
			String filePath = resourceId.substring(resourceId.indexOf('/') + 1);

			// if the file path starts with /, remove it
			if(filePath.indexOf('/') == 0) {
				filePath = filePath.substring(filePath.indexOf('/') + 1);
			}

			SharePointAppClient appClient = SharePointAppClient.getClient(connectionDetails);
			GraphServiceClient<Request> graphClient = appClient.getGraphClient();

			String siteID = appClient.getSiteID();
			// The drive is looked up from the full id, including the drive name. The item path
			// below is relative to that drive's root.
			String driveID = appClient.getDriveIDByPath(resourceId, siteID);

			graphClient
					.sites(siteID)
					.drives(driveID)
					.root()
					.itemWithPath(filePath)
					.buildRequest()
					.delete();

		} catch (IOException | ClientException e) {
			// I/O and Graph errors, such as a missing file, become user errors. The error names
			// the resource id after leading slashes have been stripped.
			LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharePointErrorSupplier.getDefaultDownloadErrorSupplier(resourceId, this);
			throw downloadErrorSupplier.get(e);
		}

		// The connection is passed on only after the delete request returned.
		ConnectionUtil.deliverConnection(selector, connection);

	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(selector);
		ParameterType	type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename of the file to download from the sharepoint.", new SharePointFileSystemView(this));
		// The parameter is not optional, but the condition below hides it while the file port is
		// connected.
		type.setOptional(false);
		type.setExpert(false);
		type.setPrimary(true);
		// The file parameter is shown only while the file port is not connected.
		type.registerDependencyCondition(new PortConnectedCondition(this, () -> fileInputPort, true, false));
		types.add(type);
		return types;
	}

	protected class BothFileInputAndConnectionportConnectedSetupRule implements MDTransformationRule {

		/**
		 * check whether the file and the connection are connected at the same time
		 */
		@Override
		public void transformMD() {
			// The selector or its input port may be absent, hence the null checks before adding
			// the error.
			if (fileInputPort.isConnected() && getConnectionSelector() != null && getConnectionSelector().getInput() != null && getConnectionSelector().getInput().isConnected()) {
				InputPort connectioninputPort = getConnectionSelector().getInput();
				getConnectionSelector().getInput().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, connectioninputPort,
						getQuickFixes(), "delete.both_connected"));
			}
		}

		/**
		 * To solve file input and connection port are connected at once
		 */
		private List<QuickFix> getQuickFixes() {
			// Offers to disconnect either port, since one source of the file is enough.
			InputPort connectioninputPort = getConnectionSelector().getInput();
			return Arrays.asList(
					new DisconnectQuickFix(connectioninputPort.getOpposite(), connectioninputPort),
					new DisconnectQuickFix(fileInputPort.getOpposite(), fileInputPort)
			);
		}
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return this.selector;
	}


	@Override
	public void setConnectionSelector(final ConnectionInformationSelector selector) {
		this.selector = selector;
	}
}
