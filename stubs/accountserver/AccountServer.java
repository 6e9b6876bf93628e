// Stand-in for the account server, a subscription service of the app's maker that is not rebuilt
// here: it answers every playback lease heartbeat with 403 and never grants access. Run it alone
// with `java stubs/accountserver/AccountServer.java [port]` (port 8790 unless given).
package accountserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class AccountServer {
  /** Starts the stand-in on the loopback port (0 picks a free one). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(403, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
    System.out.println("Account server stand-in, refusing every lease, at http://127.0.0.1:" + server.getAddress().getPort());
  }
}
