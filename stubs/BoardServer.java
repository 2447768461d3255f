// Stand-in for the board server, which can't be had here: serves /meetingroom/board/ on
// 127.0.0.1 with the header X-MR-Board: 1 and a page that keeps window.__mrTick fresh.
// Run: java stubs/BoardServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BoardServer {
    static final String PAGE = "<!DOCTYPE html><html><body style=\"background:#0B1F3A;color:#FFC72C\">"
        + "<h1>Meeting room board</h1><script>window.__mrTick = Date.now();"
        + "setInterval(function () { window.__mrTick = Date.now(); }, 5000);</script></body></html>";

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean board = exchange.getRequestURI().getPath().equals("/meetingroom/board/");
            byte[] body = (board ? PAGE : "not found").getBytes(StandardCharsets.UTF_8);
            if (board) exchange.getResponseHeaders().set("X-MR-Board", "1");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(board ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("board stand-in on http://127.0.0.1:" + args[0] + "/meetingroom/board/");
    }
}
