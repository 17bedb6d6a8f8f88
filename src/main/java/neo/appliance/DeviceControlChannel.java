/*
 * Opens a WebSocket from the device to the cloud's control path, admits itself with a bearer token
 * and a hello message, then holds the calling thread until the session ends. The connect loop and
 * the listener share three futures. `accepted` is set by a matching `hello.accepted`, `closed` by
 * close or error, and `pong` by each heartbeat reply. The connect loop waits on them in order:
 * handshake, hello send, acceptance, then repeated heartbeat waits. Each `config.available`
 * message received after acceptance runs the caller's callback.
 */
package neo.appliance;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds the outbound device control WebSocket and signals when new configuration is available. */
final class DeviceControlChannel {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceControlChannel.class);
    /**
     * Bounds each blocking step: the handshake, the hello send, the wait for acceptance, and each
     * ping send and pong wait.
     */
    private static final Duration HANDSHAKE_TIMEOUT = Duration.ofSeconds(10);
    /**
     * How long the loop waits quietly for a close before it sends a ping.
     */
    private static final Duration HEARTBEAT = Duration.ofSeconds(30);
    /**
     * Upper limit, in characters, on one reassembled text message: 131072.
     */
    private static final int MAX_MESSAGE = 128 * 1024;
    private final HttpClient http;
    private final URI endpoint;
    private final String credential;
    private final String version;

    DeviceControlChannel(HttpClient http, URI cloud, String credential, String version) {
        this.http = http;
        // An https cloud URI maps to wss and any other scheme to ws. The raw authority is kept,
        // but the cloud URI's own path and query are replaced by the fixed control path.
        endpoint = URI.create(("https".equals(cloud.getScheme()) ? "wss" : "ws")
                + "://" + cloud.getRawAuthority() + "/ws/device/v1/control");
        this.credential = credential;
        this.version = version;
    }

    /**
     * Blocks until the session ends. A close, failure or timeout is logged and the method returns
     * normally. Only an interrupt during one of the waits escapes, as InterruptedException.
     */
    void connect(String deviceId, Runnable commandAvailable) throws InterruptedException {
        ControlListener listener = new ControlListener(deviceId, commandAvailable);
        // The listener is attached at build time, so a reply that arrives right after the hello is
        // already captured.
        CompletableFuture<WebSocket> connecting = http.newWebSocketBuilder()
                .connectTimeout(HANDSHAKE_TIMEOUT)
                .header("Authorization", "Bearer " + credential)
                .buildAsync(endpoint, listener);
        // Stays null if the handshake never finished; the finally block uses that to choose
        // between aborting the socket and cancelling the pending connect.
        WebSocket socket = null;
        try {
            socket = connecting.get(HANDSHAKE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            // Map.of rejects null values, so a null deviceId or version throws a RuntimeException
            // here, and that is handled as a disconnect.
            Map<String, Object> hello = Map.of("type", "hello", "hello", Map.of(
                    "registrationKey", credential,
                 "deviceId", deviceId,
                 "deviceType", "appliance",
                 "deviceName", "Nilo Appliance",
                 "appVersion", version,
                 "capabilities", List.of()));
            socket.sendText(ManagementProtocol.JSON.toJson(hello), true)
                    .get(HANDSHAKE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            // Completes only on a `hello.accepted` whose deviceId matches. A rejection, a close or
            // an error fails it, and that surfaces as ExecutionException.
            listener.accepted.get(HANDSHAKE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            LOG.debug("Connect Appliance control channel [deviceId={}]", deviceId);
            // A normal close completes `closed` and ends the loop. An error completes it
            // exceptionally, so get throws ExecutionException.
            while (!listener.closed.isDone()) {
                try {
                    listener.closed.get(HEARTBEAT.toMillis(), TimeUnit.MILLISECONDS);
                } catch (TimeoutException heartbeatDue) {
                    // The future is replaced before the ping, so only a pong that arrives after
                    // this ping counts. The field is volatile because onPong runs on the client's
                    // thread.
                    listener.pong = new CompletableFuture<>();
                    socket.sendPing(ByteBuffer.allocate(0))
                            .get(HANDSHAKE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
                    // Passes on a pong or on a normal close. If neither comes within the handshake
                    // timeout, a TimeoutException ends the session.
                    CompletableFuture.anyOf(listener.pong, listener.closed)
                            .get(HANDSHAKE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
                }
            }
        } catch (ExecutionException | TimeoutException | RuntimeException failure) {
            LOG.debug("Appliance control channel disconnected [deviceId={}, outcome=reconnect]", deviceId, failure);
        } finally {
            // Even after a normal close the socket is aborted. If the connect was still pending
            // and cancel fails because it had already completed, the socket is aborted once it is
            // available.
            if (socket != null) {
                socket.abort();
            } else if (!connecting.cancel(true)) {
                connecting.thenAccept(WebSocket::abort);
            }
        }
    }

    /**
     * Reassembles text fragments, checks each message against the session state, and settles the
     * shared futures. The default onOpen requests the first message, and each later message is
     * requested explicitly.
     */
    private static final class ControlListener implements WebSocket.Listener {
        private final String deviceId;
        private final Runnable commandAvailable;
        private final StringBuilder pending = new StringBuilder();
        private final CompletableFuture<Void> accepted = new CompletableFuture<>();
        private final CompletableFuture<Void> closed = new CompletableFuture<>();
        private volatile CompletableFuture<Void> pong = new CompletableFuture<>();

        private ControlListener(String deviceId, Runnable commandAvailable) {
            this.deviceId = deviceId;
            this.commandAvailable = commandAvailable;
        }

        @Override
        public CompletableFuture<Void> onText(WebSocket socket, CharSequence data, boolean last) {
            try {
                // Compares the fragment with the room left in the buffer. For example, 131000
                // buffered characters leave room for 72, so a fragment of 100 is rejected.
                if (data.length() > MAX_MESSAGE - pending.length()) {
                    throw new IOException("Control message too large");
                }
                pending.append(data);
                if (last) {
                    Message message = ManagementProtocol.JSON.fromJson(pending.toString(), Message.class);
                    pending.setLength(0);
                    if (message == null || message.type() == null) {
                        throw new IOException("Invalid control message");
                    }
                    switch (message.type()) {
                        case "hello.accepted" -> {
                            // A missing deviceId in the reply also fails this check.
                            if (!deviceId.equals(message.deviceId())) {
                                throw new IOException("Control session identity mismatch");
                            }
                            accepted.complete(null);
                        }
                        case "hello.rejected" -> throw new IOException("Cloud rejected device control admission");
                        case "config.available" -> {
                            // A config notice that arrives before acceptance is treated as a
                            // protocol violation.
                            if (!accepted.isDone()) {
                                throw new IOException("Control session has not authenticated");
                            }
                            // Runs on the listener thread before the next request(1), so no
                            // further message is delivered until the callback returns.
                            commandAvailable.run();
                        }
                        default -> LOG.debug("Ignore unsupported Appliance control message [deviceId={}]", deviceId);
                    }
                }
                // Without this demand, the client delivers no more frames.
                socket.request(1);
            } catch (IOException | RuntimeException invalid) {
                // Calling onError fails both futures, which wakes connect; abort then drops the
                // connection.
                onError(socket, invalid);
                socket.abort();
            }
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Void> onPong(WebSocket socket, ByteBuffer message) {
            pong.complete(null);
            socket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Void> onClose(WebSocket socket, int statusCode, String reason) {
            // Has no effect once acceptance has completed, so it only fails a wait that is still
            // in progress.
            accepted.completeExceptionally(new IOException("Control session closed before acceptance"));
            closed.complete(null);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket socket, Throwable failure) {
            // completeExceptionally does nothing to futures that are already complete.
            accepted.completeExceptionally(failure);
            closed.completeExceptionally(failure);
        }
    }

    /**
     * Gson fills only these two fields; any other JSON members are ignored.
     */
    private record Message(String type, String deviceId) {}
}
