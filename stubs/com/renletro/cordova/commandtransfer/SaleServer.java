package com.renletro.cordova.commandtransfer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the sale server (it can't be had here), on 127.0.0.1: its command relay
 * ({@code /!sale/rwcard/~java/RWCardCmdTrans.checkCmd|resultReturned|resultException|resultWait},
 * with {@code distination} the terminal's session) hands out the commands queued for a session and
 * records the terminal's answers; {@code send?distination=&cmd=} queues a command as the sale side
 * does; {@code /files/PATH} serves the files under the working folder (update downloads).
 * Run: {@code SaleServer PORT [SESSION COMMAND]...} (the pairs are queued at start).
 */
public class SaleServer {
    private static final String RELAY = "/!sale/rwcard/~java/RWCardCmdTrans.";
    /** How long checkCmd holds a poll open when no command waits (ClientConfig.SERVER_WAIT_TIME). */
    static final long WAIT_MILLIS = 10 * 1000;
    private final Map<String, BlockingQueue<String>> commands = new ConcurrentHashMap<>();
    /** The terminal's answers, e.g. "resultReturned SESSION RESULT", in arrival order. */
    public final List<String> answers = new ArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        SaleServer s = start(Integer.parseInt(args[0]));
        for (int i = 1; i + 1 < args.length; i += 2) {
            s.queue(args[i], args[i + 1]);
        }
        System.out.println("  [sale server] on http://127.0.0.1:" + s.port() + "/");
    }

    public static SaleServer start(int port) throws IOException {
        return new SaleServer(port);
    }

    private SaleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SaleServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void queue(String session, String command) {
        commands.computeIfAbsent(session, k -> new LinkedBlockingQueue<>()).add(command);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String session = query.get("distination");
        try {
            if (path.startsWith("/files/")) {
                File file = new File(path.substring("/files/".length()));
                if (!file.isFile()) {
                    reply(exchange, 404, "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/send")) {
                queue(session, query.get("cmd"));
                json(exchange, 0, null);
            } else if (path.equals(RELAY + "checkCmd")) {
                BlockingQueue<String> queue = commands.computeIfAbsent(session, k -> new LinkedBlockingQueue<>());
                String command = queue.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
                json(exchange, command == null ? 1 : 0, command);
            } else if (path.startsWith(RELAY + "result")) {
                String kind = path.substring(RELAY.length());
                String answer = kind + " " + session + " " + (kind.equals("resultWait") ? query.get("waitTime") : query.get("result"));
                synchronized (answers) {
                    answers.add(answer);
                }
                System.out.println("  [sale server] " + answer);
                json(exchange, 0, null);
            } else {
                reply(exchange, 404, "unknown path".getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            reply(exchange, 503, "stopped".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange exchange, int code, String body) throws IOException {
        String text = "{\"header\":{\"code\":" + code + "}" + (body == null ? "" : ",\"body\":" + body) + "}";
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
