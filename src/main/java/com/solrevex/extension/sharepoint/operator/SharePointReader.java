/*
 * Resolves the selected connection into connection details, opens a Graph content stream for the
 * configured SharePoint path, wraps it in a LazyLoadedBufferedStreamObject and delivers it on the
 * file port, then passes the connection on. The first path segment is used to look up the drive
 * and the rest is the item path below that drive's root. Authentication, Graph and I/O failures
 * are all turned into the user error from the download error supplier, which is tied to the path
 * as the user entered it.
 */
package com.solrevex.extension.sharepoint.operator;

import com.azure.core.exception.ClientAuthenticationException;
import com.microsoft.aad.msal4j.MsalServiceException;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.base.FileOutputRuleFactory;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.filebrowser.SharePointFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.SHAREPOINT_FILE_STORAGE;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;

/**
 * Downloads a file from sharepoint and delivers it as a lazily loaded file object.
 */
public class SharePointReader extends Operator implements ConnectionSelectionProvider {

    /**
     * Not final because setConnectionSelector can replace it; doWork reads the connection from
     * whichever selector is set when it runs.
     */
    private ConnectionInformationSelector connectionInformationSelector;
    private final OutputPort out = getOutputPorts().createPort("file");
    private static final String PARAMETER_FILE = "file";

    /**
     * Creates a new operator instance.
     *
     * @param description the operator description
     */
    public SharePointReader(OperatorDescription description) {
        super(description);
        getTransformer().addRule(FileOutputRuleFactory.create(out, SHAREPOINT_FILE_STORAGE));
        connectionInformationSelector = new ConnectionInformationSelector(this, TYPE);
        // The port transformation and connection check rules are added after the selector exists,
        // since both work from this operator's selector.
        ConnectionUtil.makePortTransformation(connectionInformationSelector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Opens the file stream and delivers the file object to the out port.
     * Throws an UserError to let SolreVex know of the error.
     */
    public void doWork() throws UserError {
        ConnectionInformation connection = connectionInformationSelector.getConnection();
        Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance()
                .injectValues(connection, this, false);
        // The raw parameter value, leading slashes included, is used for the error supplier and as
        // the file object's path; only getInputStream strips it.
        String path = getParameterAsString(PARAMETER_FILE);
        LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharePointErrorSupplier
                .getDefaultDownloadErrorSupplier(path, this);
        try {
            var inputStream = getInputStream(path, connectionDetails, downloadErrorSupplier);
            LazyLoadedBufferedStreamObject fileObject = new LazyLoadedBufferedStreamObject(inputStream,
                    path, downloadErrorSupplier);
            out.deliver(fileObject);
        } catch (MsalServiceException |ClientException| ClientAuthenticationException exception) {
            throw downloadErrorSupplier.get(exception);

        }
        // Reached only when delivery succeeded; on any mapped error the exception leaves before
        // the connection is passed on.
        ConnectionUtil.deliverConnection(connectionInformationSelector, connection);
    }

    protected InputStream getInputStream(String completePathOfFile,
                                         Map<String, String> connectionDetails,
                                         LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier) throws UserError {
        try{
            // Example: "//Documents/a/b.txt" becomes "Documents/a/b.txt", and the next line gives
            // "a/b.txt". With no slash at all, indexOf returns -1, so substring(0) keeps the whole
            // name as the item path.
            completePathOfFile = completePathOfFile.replaceFirst("^/*","");
            String filePath = completePathOfFile.substring(completePathOfFile.indexOf('/') + 1);

            SharePointAppClient appClient = SharePointAppClient.getClient(connectionDetails);
            GraphServiceClient<Request> graphClient = appClient.getGraphClient();

            String siteID = appClient.getSiteID();
            // The whole stripped path, drive segment included, is passed here, while the item
            // lookup below uses only the part after the first slash.
            String driveID = appClient.getDriveIDByPath(completePathOfFile, siteID);

            // requireNonNull fails right away with a NullPointerException if the site request
            // builder is null, instead of failing later in the chain.
            return Objects.requireNonNull(graphClient.sites().byId(siteID)).drives(driveID).root().itemWithPath
                    (filePath).content().buildRequest().get();
        } catch (IOException e) {
            throw downloadErrorSupplier.get(e);
        }

    }

    /**
     * Parameter types for file path
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // Connection parameters come first and the required, primary file parameter is appended
        // after them.
        List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(
                connectionInformationSelector);

        ParameterType type = new ParameterTypeRemoteFile(PARAMETER_FILE,
                "The filename of the file to download from the sharepoint.",
                new SharePointFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setPrimary(true);
        types.add(type);
        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionInformationSelector;
    }

    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.connectionInformationSelector = selector;
    }
}
