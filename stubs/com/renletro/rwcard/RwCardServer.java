package com.renletro.rwcard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the card-writing server (a server that commands other machines; it can't be had
 * here), on 127.0.0.1, speaking RwCard's protocol under {@code /!RW/MESSAGE/~java/CmdMessage.}:
 * {@code access} admits a terminal whose accessCode is the one the server was started with (head
 * code "0", otherwise "-1"); {@code send} answers the terminal's poll with the next command that
 * waits, or holds it WAIT_MILLIS and answers an empty body; {@code reply} takes the terminal's
 * answer to a command, which the server prints and keeps in {@link #replies}. A command is
 * {@code NAME[:ARG]}: MESSAGE:text, CONNECT, LIST_CARD, CONNECT_CARD, APDU:apdu,apdu,...,
 * DISCONNECT_CARD, DISCONNECT; the card commands name the first reader of the last LIST_CARD answer.
 * Run: {@code RwCardServer PORT AUTHCODE [COMMAND]...} (the commands wait from the start).
 */
public class RwCardServer {
    private static final String PATH = "/!RW/MESSAGE/~java/CmdMessage.";
    static final long WAIT_MILLIS = 10 * 1000;
    private final String authCode;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /** The terminal's answers to commands, in arrival order. */
    public final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private volatile String reader = "";
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        RwCardServer s = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("  [rw server] on http://127.0.0.1:" + s.port() + "/");
    }

    public static RwCardServer start(int port, String authCode, String... commands) throws IOException {
        RwCardServer s = new RwCardServer(port, authCode);
        s.commands.addAll(Arrays.asList(commands));
        return s;
    }

    private RwCardServer(int port, String authCode) throws IOException {
        this.authCode = authCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RwCardServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Queues a command for the terminal's next poll. */
    public void send(String command) {
        commands.add(command);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = "";
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject head = request.getJSONObject("head");
            if (path.equals(PATH + "access")) {
                boolean admitted = authCode.equals(head.optString("accessCode"));
                answer = message("CLIENT_ACCESS", head.optString("id"), admitted ? "0" : "-1", new JSONObject()).toString();
            } else if (path.equals(PATH + "send")) {
                String command = commands.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
                answer = command == null ? "" : command(command).toString();
            } else if (path.equals(PATH + "reply")) {
                replied(request);
                answer = message(head.optString("command"), head.optString("id"), "0", new JSONObject()).toString();
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject command(String command) throws JSONException {
        int colon = command.indexOf(':');
        String name = colon < 0 ? command : command.substring(0, colon);
        String arg = colon < 0 ? "" : command.substring(colon + 1);
        JSONObject body = new JSONObject();
        if (name.equals("MESSAGE")) {
            body.put("message", arg);
        } else if (name.endsWith("_CARD") && !name.equals("LIST_CARD") || name.equals("APDU")) {
            body.put("reader", reader);
        }
        if (name.equals("APDU")) {
            body.put("apdu", new JSONArray(Arrays.asList(arg.split(","))));
        }
        System.out.println("  [rw server] sends " + command);
        return message(name, "cmd-" + nextId++, null, body);
    }

    private void replied(JSONObject reply) throws JSONException {
        JSONObject head = reply.getJSONObject("head");
        Object body = reply.opt("body");
        if (head.optString("command").equals("LIST_CARD") && body instanceof JSONArray) {
            reader = ((JSONArray) body).optString(0, "");
        }
        System.out.println("  [rw server] reply " + head.optString("command") + " " + head.opt("code") + " "
                + head.optString("message") + " " + body);
        replies.add(reply);
    }

    private static JSONObject message(String command, String id, String code, JSONObject body) throws JSONException {
        JSONObject head = new JSONObject().put("command", command).put("id", id);
        if (code != null) {
            head.put("code", code);
        }
        return new JSONObject().put("head", head).put("body", body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
