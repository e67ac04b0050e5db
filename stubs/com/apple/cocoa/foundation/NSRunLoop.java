// Stands in for the Cocoa-Java bridge (headless, draws nothing).
package com.apple.cocoa.foundation;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * The one main run loop. run() turns it forever on the calling thread: posted tasks first, then
 * each timer when it is due. Anything a timer or task throws is printed and the loop goes on.
 */
public class NSRunLoop {
    private static final NSRunLoop MAIN = new NSRunLoop();

    private final PriorityQueue<NSTimer> timers = new PriorityQueue<>(
            Comparator.<NSTimer>comparingLong(t -> t.fireAt).thenComparingLong(t -> t.sequence));
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private long added;
    private volatile Thread thread;

    private NSRunLoop() {
    }

    public static NSRunLoop currentRunLoop() { return MAIN; }

    public static NSRunLoop mainRunLoop() { return MAIN; }

    public synchronized void addTimerForMode(NSTimer timer, String mode) {
        timer.sequence = added++;
        timers.add(timer);
        notifyAll();
    }

    /** Queues a task for the run loop's thread (the console's commands come this way). */
    public synchronized void post(Runnable task) {
        tasks.add(task);
        notifyAll();
    }

    /** True while a thread is turning the loop. */
    public boolean isRunning() { return thread != null; }

    /** True on the thread that turns the loop. */
    public boolean isRunLoopThread() { return Thread.currentThread() == thread; }

    public void run() {
        thread = Thread.currentThread();
        while (true) {
            Object next;
            try {
                next = take();
            } catch (InterruptedException e) {
                continue;
            }
            try {
                if (next instanceof NSTimer) {
                    NSTimer t = (NSTimer) next;
                    t.fire();
                    if (t.repeats() && t.isValid()) {
                        t.fireAt = System.nanoTime() + NSTimer.nanos(t.timeInterval());
                        addTimerForMode(t, "NSDefaultRunLoopMode");
                    }
                } else {
                    ((Runnable) next).run();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized Object take() throws InterruptedException {
        while (true) {
            if (!tasks.isEmpty()) return tasks.poll();
            NSTimer t = timers.peek();
            if (t == null) {
                wait();
            } else if (!t.isValid()) {
                timers.poll();
            } else {
                long left = t.fireAt - System.nanoTime();
                if (left <= 0) return timers.poll();
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
    }
}
