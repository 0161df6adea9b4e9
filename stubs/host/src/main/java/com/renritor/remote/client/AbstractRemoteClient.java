// Stand-in for the maker's remote client base: JSON calls to the Team server over HTTP.
package com.renritor.remote.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.security.exception.SMRefreshTokenExpiredException;

public abstract class AbstractRemoteClient {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final List<Consumer<Throwable>> exceptionHandlers = new CopyOnWriteArrayList<>();
    private static volatile boolean asyncMode;

    private final String apiUrl;
    @Nullable
    private final SMCredentialsProvider credentialsProvider;

    protected AbstractRemoteClient(String apiUrl, @Nullable SMCredentialsProvider credentialsProvider) {
        this.apiUrl = apiUrl;
        this.credentialsProvider = credentialsProvider;
    }

    public static void setRunRequestsInAsyncMode(boolean async) {
        asyncMode = async;
    }

    public static void addExceptionHandler(Consumer<Throwable> handler) {
        exceptionHandlers.add(handler);
    }

    protected String getApiUrl() {
        return apiUrl;
    }

    protected <T> T call(String method, Type resultType, Object... args) throws DBException {
        try {
            return doCall(method, resultType, args, true);
        } catch (DBException e) {
            for (Consumer<Throwable> handler : exceptionHandlers) {
                handler.accept(e);
            }
            throw e;
        }
    }

    private <T> T doCall(String method, Type resultType, Object[] args, boolean mayRefresh) throws DBException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiUrl + "/api/" + method))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(args)));
        SMCredentials credentials = credentialsProvider == null ? null : credentialsProvider.getActiveUserCredentials();
        if (credentials != null && credentials.getSmAccessToken() != null) {
            request.header("Authorization", "Bearer " + credentials.getSmAccessToken());
        }
        HttpResponse<String> response;
        try {
            response = asyncMode
                ? HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).get()
                : HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBException("Request '" + method + "' interrupted", e);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null && !(e instanceof java.io.IOException) ? e.getCause() : e;
            throw new DBException("Error calling " + apiUrl + ": " + (cause.getMessage() != null ? cause.getMessage() : cause), cause);
        }
        if (response.statusCode() == 200) {
            if (resultType == null || resultType == Void.class || resultType == void.class) {
                return null;
            }
            return GSON.fromJson(response.body(), resultType);
        }
        String code = null;
        String message = "HTTP " + response.statusCode();
        try {
            JsonElement body = JsonParser.parseString(response.body());
            if (body instanceof JsonObject error) {
                code = error.has("code") ? error.get("code").getAsString() : null;
                message = error.has("error") ? error.get("error").getAsString() : message;
            }
        } catch (Exception ignored) {
            // not a JSON error body
        }
        if ("token_expired".equals(code) && mayRefresh && credentialsProvider != null && credentials != null) {
            credentialsProvider.refreshSMSession();
            return doCall(method, resultType, args, false);
        }
        if ("refresh_token_expired".equals(code)) {
            throw new SMRefreshTokenExpiredException(message);
        }
        throw new DBException(message);
    }
}
