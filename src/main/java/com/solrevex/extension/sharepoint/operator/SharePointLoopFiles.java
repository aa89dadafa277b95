package com.solrevex.extension.sharepoint.operator;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.extension.sharepoint.filebrowser.SharePointFileSystemView;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import okhttp3.Request;

import org.apache.commons.lang3.ArrayUtils;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;

/**
 * Iterates over all files in a SharePoint folder. If applicable, sub directories are included.
 */
public class SharePointLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

    public static final String PARAMETER_FOLDER = "folder";
    /**
     * delimiter used in SharePoint paths
     */
    public static final String DELIMITER = "/";
    private String filePath;
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, TYPE);

    public SharePointLoopFiles(OperatorDescription description) {
        super(description);
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    /**
     * Overwrite doWork method so that the connection is delivered again after the iteration.
     */
    @Override
    public void doWork() throws OperatorException {
        // The folder is read once per run; iterate strips its leading slashes when it starts at
        // the top level.
        filePath = getParameterAsString(PARAMETER_FOLDER);

        ConnectionInformation connectionInformation = selector.getConnection();
        // Running the base iteration may consume the connection, so it is kept first and handed on
        // again afterwards.
        super.doWork();

        // restore sharepoint connection again
        ConnectionUtil.deliverConnection(selector, connectionInformation);
    }

    /**
     * Removes the drive path from the String
     *
     * @return path without the drive path from the string
     */
    private String stripDrivePath(String fullpath) {
        // Splits only at the first slash: "Documents/a/b.csv" gives "a/b.csv", the part of the
        // path inside the drive. A path with no slash makes path[1] throw.
        String[] path = fullpath.split(DELIMITER, 2);
        return path[1];
    }

    /**
     * Iterates through all the files in a specified SharePoint folder
     * and runs doWork on each iteration step.
     */
    @Override
    protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
                           boolean recursive) throws OperatorException {
        if (currentParent == null) {
            // Leading slashes would otherwise leave an empty first segment where the drive name is
            // expected.
            filePath = filePath.replaceFirst("^/*", "");
            currentParent = filePath;
        }

        String[] path = ((String) currentParent).split(DELIMITER, 2);
        try {
            // The path needs a drive segment and at least one segment after it, for example
            // "Documents/Reports".
            if (path.length < 2) {
                throw new InvalidConfigurationException("Path provided was not correct:" + currentParent);
            }
            Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance()
                    .injectValues(selector.getConnection(), this, false);
            SharePointAppClient appClient = SharePointAppClient.getClient(connectionDetails);
            GraphServiceClient<Request> graphClient = appClient.getGraphClient();

            // Get the site and drive IDs
            String siteID = appClient.getSiteID();
            // The first segment names the drive; the rest is resolved relative to the drive root.
            String driveID = appClient.getDriveIDByPath(path[0], siteID);
            DriveRequestBuilder driveRequestBuilder = graphClient.sites(siteID).drives(driveID);

            processFilesAndFoldersRecursively(driveRequestBuilder, (String) currentParent, filter, recursive);
        } catch (IOException | ClientException | InvalidConfigurationException | OperatorException e) {
            // Configuration, I/O, Graph and nested operator errors all end up as the same user
            // error key.
            throw new UserError(this, e, "sharepoint.configuration_loop");
        }
    }

    /**
     * This method processes the files and folders recursively by
     * retrieving a list of paged items from the specified drive item and processing each item.
     * If the next page of items is available, it continues processing until all pages have been processed.
     */
    protected void processFilesAndFoldersRecursively(DriveRequestBuilder driveBuilder, String folderPath,
                                                   Pattern filter, boolean recursive) throws OperatorException {
        // The folder is looked up by path first, because its children are listed through its item
        // id.
        DriveItem folder = driveBuilder.root().itemWithPath(stripDrivePath(folderPath)).buildRequest().get();
        DriveItemCollectionPage items = driveBuilder.items(folder.id).children().buildRequest().get();
        do {
            Optional<List<DriveItem>> driveItems = Optional.ofNullable(items).map(BaseCollectionPage::getCurrentPage);
            if (driveItems.isPresent()) {
                for (DriveItem driveItem : driveItems.get()) {
                    executeSingleIteration(driveItem, folderPath, driveBuilder, filter, recursive);
                }
            }
            // A null page ends the loop, and otherwise each next-page link is followed until the
            // folder is fully listed.
            DriveItemCollectionRequestBuilder nextPage = (items == null) ? null : items.getNextPage();
            items = (nextPage == null) ? null : nextPage.buildRequest().get();

        } while (items != null);
    }

    /**
     * Execute a single iteration step by processing a DriveItem file and creating
     *  a LazyLoadedBufferedStreamObject for it.
     *  If the file is a folder, the method checks if recursive and extract files from them.
     */
    private void executeSingleIteration(DriveItem file, String folderPath, DriveRequestBuilder driveBuilder,
                                        Pattern filter, boolean recursive) throws OperatorException {
        // Folders are only walked into when recursion is on and never reach the filter themselves;
        // folderPath keeps the drive segment so the recursive call can strip it again.
        if (file.folder != null) {
            if (recursive) {
                processFilesAndFoldersRecursively(driveBuilder, folderPath + DELIMITER + file.name, filter, true);
            }
        } else {
            String path = stripDrivePath(folderPath) + DELIMITER + file.name;
            LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharePointErrorSupplier
                    .getDefaultDownloadErrorSupplier(path, this);
            // Only files that pass the filter are downloaded and reach the nested process.
            if (matchesFilter(filter, file.name, path, folderPath)) {
                LazyLoadedBufferedStreamObject object = new LazyLoadedBufferedStreamObject(
                        getInputStream(driveBuilder, path), path, downloadErrorSupplier);
                doWorkForSingleIterationStep(file.name, path, folderPath, object);
            }
        }
    }

    /**
     * Return the inputStream
     */
    private InputStream getInputStream(DriveRequestBuilder driveBuilder, String path) {
        return driveBuilder.root()
                .itemWithPath(path)
                .content()
                .buildRequest()
                .get();
    }


    /**
     * Regular parameters for iteration
     *
     * @return types
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // first: connection details, then subclass details, then base class parameters
        ArrayList<ParameterType> types = new ArrayList<>(
                ConnectionInformationSelector.createParameterTypes(selector));
        ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FOLDER,
                "The path to the folder",
                new SharePointFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setPrimary(true);
        // Lets this parameter point to a folder.
        type.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        types.add(type);
        List<ParameterType> superTypes = super.getParameterTypes();

        Iterator<ParameterType> superTypeIterator = superTypes.iterator();

        while (superTypeIterator.hasNext()) {
            ParameterType superType = superTypeIterator.next();
            // Subdirectories are handled by the recursive flag only, so the base class switch for
            // them is dropped.
            if ("iterate_over_subdirs".equals(superType.getKey())) {
                superTypeIterator.remove();
            }
            if ("iterate_over_files".equals(superType.getKey())) {
                // as we always include file results, we remove this parameter
                superTypeIterator.remove();
            }
        }

        // Base class parameters are added last, after the connection and folder parameters.
        types.addAll(superTypes);

        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.selector = selector;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Processes saved before the new connection management are treated as incompatible, so
        // older processes keep their earlier behavior.
        return ArrayUtils.add(super.getIncompatibleVersionChanges(),
                ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
    }
}
