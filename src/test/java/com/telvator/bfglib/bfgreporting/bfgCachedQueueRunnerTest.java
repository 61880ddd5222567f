/*
 * Tests bfgCachedQueueRunner's cache files against a local HTTP server that answers 200 for the
 * path /ok and 500 for every other path, recording each requested path. The runner is a service
 * built after the SDK is initialized. Each test writes queuedCache.txt or runningCache.txt in the
 * runner's files directory, runs the runner, then checks which URLs were requested and what the
 * files hold. A third test uses a raw socket to check that the client closes its connection after
 * a successful send.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class bfgCachedQueueRunnerTest {
   /**
    * Synchronized because the server's handler thread adds to it while the test thread reads it.
    */
   private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
   private HttpServer server;
   private String base;
   private bfgCachedQueueRunner runner;

   @Before
   public void startServerAndSdk() throws Exception {
      // Port 0 lets the system pick a free port, which base then reads back from the server's
      // address.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         requested.add(exchange.getRequestURI().getPath());
         // A response length of -1 sends headers with no body.
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
         exchange.close();
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      bfgManager.initializeWithActivity(Robolectric.setupActivity(Activity.class), null);
      runner = Robolectric.buildService(bfgCachedQueueRunner.class).create().get();
   }

   @After
   public void stopServer() {
      server.stop(0);
   }

   private File file(String name) {
      return new File(runner.getFilesDir(), name);
   }

   private String read(String name) throws Exception {
      return new String(Files.readAllBytes(file(name).toPath()));
   }

   @Test
   public void failedReportsStayQueued() throws Exception {
      // One line succeeds and one fails: both are requested, only the failing one is written back,
      // and the running file is gone afterwards.
      Files.write(file("queuedCache.txt").toPath(), (base + "/ok\n" + base + "/fail\n").getBytes());
      runner.onHandleIntent(null);
      assertEquals(2, requested.size());
      assertEquals(base + "/fail\n", read("queuedCache.txt"));
      assertFalse(file("runningCache.txt").exists());
   }

   @Test
   public void queueRules() throws Exception {
      // a running file left by an interrupted run is merged back and sent
      Files.write(file("runningCache.txt").toPath(), (base + "/ok\n").getBytes());
      runner.onHandleIntent(null);
      assertEquals(Collections.singletonList("/ok"), requested);
      assertFalse(file("queuedCache.txt").exists());

      // offline: back to the queue unsent
      ConnectivityManager connectivity = (ConnectivityManager) runner.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A null active network reads as offline, so the runner sends nothing: the request count
      // stays at the one from the merged file, and the line goes back into the queue.
      shadowOf(connectivity).setActiveNetworkInfo(null);
      Files.write(file("queuedCache.txt").toPath(), (base + "/ok\n").getBytes());
      runner.onHandleIntent(null);
      assertEquals(1, requested.size());
      assertTrue(read("queuedCache.txt").contains(base + "/ok\n"));

      // past 1,000,000 bytes heartbeats go first
      StringBuilder queue = new StringBuilder(base + "/report\n");
      // Each heartbeat line is the base URL, /pgr/, 60 x's and a newline; the loop stops at the
      // first length of at least 1,000,000 characters.
      String heartbeat = base + "/pgr/" + String.join("", Collections.nCopies(60, "x")) + "\n";
      while (queue.length() < 1000000)
         queue.append(heartbeat);
      Files.write(file("queuedCache.txt").toPath(), queue.toString().getBytes());
      // The server answers 500 for /new and the network is still off, so /new is cached; the queue
      // must then shrink below 1,000,000 while keeping the /report line and putting /new last.
      bfgCachedQueueRunner.sendURLAndCacheOnFailure(base + "/new", runner);
      String trimmed = read("queuedCache.txt");
      assertTrue(trimmed.length() < 1000000);
      assertTrue(trimmed.contains(base + "/report\n"));
      assertTrue(trimmed.endsWith(base + "/new\n"));
   }

   @Test
   public void sentReportLeavesNoConnectionOpen() throws Exception {
      // A raw socket on loopback with a backlog of 1 shows whether the client closes its end after
      // the response.
      try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         CompletableFuture<Integer> afterResponse = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = listener.accept()) {
               BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
               while (!request.readLine().isEmpty());
               // Content-Length 2 matches the two-byte body, so the client can read the full
               // response without waiting for more.
               socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
               socket.setSoTimeout(5000);
               try {
                  // Returns -1 when the client has closed its end; a read that times out after 5
                  // seconds is not a SocketException, so it escapes, and the get below fails.
                  return request.read();
               } catch (SocketException reset) {
                  // A reset by the client also counts as closed.
                  return -1;
               }
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         });
         bfgCachedQueueRunner.sendURLAndCacheOnFailure("http://127.0.0.1:" + listener.getLocalPort() + "/ok", runner);
         // the client closed its side: end of stream, not a timeout
         assertEquals(-1, (int) afterResponse.get());
         // The 200 answer leaves nothing queued.
         assertFalse(file("queuedCache.txt").exists());
      }
   }
}
