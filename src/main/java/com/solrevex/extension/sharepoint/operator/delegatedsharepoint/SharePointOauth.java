/*
 * Runs a Microsoft Graph OAuth authorization-code flow for one tenant and app registration.
 * startOAuth returns the authorize URL to open, and the caller then passes the returned code to
 * endOAuth. endOAuth exchanges the code through SharePointAppClient.getAccessToken and stores the
 * access token, an absolute expiry and the refresh token in the fields. Both steps use the same
 * fixed redirect URI. The fields are the only state, shared by the flow methods, getToken and the
 * getters and setters.
 */
package com.solrevex.extension.sharepoint.operator.delegatedsharepoint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.sharepoint.client.SharePointAppClient;
import com.solrevex.extension.sharepoint.model.TokenResponse;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.time.Instant;

import static com.solrevex.extension.sharepoint.constants.SharePointConstants.AUTHORIZE_URL_PATTERN;
import static com.solrevex.extension.sharepoint.constants.SharePointConstants.DEFAULT_SCOPE;

/**
 * OAuth code-flow mechanism for Microsoft Graph. Client credentials and the obtained tokens are
 * Jackson properties so they can be stored and restored; the derived getToken and isOAuth2 are not
 * stored.
 */
public class SharePointOauth implements OAuthMechanism {
    @JsonProperty
    private String clientId;
    /**
     * Used only in the code exchange in endOAuth, not in the authorize URL.
     */
    @JsonProperty
    private String clientSecret;
    @JsonProperty
    private String tenantId;
    @JsonProperty
    private String accessToken;

    /**
     * Absolute expiry in epoch seconds, not a duration; null until endOAuth succeeds or a value is
     * set or restored.
     */
    @JsonProperty
    private Long expirationTime;
    @JsonProperty
    private String refreshToken;

    @Override
    public String startOAuth() {
        // Passes tenant, client ID, redirect URI and scope to AUTHORIZE_URL_PATTERN in that order,
        // so the pattern's placeholders must follow the same order.
        return String.format(AUTHORIZE_URL_PATTERN, tenantId, clientId, "https://oauth-redirect.example", DEFAULT_SCOPE);
    }

    @Override
    public String endOAuth(String code) {
        // Only null is rejected here: it returns a localized message without contacting the token
        // endpoint and leaves every field unchanged.
        if (code == null) {
            return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.oauth_dialog.empty_code.message");
        } else {
            try {
                // The redirect URI must equal the one in startOAuth, because the OAuth token
                // endpoint checks it against the authorization request.
                TokenResponse tokenResponse = SharePointAppClient.getAccessToken(tenantId, clientId, clientSecret, "https://oauth-redirect.example", code);
                accessToken = tokenResponse.getAccessToken();
                // expires_in is relative, so it is added to the current epoch second; with now at
                // 1,000 and expiresIn 3,600, expirationTime becomes 4,600.
                expirationTime = Instant.now().getEpochSecond() + tokenResponse.getExpiresIn();
                refreshToken = tokenResponse.getRefreshToken();
            } catch (IOException e) {
                // The exception message may hold the token endpoint's JSON error body. If it does
                // and it has error_description, that text is shown. Otherwise the raw message, or
                // the exception itself when it has none, is kept, and a parse failure is ignored.
                String errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
                // try to find the inner error message
                ObjectMapper mapper = new ObjectMapper();
                // For a message like {"error":"invalid_grant","error_description":"Code expired"},
                // the text "Code expired" is returned; plain text that is not JSON fails in
                // readTree and is returned as it is.
                try {
                    JsonNode errorMessageJson = mapper.readTree(errorMessage);
                    errorMessageJson = errorMessageJson.get("error_description");
                    if (errorMessageJson != null) {
                        errorMessage = errorMessageJson.asText();
                    }
                } catch (IOException ignored) {

                }
                // A non-null return signals failure; the token fields keep their previous values,
                // because they are assigned only after getAccessToken returns.
                return errorMessage;

            }
            // null tells the caller that the exchange succeeded and the tokens are stored.
            return null;
        }
    }

    @Override
    @JsonIgnore
    public String getToken() {
        // Returns the stored access token without comparing expirationTime to the current time.
        return accessToken;
    }

    @Override
    @JsonIgnore
    public boolean isOAuth2() {
        // Always true, so callers treat this mechanism as OAuth 2.
        return true;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpirationTime() {
        return expirationTime;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @JsonProperty
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @JsonProperty
    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @JsonProperty
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @JsonProperty
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @JsonProperty
    public void setExpirationTime(Long expirationTime) {
        this.expirationTime = expirationTime;
    }

    @JsonProperty
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Lets Jackson restore a stored instance through the annotated setters.
     */
    private SharePointOauth() {
    }

    /**
     * Builds an instance from existing state; with a token supplied, getToken returns it without
     * startOAuth or endOAuth being run.
     */
    public SharePointOauth(String clientId, String clientSecret, String tenantId, String accessToken, Long expirationTime, String refreshToken) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tenantId = tenantId;
        this.accessToken = accessToken;
        this.expirationTime = expirationTime;
        this.refreshToken = refreshToken;
    }
}
