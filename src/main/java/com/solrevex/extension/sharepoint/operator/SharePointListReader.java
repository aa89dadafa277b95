package com.solrevex.extension.sharepoint.operator;

import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.models.ColumnDefinition;
import com.microsoft.graph.models.ListItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ColumnDefinitionCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListItemCollectionPage;
import com.microsoft.graph.requests.ListItemCollectionRequestBuilder;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.base.FileOutputRuleFactory;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.filebrowser.SharePointFileSystemView;
import com.solrevex.extension.sharepoint.utils.DataTypeCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.ATTACHMENTS_COLUMN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.SHAREPOINT_FILE_STORAGE;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.TYPE;

/**
 * Reads and parses a sharepoint list and delivers its contents as a table object after type
 * detection.
 */
public class SharePointListReader extends Operator implements ConnectionSelectionProvider {

    private ConnectionInformationSelector connectionInformationSelector;
    private final OutputPort out = getOutputPorts().createPort("list");
    private static final String PARAMETER_LIST = "list";

    public SharePointListReader(OperatorDescription description) {
        super(description);
        getTransformer().addRule(FileOutputRuleFactory.create(out, SHAREPOINT_FILE_STORAGE));
        connectionInformationSelector = new ConnectionInformationSelector(this, TYPE);
        ConnectionUtil.makePortTransformation(connectionInformationSelector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Call the parsing function to create a table, delivers an IOTable to the out port.
     * Throws an UserError to let SolreVex know of the error.
     */
    public void doWork() throws UserError {
        ConnectionInformation connection = connectionInformationSelector.getConnection();
        Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance()
                .injectValues(connection, this, false);
        String listName = getParameterAsString(PARAMETER_LIST);
        // Leading slashes are stripped so a path picked in the file browser, such as "/Tasks",
        // resolves to the same list name "Tasks".
        listName = listName.replaceFirst("^/*","");
        {

            LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharePointErrorSupplier
                    .getDefaultDownloadErrorSupplier(listName, this);

            try {
                SharePointAppClient appClient = SharePointAppClient.getClient(connectionDetails);
                GraphServiceClient<Request> graphClient = appClient.getGraphClient();

                String siteID = appClient.getSiteID();


                LinkedList<Option> requestOptions = new LinkedList<>();

                String listID = appClient.getListID(siteID, listName);

                //col name and types select only editable / custom columns
                ColumnDefinitionCollectionPage columnPage = graphClient.sites(siteID).lists(listID).columns().buildRequest()
                        .get();
                List<ColumnDefinition> columnContents = new ArrayList<>(columnPage.getCurrentPage());
                // Follows the next-page links, so columns past the first page are kept too.
                while (columnPage.getNextPage() != null) {
                    columnPage = columnPage.getNextPage().buildRequest().get();
                    columnContents.addAll(columnPage.getCurrentPage());
                }

                // Only writable columns in the "Custom Columns" group are kept; this filter must
                // stay identical to the one in retrieveColumnNames, or types and names no longer
                // line up by index.
                List<ColumnDefinition> selectedColumns = getColumns(columnContents);

                // One type per selected column, in the same order as the names, because the row
                // writer pairs names and types by position.
                List<Column.TypeId> columnTypes = assignColumnTypes(selectedColumns);

                List<String> columnNames = retrieveColumnNames(columnContents);
                // An immutable copy, so the select clause and the table header are built from the
                // same fixed list.
                List<String> finalColumnNames = List.copyOf(columnNames);

                String selectFields = String.join(",", finalColumnNames);
                // Expands each item's fields but only selects the chosen columns, e.g.
                // "fields($select=Title,Amount)", which keeps the payload limited to what becomes
                // table columns.
                requestOptions.add(new QueryOption("$expand", "fields($select=" + selectFields + ")"));
                // Returns only the first page; createTable follows the next-page links for the
                // rest.
                ListItemCollectionPage items = graphClient.sites(siteID).lists(listID).items().buildRequest(
                        requestOptions).get();

                Table table = createTable(items, finalColumnNames, columnTypes);
                IOTable ioTable = new IOTable(table);


                out.deliver(ioTable);

            } catch (IOException | ClientException e) {
                // IOExceptions and Graph errors, such as an unknown list, are turned into a user
                // error tied to this list name.
                throw downloadErrorSupplier.get(e);
            }
        }
    }

    /**
     * Parameter types for the list name
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(
                connectionInformationSelector);
        ParameterType type = new ParameterTypeRemoteFile(PARAMETER_LIST,
                "The name of the list to download from the sharepoint.",
                new SharePointFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setPrimary(true);
        types.add(type);
        return types;
    }


    /**
     * Returns the connection information.
     */
    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionInformationSelector;
    }

    /**
     * Sets the connection information entry.
     */
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        this.connectionInformationSelector = selector;
    }

    /**
     * returns a list of the names of the custom columns of the sharepoint list
     * @param columnContents Json list of ColumnDefinitions of a sharepoint list
     */
    @NotNull
    private List<String> retrieveColumnNames(List<ColumnDefinition> columnContents) {
        // Uses the same filter as getColumns, so the name at index i always belongs to the column
        // typed at index i.
        return columnContents.stream()
                .filter(t -> Boolean.FALSE.equals(t.readOnly) && "Custom Columns".equals(t.columnGroup))
                .map(entry -> entry.name).collect(Collectors.toList());
    }

    /**
     * returns a filtered list of the columns of the sharepoint list
     * @param columnContents Json list of ColumnDefinitions of a sharepoint list
     */
    private List<ColumnDefinition> getColumns(List<ColumnDefinition> columnContents) {
        return columnContents.stream()
                .filter(t -> Boolean.FALSE.equals(t.readOnly) && "Custom Columns".equals(t.columnGroup))
                .collect(Collectors.toList());

    }

    /**
     * Creates a table with the columnNames and columnTypes of the list
     * @param items  Json list of the items in a sharepoint list
     * @param columnNames list of the columnNames retrieved from the Sharepoint List
     * @param columnTypes list of the columnTypes retrieved from the Sharepoint List
     */
    private Table createTable(ListItemCollectionPage items, List<String> columnNames,
                              List<Column.TypeId> columnTypes) {
        Table table;
        // All three inputs are required; a null argument is rejected with an
        // IllegalArgumentException rather than producing an empty table.
        if (items != null && columnNames != null && columnTypes != null) {
            // The final argument switches off the writer's extra checks on the values it is given.
            MixedRowWriter writer = Writers.mixedRowWriter(columnNames, columnTypes, false);
            // Every page is written into one writer, so a list split over several pages becomes a
            // single table.
            do {

                Optional.ofNullable(items).map(BaseCollectionPage::getCurrentPage)
                        .ifPresent(listItems -> setTableValues(listItems, columnNames, columnTypes, writer));
                var nextPage = items.getNextPage();
                // Fetches the next page synchronously; the loop ends only when no next-page link
                // is left.
                items = (nextPage == null) ? null : nextPage.buildRequest().get();
            } while (items != null);
            table = writer.create();
        } else {
            throw new IllegalArgumentException("Items, columnNames, and columnTypes must not be null");
        }
        return table;
    }

    /**
     * Iterates through the ListItems and adds data to the RowWriter correspondingly.
     */
    private void setTableValues(List<ListItem> listItems, List<String> columnNames, List<Column.TypeId> columnTypes,
                                MixedRowWriter writer) {
        listItems.forEach(listItem -> {
            // Each list item starts a new row before any cell is set, so row count equals item
            // count across all pages.
            writer.move();
            IntStream.range(0, columnNames.size()).forEach(i -> {
                Object actualObj = listItem.fields.additionalDataManager().get(columnNames.get(i));
                Column.TypeId type = columnTypes.get(i);
                // A missing field is written as an empty string in a text column and as a missing
                // value in the others instead of being skipped, so each cell of the row is still
                // set. Text and choice cells keep their text; number and date cells are parsed.
                Object parsedValue = (actualObj == null) ? (type == Column.TypeId.TEXT ? "" : null)
                        : (type == Column.TypeId.TEXT || type == Column.TypeId.NOMINAL)
                        ? ((JsonElement) actualObj).getAsString() : parseValue(actualObj);
                // Numbers are passed as a primitive double so the numeric overload of set is
                // called, a missing number as NaN; every other value goes through the object
                // overload.
                if (parsedValue instanceof Number) {
                    writer.set(i, ((Number) parsedValue).doubleValue());
                } else if (type == Column.TypeId.REAL) {
                    writer.set(i, Double.NaN);
                } else {
                    writer.set(i, parsedValue);
                }
            });
            }
        );
    }

    /**
     * Checks the value for integer, double and Instant
     * and returns the parsed value
     */
    private Object parseValue(Object actualObj) {
        // The Graph client delivers field values as JSON elements; they are read as strings and
        // then parsed.
        String value = ((JsonElement) actualObj).getAsString();
        // The order matters: integer is tried before double and date so that "42" stays an Integer
        // and not 42.0.
        if (DataTypeCheck.isInteger(value)) {
            return Integer.parseInt(value);
        } else if (DataTypeCheck.isDouble(value)) {
            return Double.parseDouble(value);
        } else if(DataTypeCheck.isDate(value)){
            return Instant.parse(value);
        } else {
            return value;
        }
    }

    /**
     * assigns column types according to the values of the JSON list of columns
     * @return ColumnTypes List
     */
    private List<Column.TypeId> assignColumnTypes(List<ColumnDefinition> selectedColumns) {
        List<Column.TypeId> columnTypes = new ArrayList<>();

        for (ColumnDefinition col : selectedColumns) {
            // Text columns and the "Attachments" column become TEXT; any column of a type not
            // handled below also falls back to TEXT.
            if (col.text != null || col.displayName.equals(ATTACHMENTS_COLUMN)) {
                columnTypes.add(Column.TypeId.TEXT);
            } else if (col.dateTime != null) {
                columnTypes.add(Column.TypeId.DATE_TIME);
            } else if (col.number != null) {
                // Number columns are real, so decimal values keep their fraction.
                columnTypes.add(Column.TypeId.REAL);
            } else if (col.choice != null) {
                columnTypes.add(Column.TypeId.NOMINAL);
            } else {
                columnTypes.add(Column.TypeId.TEXT);
            }
        }

        return columnTypes;
    }

}
