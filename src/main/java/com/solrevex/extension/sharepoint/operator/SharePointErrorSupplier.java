/*
 * Turns an exception raised while accessing SharePoint into a UserError with a message key and,
 * where it helps, the affected file path. Graph service errors are sorted by searching the
 * exception message for known Graph error codes; client, authentication and I/O errors each get
 * their own key, and anything else gets a generic one.
 */
package com.solrevex.extension.sharepoint.operator;

import com.azure.core.exception.ClientAuthenticationException;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.io.IOException;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.GRAPH_ERROR_ACCESS_DENIED;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.GRAPH_ERROR_ITEM_NOT_FOUND;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.GRAPH_ERROR_NAME_ALREADY_EXISTS;

/**
 * Default download exception supplier for sharepoint that generate corresponding error according to the exception.
 */
public class SharePointErrorSupplier implements LazyLoadedBufferedStreamObject.DownloadErrorSupplier {

	public static final String INVALID_CONF = "sharepoint.invalid_connection_conf";

	public static final String FILE_NOT_FOUND = "sharepoint.request_reject.not_found";

	private static final String AUTH_ERROR = "sharepoint.request_auth";

	private static final String FILE_READ_ERROR = "sharepoint.read_failed";

	private static final String ACCESS_DENIED = "sharepoint.request_rejected.access_denied";

	private static final String FILE_ALREADY_EXISTS = "sharepoint.request_rejected.file_already_exists";

	private static final String SHAREPOINT_OPERATOR_ERROR = "sharepoint.error_occurred";

	/**
	 * Path shown in file-related messages, as given by the caller; for example, the delete
	 * operator passes the resource id after stripping leading slashes.
	 */
	private final String filePath;
	private final Operator operator;


	/**
	 * Instances are created through getDefaultDownloadErrorSupplier.
	 */
	SharePointErrorSupplier(String filePath, Operator operator) {
		this.filePath = filePath;
		this.operator = operator;
	}

	public static LazyLoadedBufferedStreamObject.DownloadErrorSupplier getDefaultDownloadErrorSupplier(String filePath, Operator operator) {
		return new SharePointErrorSupplier(filePath, operator);
	}

	@Override
	public UserError get(Throwable cause) {
		// GraphServiceException is tested before ClientException, its superclass in the Graph SDK,
		// so service errors reach the specific message keys.
		if (cause instanceof GraphServiceException) {
			if (cause.getMessage() == null) {
				return new UserError(operator, cause, SHAREPOINT_OPERATOR_ERROR, "");
			} else if (cause.getMessage().contains(GRAPH_ERROR_ITEM_NOT_FOUND)) {
				return new UserError(operator, cause, FILE_NOT_FOUND, filePath);
			} else if (cause.getMessage().contains(GRAPH_ERROR_ACCESS_DENIED)) {
				return new UserError(operator, cause, ACCESS_DENIED, filePath);
			} else if (cause.getMessage().contains(GRAPH_ERROR_NAME_ALREADY_EXISTS)) {
				return new UserError(operator, cause, FILE_ALREADY_EXISTS, filePath);
			}
		} else if (cause instanceof ClientException) {
			return new UserError(operator, cause, INVALID_CONF, "");
		} else if (cause instanceof ClientAuthenticationException) {
			return new UserError(operator, cause, AUTH_ERROR, filePath);
		} else if (cause instanceof IOException) {
			// This key takes two arguments, the file path and an empty string.
			return new UserError(operator, cause, FILE_READ_ERROR, filePath, "");
		}
		// Also reached by a GraphServiceException whose message contains none of the three known
		// codes.
		return new UserError(operator, cause, SHAREPOINT_OPERATOR_ERROR, "");
	}
}
