/*
 * Lists a SharePoint site's content through a Graph client for a file chooser. The connection is
 * built lazily. The operator's selected connection has values injected, SharePointAppClient turns
 * those into a Graph client, and that client is kept until close. getFiles picks what to list from
 * the path depth. "/" lists drives and lists, "" lists only lists, "/Drive" lists the drive root,
 * and deeper paths first resolve the folder's item id. Every listing follows next-page links until
 * none are left.
 */
package com.solrevex.extension.sharepoint.filebrowser;

import com.microsoft.graph.models.BaseItem;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents the SharePoint file browser to list the files and folders.
 */
public class SharePointFileBrowser implements AutoCloseable {

    /**
     * The operator passed in must implement ConnectionSelectionProvider, or the constructor's cast
     * throws ClassCastException.
     */
    private ConnectionInformationSelector selector;
    private ConnectionInformation connection;
    private SharePointAppClient appClient;
    private GraphServiceClient<Request> graphClient;
    /**
     * Held weakly, so operator.get() can return null once the operator is collected. That null is
     * then passed to the value injection.
     */
    private final WeakReference<Operator> operator;
    /**
     * Taken only by checkIfParentExists.
     */
    private final Object lock = new Object();
    private static final char DELIMITER = '/';

    /**
     * Constructor
     */
    public SharePointFileBrowser(Operator op) {
        this.operator = new WeakReference<>(op);
        selector = ((ConnectionSelectionProvider) op).getConnectionSelector();
    }

    @Override
    public void close() {
        // Clearing graphClient makes isConnected false, so the next getFiles builds a new
        // connection.
        if (graphClient != null) {
            graphClient = null;
            connection = null;
        }
    }

    /**
     * Each call fetches fresh connection details and replaces both clients.
     */
    protected void initSharePointConnection() throws UserError, IOException {
        appClient = SharePointAppClient.getClient(getConnectionDetails());
        graphClient = appClient.getGraphClient();
    }

    public Map<String, String> getConnectionDetails() throws UserError{
        // The connection is read again from the selector on every call, so a changed selection
        // takes effect on the next connect.
        connection = selector.getConnection();
        return ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator.get(), false);
    }

    public char getDelimiterChar() {
        return DELIMITER;
    }

    public String getDelimiter() {
        return String.valueOf(getDelimiterChar());
    }

    /**
     * Does a purely local path check with no Graph call, and returns false while unconnected.
     * "/a/b" has parent "/a" and gives true; "a" has no parent and gives false.
     */
    public boolean checkIfParentExists(String path) {
        if (!isConnected()) {
            return false;
        }
        synchronized (lock) {
            Path value = Paths.get(path);
            return Optional.ofNullable(value)
                    .map(Path::getParent)
                    .map(Path::toString)
                    .map(parentPath -> !parentPath.isEmpty())
                    .orElse(false);
        }
    }

    public boolean isConnected() {
        return graphClient != null;
    }

    public ConnectionInformation getConnection() {
        return connection;
    }

    public List<SharePointFile> getFiles(String normalizedPathName) throws InvalidConfigurationException, UserError, IOException {
        if (!this.isConnected()) {
            this.initSharePointConnection();
        }
        String siteID = appClient.getSiteID();
        // The root shows drives and lists together. The path is blanked so that the items are
        // named "/Name".
        if (getDelimiter().equals(normalizedPathName)) {
            normalizedPathName = "";
            List<SharePointFile> listDrives = listDrives(siteID, normalizedPathName);
            List<SharePointFile> listContent = listLists(siteID, normalizedPathName);
            return Stream.concat(listDrives.stream(), listContent.stream()).collect(Collectors.toList());

        } else if (normalizedPathName.isEmpty()) {
            return listLists(siteID, normalizedPathName);
        } else {
            // Leading slashes are dropped before counting segments. "/Docs" gives one segment and
            // lists the drive root, while "/Docs/Reports" gives two and lists that folder's
            // children.
            String drivePath = normalizedPathName.replaceFirst("^/*", "");
            String[] splits = drivePath.split("/");
            if (splits.length <= 1) {
                // Receives the path with its slashes still in place, and strips them itself.
                return getDriveItems(siteID, normalizedPathName);
            } else {
                return getChildrenByItemID(siteID, drivePath);
            }
        }
    }

    private List<SharePointFile> getChildrenByItemID(String siteId, String drivePath) {

        // The first segment is the drive name, and the rest is resolved inside that drive.
        String driveName = drivePath.substring(0, drivePath.indexOf("/"));
        String driveId = appClient.getDriveIDByPath(driveName,siteId);
        String itemId = getItemIdByPath(driveId, driveName, drivePath);
        LinkedList<Option> requestOptions = new LinkedList<>();
        // Limits the answer to the fields getSharePointFile reads, plus folder.
        requestOptions.add(new QueryOption("select", "name,lastModifiedDateTime,size,file,folder"));
        // Only the first page is fetched here; further pages are followed by the iteration below.
        DriveItemCollectionPage driveItemCollectionPage = graphClient.drives(driveId).items(itemId)
                .children().buildRequest(requestOptions).get();

        // The items keep the leading '/' of the path they were listed under.
        return iterateOverDriveItemCollectionAndGetFiles(DELIMITER + drivePath, driveItemCollectionPage);

    }

    /**
     * Fetches the first page of the site's drives, then keeps requesting getNextPage until it is
     * null, adding each page's items in order.
     */
    private List<SharePointFile> listDrives(String siteID, String normalizedPathName) {
        DriveCollectionPage driveCollectionPage = graphClient.sites().byId(siteID).drives().buildRequest().get();
        List<SharePointFile> sharePointFiles = new ArrayList<>();
        do {
            List<Drive> drives = driveCollectionPage.getCurrentPage();
            sharePointFiles.addAll(drives.stream()
                    .map(drive -> getSharePointFile(drive, normalizedPathName))
                    .collect(Collectors.toList()));

            DriveCollectionRequestBuilder builder = driveCollectionPage.getNextPage();
            driveCollectionPage = builder == null ? null : builder.buildRequest().get();

        } while (driveCollectionPage != null);

        return sharePointFiles;
    }

    /**
     * Pages through the site's lists the same way listDrives does. These come out as
     * non-directories.
     */
    private List<SharePointFile> listLists(String siteID, String normalizedPathName) {
        ListCollectionPage listCollectionPage = graphClient.sites().byId(siteID).lists().buildRequest().get();
        List<SharePointFile> sharePointFiles = new ArrayList<>();
        do {
            List<com.microsoft.graph.models.List> lists = listCollectionPage.getCurrentPage();
            sharePointFiles.addAll(lists.stream()
                    .map(list -> getSharePointFile(list, normalizedPathName))
                    .collect(Collectors.toList()));

            ListCollectionRequestBuilder builder = listCollectionPage.getNextPage();
            listCollectionPage = (builder == null) ? null : builder.buildRequest().get();

        } while (listCollectionPage != null);
        return sharePointFiles;
    }

    private List<SharePointFile> getDriveItems(String siteId, String normalizedPathName) {

        // The drive id is looked up by name for this site. The items are then prefixed with "/"
        // plus that name.
        String driveName = normalizedPathName.replaceFirst("^/*", "");
        String driveId = appClient.getDriveIDByPath(driveName, siteId);
        DriveItemCollectionPage driveItemCollectionPage = graphClient.sites().byId(siteId).drives(driveId).root().children().buildRequest().get();
        return iterateOverDriveItemCollectionAndGetFiles(DELIMITER + driveName, driveItemCollectionPage);

    }

    @NotNull
    private List<SharePointFile> iterateOverDriveItemCollectionAndGetFiles(String normalizedPathName, DriveItemCollectionPage driveItemCollectionPage) {
        List<SharePointFile> sharePointFiles = new ArrayList<>();
        do {
            List<DriveItem> driveList = driveItemCollectionPage.getCurrentPage();
            sharePointFiles.addAll(driveList.stream()
                    .map(driveItem -> getSharePointFile(driveItem, normalizedPathName))
                    .collect(Collectors.toList()));

            DriveItemCollectionRequestBuilder builder = driveItemCollectionPage.getNextPage();
            driveItemCollectionPage = (builder == null) ? null : builder.buildRequest().get();

        } while (driveItemCollectionPage != null);
        return sharePointFiles;
    }

    private String getItemIdByPath(String driveId, String driveName, String drivePath) {

        // Strips the drive name and its '/': with "Docs", "Docs/Reports/Q1" becomes "Reports/Q1",
        // which is looked up relative to the drive root.
        drivePath = drivePath.substring(driveName.length() + 1);
        LinkedList<Option> requestOptions = new LinkedList<>();
        requestOptions.add(new QueryOption("select", "id"));
        DriveItem driveItem = graphClient.drives(driveId).root().itemWithPath(drivePath).buildRequest(requestOptions).get();
        return driveItem.id;

    }

    private SharePointFile getSharePointFile(BaseItem item, String normalizedPathName) {
        // Builds "%s/%s". With an empty parent, "Name" becomes "/Name"; with "/Docs" it becomes
        // "/Docs/Name".
        String pathPattern = new StringBuilder("%s").append(DELIMITER).append("%s").toString();
        // The message is built through a supplier, so the formatting only runs when FINE is
        // enabled.
        LogService.getRoot().log(Level.FINE, () -> "Path name is " + String.format(pathPattern, normalizedPathName, item.name) + "  and ID is " + item.id);
        SharePointFile sharePointFile = null;
        // At the root, drives are flagged as directories and SharePoint lists are not.
        if (normalizedPathName.equals("")) {
            boolean directoryProperty = true;
            if (item instanceof com.microsoft.graph.models.List)
                directoryProperty = false;
            sharePointFile = new SharePointFile(String.format(pathPattern, normalizedPathName, item.name), directoryProperty);
        } else {
            // An item is built only when the parent path contains '/'; getFiles lists drive items
            // under paths that start with '/', so every item is built.
            if (normalizedPathName.contains("/")) {
                DriveItem driveItem = (DriveItem) item;
                // An item counts as a directory when it has no file facet.
                sharePointFile = new SharePointFile(String.format(pathPattern, normalizedPathName, item.name), Optional.ofNullable(driveItem.file).isEmpty());
                // Graph gives the time in epoch seconds, and the file expects milliseconds, so
                // 1700000000 becomes 1700000000000. Any sub-second part is lost.
                sharePointFile.setLastModified(driveItem.lastModifiedDateTime.toEpochSecond() * 1000);
                sharePointFile.setSizeInBytes(driveItem.size);
            }
        }
        return sharePointFile;
    }
}
