package neo.appliance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/** Reads and writes size-limited management envelopes that each carry one operation. */
final class ManagementProtocol {
    static final Gson JSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();
    static final int MESSAGE_LIMIT = 8192;

    private ManagementProtocol() {}

    record Request(String operation, JsonObject fields) {
        String string(String name) {
            JsonElement value = fields.get(name);
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Missing or invalid field: " + name);
            }
            return value.getAsString();
        }

        String optionalString(String name) {
            JsonElement value = fields.get(name);
            return value == null || value.isJsonNull() ? null : string(name);
        }

        byte[] data(String name) {
            return Base64.getDecoder().decode(string(name));
        }

        UUID uuid(String name) {
            String value = string(name);
            UUID identifier = UUID.fromString(value);
            if (!identifier.toString().equalsIgnoreCase(value)) {
                throw new IllegalArgumentException("Invalid UUID field: " + name);
            }
            return identifier;
        }
    }

    /** Parses a UTF-8 JSON body that must hold exactly one operation with an object of fields. */
    static Request read(byte[] body) throws IOException {
        if (body.length < 1 || body.length > MESSAGE_LIMIT) {
            throw new IOException("Invalid management body size");
        }
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        JsonObject envelope = JSON.fromJson(text, JsonObject.class);
        if (envelope == null || envelope.size() != 1) {
            throw new IllegalArgumentException("Expected one management operation");
        }
        Map.Entry<String, JsonElement> first = envelope.entrySet().iterator().next();
        if (!first.getValue().isJsonObject()) {
            throw new IllegalArgumentException("Expected management operation fields");
        }
        return new Request(first.getKey(), first.getValue().getAsJsonObject());
    }

    record CloudIdentity(String user, String tenant, String displayName, String organization) {
        CloudIdentity {
            if (user == null || tenant == null || displayName == null || organization == null) {
                throw new IllegalArgumentException("Incomplete Cloud identity");
            }
        }
    }

    static byte[] write(JsonObject reply) throws IOException {
        byte[] body = JSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        if (body.length > MESSAGE_LIMIT) {
            throw new IOException("Management reply exceeds body limit");
        }
        return body;
    }

    static JsonObject reply(String type) {
        return reply(type, Map.of());
    }

    static JsonObject reply(String type, Map<String, ?> fields) {
        JsonObject envelope = new JsonObject();
        envelope.add(type, JSON.toJsonTree(fields));
        return envelope;
    }

    static byte[] signingPayload(String operation, byte[] challenge) {
        byte[] prefix = ("example.nilo.appliance/v1/" + operation + "\u0000")
                .getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(prefix.length + challenge.length).put(prefix).put(challenge).array();
    }
}
