/*
 * Runs the proxy. main parses the command line into a ProxyContext, binds a server socket and
 * starts an accept thread. Each accepted socket gets a daemon thread that wraps it in a
 * ClientConnection and hands it to a new HttpProxyHandler. The connection stays in a shared set
 * while it is handled. stop, which a shutdown hook also runs, closes the server socket to end the
 * accept loop and shuts down the lifecycle of every listed connection.
 */
package com.xk72.proxy;

import com.xk72.proxy.handler.ProxyContext;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.http.RequestLifecycle;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The proxy program: accepts client connections and runs an HttpProxyHandler for each.
 */
public class ProxyServer {

   private static final Logger logger = Logger.getLogger("com.xk72.proxy.ProxyServer");

   private final ProxyContext context;
   private final ServerSocket serverSocket;
   /**
    * Concurrent because handler threads add and remove entries while stop may iterate over the set
    * from another thread.
    */
   private final Set<ClientConnection> connections = ConcurrentHashMap.newKeySet();

   public ProxyServer(ProxyContext context, int port) throws IOException {
      this.context = context;
      // Port 0 binds a free port that the system chooses, and getPort then reports the real one.
      this.serverSocket = new ServerSocket(port);
   }

   public int getPort() {
      return serverSocket.getLocalPort();
   }

   /**
    * Accepts connections on a thread of its own until stop.
    */
   public void start() {
      // The thread is not marked daemon, so when main starts it, it keeps the JVM running after
      // main returns.
      new Thread(this::accept, "ProxyServer " + getPort()).start();
   }

   private void accept() {
      while (!serverSocket.isClosed()) {
         final Socket socket;
         try {
            socket = serverSocket.accept();
         } catch (IOException e) {
            // Once stop has closed the socket, accept throws. That is expected and not logged, and
            // the loop condition then ends the loop.
            if (!serverSocket.isClosed())
               logger.log(Level.WARNING, "Accept failed: " + e, e);
            continue;
         }
         Thread thread = new Thread(() -> handle(socket), "HttpProxyHandler " + socket.getRemoteSocketAddress());
         // Daemon, so open client connections do not keep the JVM alive on their own.
         thread.setDaemon(true);
         thread.start();
      }
   }

   private void handle(Socket socket) {
      ClientConnection connection;
      try {
         connection = new ClientConnection(socket);
      } catch (IOException e) {
         logger.log(Level.WARNING, "Client connection failed: " + e, e);
         return;
      }
      // Listed only once the streams exist, and removed in finally, so a handler that throws still
      // leaves the set.
      connections.add(connection);
      try {
         new HttpProxyHandler(context).handleConnection(connection);
      } finally {
         connections.remove(connection);
      }
   }

   /**
    * Stops listening and shuts down every open connection.
    */
   public void stop() {
      try {
         serverSocket.close();
      } catch (IOException e) {
         logger.log(Level.WARNING, "Close failed: " + e, e);
      }
      for (ClientConnection connection : connections) {
         // Null while the handler has not yet set a lifecycle; such connections are skipped.
         RequestLifecycle lifecycle = connection.getLifecycle();
         if (lifecycle != null)
            lifecycle.shutdown();
      }
   }

   public static void main(String[] args) throws IOException {
      int port = 8888;
      boolean transparent = false;
      boolean transparentAllowed = false;
      String externalProxy = null;
      List<String> denied = new ArrayList<String>();
      // Options may come in any order, and --deny can repeat to add hosts. An option missing its
      // value, such as a trailing "--port", prints the usage line and exits with status 2.
      for (int i = 0; i < args.length; i++) {
         if ("--port".equals(args[i]) && i + 1 < args.length)
            port = Integer.parseInt(args[++i]);
         else if ("--transparent".equals(args[i]))
            transparent = true;
         else if ("--transparent-allowed".equals(args[i]))
            transparentAllowed = true;
         else if ("--external-proxy".equals(args[i]) && i + 1 < args.length)
            externalProxy = args[++i];
         else if ("--deny".equals(args[i]) && i + 1 < args.length)
            denied.add(args[++i]);
         else {
            System.err.println("Usage: java -jar security.jar [--port N] [--transparent] [--transparent-allowed] [--external-proxy HOST:PORT] [--deny HOST]...");
            System.exit(2);
         }
      }
      final ProxyServer server = new ProxyServer(new ProxyContext(transparent, transparentAllowed, externalProxy, denied), port);
      // The hook runs stop when the JVM exits normally or on Ctrl-C, so open connections are shut
      // down.
      Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
      System.out.println("Proxy listening on port " + server.getPort());
      server.start();
   }
}
