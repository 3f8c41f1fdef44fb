/*
 * Each pump runs pump on a daemon thread; when that ends, it clears running and wakes waiters on
 * both progressLock and the pump itself. progressLock guards the running total of bytes copied.
 * awaitProgress, notifyProgress and isIdle let a pump check whether the pump for the other
 * direction copies anything back. An IOException is kept as the error unless stop came first, and
 * subclasses override pump and moved for framed protocols and byte counts.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream to another on its own thread until the input ends or the pump is stopped. Waiters on the pump are notified when it ends;
 * its own monitor is not taken while copying, so a waiter may hold it.
 */
public class StreamPump implements Runnable {

   protected final InputStream in;
   protected final OutputStream out;

   private volatile boolean running;
   protected volatile boolean stopped;
   /**
    * Volatile, so other threads see an error set on the pump's thread.
    */
   private volatile IOException error;

   /**
    * A separate lock keeps progress waits apart from the pump's own monitor, which other code
    * waits on.
    */
   private final Object progressLock = new Object();
   private long progress;
   /**
    * The total seen at the last awaitProgress; -1 before any call, which no total can equal, so
    * isIdle is false until then.
    */
   private long idleMark = -1;
   /**
    * The last total reported through notifyProgress.
    */
   private long peerProgress;

   public StreamPump(InputStream in, OutputStream out) {
      this.in = in;
      this.out = out;
   }

   public void start() {
      // Set before the thread starts, so isRunning is true as soon as start returns.
      running = true;
      Thread thread = new Thread(this, getClass().getSimpleName());
      // A daemon thread does not keep the JVM running while a pump is blocked in a read.
      thread.setDaemon(true);
      thread.start();
   }

   @Override
   public void run() {
      try {
         pump();
      } catch (IOException e) {
         if (!stopped)
            error = e;
      } finally {
         // In finally, so waiters wake however pump ends, normally or by any exception.
         running = false;
         synchronized (progressLock) {
            progressLock.notifyAll();
         }
         synchronized (this) {
            notifyAll();
         }
      }
   }

   protected void pump() throws IOException {
      byte[] buffer = new byte[8192];
      int read;
      // stopped is checked after each read, so bytes read after stop are dropped, not written.
      while ((read = in.read(buffer)) != -1 && !stopped) {
         out.write(buffer, 0, read);
         // Flushed every time, so the other side gets the bytes at once rather than when a buffer
         // fills.
         out.flush();
         moved(read);
      }
   }

   /**
    * Called after count bytes were copied.
    */
   protected void moved(long count) {
      synchronized (progressLock) {
         progress += count;
         progressLock.notifyAll();
      }
   }

   /**
    * Stops copying after the read in progress; what fails from then on, as the connections close, is
    * no error of the pump's.
    */
   public void stop() {
      stopped = true;
   }

   public boolean isRunning() {
      return running;
   }

   public IOException getError() {
      return error;
   }

   /**
    * Waits up to ms for bytes to be copied and returns the bytes copied so far.
    */
   public long awaitProgress(long ms) {
      synchronized (progressLock) {
         // The total at the start of the wait, which isIdle compares against.
         idleMark = progress;
         // A pump that has ended is not waited on, so the call returns at once.
         if (running) {
            try {
               progressLock.wait(ms);
            } catch (InterruptedException e) {
               // returns the progress so far
            }
         }
         return progress;
      }
   }

   /**
    * Tells this pump that its peer has copied progress bytes in all: when that is more than before,
    * this pump gets up to ms to copy the answer.
    */
   public void notifyProgress(long ms, long progress) {
      // Waits only when the peer has moved since the last report; e.g. reports of 100 and then 100
      // wait once.
      if (progress != peerProgress) {
         peerProgress = progress;
         awaitProgress(ms);
      }
   }

   /**
    * True when nothing was copied during the last awaitProgress that returned progress.
    */
   public boolean isIdle(long progress) {
      synchronized (progressLock) {
         // E.g. a wait that starts at 500 and returns 500 makes isIdle(500) true, while a return
         // of 700 makes isIdle(700) false.
         return progress == idleMark;
      }
   }
}
