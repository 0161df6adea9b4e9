// Stand-in for the maker's events client: the signed-in session's websocket to the server's events.
package com.renritor.remote.event.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.model.websocket.event.WSOAuthCodeEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMCredentials;
import org.jkiss.dbeaver.model.auth.SMCredentialsProvider;
import org.jkiss.dbeaver.model.websocket.WSEventHandler;
import org.jkiss.dbeaver.model.websocket.event.WSEvent;
import org.jkiss.dbeaver.model.websocket.event.WSEventController;
import org.jkiss.dbeaver.model.websocket.event.WSObjectSettingsEvent;
import org.jkiss.dbeaver.model.websocket.event.WSProjectUpdateEvent;
import org.jkiss.dbeaver.model.websocket.event.WSTaskFinishedEvent;
import org.jkiss.dbeaver.model.websocket.event.WSUserDeletedEvent;
import org.jkiss.dbeaver.model.websocket.event.WSUserDisabledEvent;
import org.jkiss.dbeaver.model.websocket.event.WSUserSecretEvent;
import org.jkiss.dbeaver.model.websocket.event.WSWorkspaceConfigurationChangedEvent;
import org.jkiss.dbeaver.model.websocket.event.datasource.WSDataSourceEvent;
import org.jkiss.dbeaver.model.websocket.event.datasource.WSDatasourceFolderEvent;
import org.jkiss.dbeaver.model.websocket.event.datasource.WSNetworkProfileEvent;
import org.jkiss.dbeaver.model.websocket.event.permissions.WSSubjectPermissionEvent;
import org.jkiss.dbeaver.model.websocket.event.resource.WSResourceUpdatedEvent;
import org.jkiss.dbeaver.model.websocket.event.session.WSAbstractSessionEvent;
import org.jkiss.dbeaver.model.websocket.event.session.WSSocketConnectedEvent;

public class EventsClient implements WSEventController {

    private static final Log log = Log.getLog(EventsClient.class);
    private static final String HANDLERS_EXTENSION_POINT = "stubs.host.wsEventHandlers";
    private static final long RECONNECT_DELAY_SECONDS = 5;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static final Map<String, Class<? extends WSEvent>> EVENT_CLASSES = Map.ofEntries(
        Map.entry("cb_rm_project_added", WSProjectUpdateEvent.class),
        Map.entry("cb_rm_project_updated", WSProjectUpdateEvent.class),
        Map.entry("cb_rm_project_removed", WSProjectUpdateEvent.class),
        Map.entry("cb_datasource_created", WSDataSourceEvent.class),
        Map.entry("cb_datasource_updated", WSDataSourceEvent.class),
        Map.entry("cb_datasource_deleted", WSDataSourceEvent.class),
        Map.entry("cb_datasource_folder_changed", WSDatasourceFolderEvent.class),
        Map.entry("cb_network_profile_updated", WSNetworkProfileEvent.class),
        Map.entry("cb_user_secret_updated", WSUserSecretEvent.class),
        Map.entry("cb_task_finished", WSTaskFinishedEvent.class),
        Map.entry("cb_subject_permissions_updated", WSSubjectPermissionEvent.class),
        Map.entry("cb_oauth_code_received", WSOAuthCodeEvent.class),
        Map.entry("cb_session_expired", SessionEvent.class),
        Map.entry("cb_socket_connected", WSSocketConnectedEvent.class),
        Map.entry("cb_access_token_expired", SessionEvent.class),
        Map.entry("cb_object_settings_updated", WSObjectSettingsEvent.class),
        Map.entry("cb_object_settings_deleted", WSObjectSettingsEvent.class),
        Map.entry("cb_rm_resource_created", WSResourceUpdatedEvent.class),
        Map.entry("cb_rm_resource_updated", WSResourceUpdatedEvent.class),
        Map.entry("cb_rm_resource_deleted", WSResourceUpdatedEvent.class),
        Map.entry("cb_user_deleted", WSUserDeletedEvent.class),
        Map.entry("cb_user_disabled", WSUserDisabledEvent.class),
        Map.entry("cb_workspace_config_changed", WSWorkspaceConfigurationChangedEvent.class)
    );

    private static class SessionEvent extends WSAbstractSessionEvent {
    }

    private final URI socketUri;
    private final SMCredentialsProvider credentialsProvider;
    private final Map<String, List<WSEventHandler<WSEvent>>> handlers = new HashMap<>();
    private final Gson gson = new Gson();
    private final List<WSEvent> heldEvents = new ArrayList<>();
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final Job handlerJob = new Job("Handle server events") {
        {
            setSystem(true);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            for (Runnable task; (task = queue.poll()) != null; ) {
                task.run();
            }
            return Status.OK_STATUS;
        }

        @Override
        public boolean belongsTo(Object family) {
            return JOB_EVENT_HANDLER_FAMILY.equals(family);
        }
    };
    private final ScheduledExecutorService reconnector = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Events socket reconnect");
        thread.setDaemon(true);
        return thread;
    });
    private volatile WebSocket socket;
    private volatile boolean closed;
    private boolean paused;

    public EventsClient(@NotNull String apiUrl, @NotNull SMCredentialsProvider credentialsProvider) {
        this.socketUri = URI.create(apiUrl.replaceFirst("^http", "ws") + "/ws/events");
        this.credentialsProvider = credentialsProvider;
        loadHandlers();
    }

    public void start() {
        connect();
    }

    public void close() {
        closed = true;
        reconnector.shutdownNow();
        WebSocket current = socket;
        if (current != null) {
            current.sendClose(WebSocket.NORMAL_CLOSURE, "Signed out");
        }
    }

    @Override
    public synchronized void setPauseConnection(boolean pause) {
        paused = pause;
        if (!pause) {
            heldEvents.forEach(this::dispatch);
            heldEvents.clear();
        }
    }

    private void connect() {
        if (closed) {
            return;
        }
        WebSocket.Builder builder = HTTP.newWebSocketBuilder();
        SMCredentials credentials = credentialsProvider.getActiveUserCredentials();
        if (credentials != null && credentials.getSmAccessToken() != null) {
            builder.header("Authorization", "Bearer " + credentials.getSmAccessToken());
        }
        builder.buildAsync(socketUri, new SocketListener()).whenComplete((webSocket, error) -> {
            if (error != null) {
                log.debug("Events socket connection to " + socketUri + " failed: " + error.getMessage());
                scheduleReconnect();
            } else if (closed) {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Signed out");
            } else {
                socket = webSocket;
            }
        });
    }

    private void scheduleReconnect() {
        socket = null;
        if (!closed) {
            reconnector.schedule(this::connect, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private void receive(String message) {
        WSEvent event;
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String id = json.has("id") ? json.get("id").getAsString() : null;
            Class<? extends WSEvent> eventClass = id == null ? null : EVENT_CLASSES.get(id);
            if (eventClass == null) {
                log.debug("Unknown event '" + id + "' skipped");
                return;
            }
            event = gson.fromJson(json, eventClass);
        } catch (RuntimeException e) {
            log.error("Bad event message: " + message, e);
            return;
        }
        synchronized (this) {
            if (paused) {
                heldEvents.add(event);
                return;
            }
            dispatch(event);
        }
    }

    private void dispatch(WSEvent event) {
        for (WSEventHandler<WSEvent> handler : handlers.getOrDefault(event.getId(), List.of())) {
            queue.add(() -> {
                try {
                    handler.handleEvent(event);
                } catch (Exception e) {
                    log.error("Error handling server event " + event.getId(), e);
                }
            });
        }
        handlerJob.schedule();
    }

    @SuppressWarnings("unchecked")
    public void addHandler(@NotNull String eventId, @NotNull WSEventHandler<? extends WSEvent> handler) {
        handlers.computeIfAbsent(eventId, id -> new ArrayList<>()).add((WSEventHandler<WSEvent>) handler);
    }

    private void loadHandlers() {
        if (Platform.getExtensionRegistry() == null) {
            return;
        }
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(HANDLERS_EXTENSION_POINT)) {
            try {
                WSEventHandler<?> handler = (WSEventHandler<?>) element.createExecutableExtension("class");
                for (IConfigurationElement eventElement : element.getChildren("event")) {
                    addHandler(eventElement.getAttribute("id"), handler);
                }
            } catch (CoreException e) {
                log.error("Can't create event handler " + element.getAttribute("class"), e);
            }
        }
    }

    private class SocketListener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                receive(message);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            log.debug("Events socket closed (" + statusCode + "): " + reason);
            scheduleReconnect();
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            log.debug("Events socket error: " + error.getMessage());
            scheduleReconnect();
        }
    }
}
