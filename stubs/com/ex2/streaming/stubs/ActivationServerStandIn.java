/*
 * STAND-IN for the activation server, which is a licence server: a small HTTP server on 127.0.0.1
 * at a free port, answering JSON on the paths that DeviceActivationClient calls. It does their real
 * work (one-time challenges, SHA256withECDSA checks with the device's public key, request ids,
 * recovery submissions) but always refuses the licence: it never answers "approved" and holds no
 * licence key. start() points the client at it through the system property ex2.activation.api.
 */
package com.ex2.streaming.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class ActivationServerStandIn {
    /** The device behind a registration, or behind a challenge that is still open. */
    private static final class Device {
        final String publicKeySpki;
        final String fingerprint;
        final String deviceCode;
        final String packageName;
        volatile String recoveryCode = "";
        Device(JSONObject body) {
            publicKeySpki = body.optString("publicKeySpki");
            fingerprint = body.optString("fingerprint");
            deviceCode = body.optString("deviceCode");
            packageName = body.optString("packageName");
        }
    }

    /** A one-time message to sign: for a new device, or for a registered request's action. */
    private static final class Challenge {
        final byte[] message = new byte[32];
        final Device device;
        final String requestId;
        final String action;
        Challenge(Device device, String requestId, String action) {
            RANDOM.nextBytes(message);
            this.device = device;
            this.requestId = requestId;
            this.action = action;
        }
    }

    /** An answer other than 200, with the error code that the client reports. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String error) { super(error); this.status = status; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static ActivationServerStandIn shared;

    private final HttpServer server;
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Device> requests = new ConcurrentHashMap<>();
    private final AtomicInteger calls = new AtomicInteger();

    private ActivationServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once and points DeviceActivationClient at it; later calls reuse it. */
    public static synchronized ActivationServerStandIn start() throws IOException {
        if (shared == null) {
            shared = new ActivationServerStandIn();
            System.setProperty("ex2.activation.api",
                    "http://127.0.0.1:" + shared.server.getAddress().getPort());
        }
        return shared;
    }

    /** How many requests the server has answered. */
    public int calls() { return calls.get(); }

    /** How many devices have registered. */
    public int registered() { return requests.size(); }

    /** The recovery code taken for a request, or "" when none was. */
    public String recoveryCode(String requestId) {
        Device device = requests.get(requestId);
        return device == null ? "" : device.recoveryCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        calls.incrementAndGet();
        int status = 200;
        JSONObject answer;
        try {
            answer = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = error("BAD_REQUEST");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String call, HttpExchange exchange) throws Exception {
        switch (call) {
            case "POST /v1/challenge":
                return issue(new Challenge(new Device(body(exchange)), null, "register"));
            case "POST /v1/register": {
                Challenge challenge = verified(body(exchange));
                if (challenge.requestId != null) throw invalidSignature();
                String requestId = UUID.randomUUID().toString();
                requests.put(requestId, challenge.device);
                return new JSONObject().put("requestId", requestId).put("status", "pending");
            }
            case "GET /v1/activation": {
                Device device = request(query(exchange, "id"));
                return new JSONObject().put("status", "pending")
                        .put("recoveryPending", !device.recoveryCode.isEmpty());
            }
            case "POST /v1/access-challenge": {
                JSONObject body = body(exchange);
                String requestId = body.optString("installationId");
                return issue(new Challenge(request(requestId), requestId, body.optString("action")));
            }
            case "POST /v1/recovery/redeem": {
                JSONObject body = body(exchange);
                Challenge challenge = verified(body);
                if (!"recovery-redeem".equals(challenge.action)) throw invalidSignature();
                String code = body.optString("code").trim();
                if (code.isEmpty()) throw new Refusal(400, "RECOVERY_CODE_INVALID");
                request(challenge.requestId).recoveryCode = code;
                return new JSONObject().put("ok", true);
            }
            default:
                throw new Refusal(404, "NOT_FOUND");
        }
    }

    private JSONObject issue(Challenge challenge) throws Exception {
        String id = UUID.randomUUID().toString();
        challenges.put(id, challenge);
        return new JSONObject().put("challengeId", id)
                .put("messageBase64", Base64.getEncoder().encodeToString(challenge.message));
    }

    /** Takes the named challenge (each answers once) and checks the device's signature over it. */
    private Challenge verified(JSONObject body) throws Exception {
        Challenge challenge = challenges.remove(body.optString("challengeId"));
        if (challenge == null) throw invalidSignature();
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(challenge.device.publicKeySpki))));
            verifier.update(challenge.message);
            if (verifier.verify(Base64.getDecoder().decode(body.optString("signatureDerB64")))) {
                return challenge;
            }
        } catch (Exception ignored) {
            // A key or signature that does not parse fails like a wrong signature
        }
        throw invalidSignature();
    }

    private Device request(String requestId) throws Refusal {
        Device device = requestId == null ? null : requests.get(requestId);
        if (device == null) throw new Refusal(404, "REQUEST_NOT_FOUND");
        return device;
    }

    private static Refusal invalidSignature() {
        return new Refusal(403, "CHALLENGE_SIGNATURE_INVALID");
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(HttpExchange exchange, String name) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }
}
