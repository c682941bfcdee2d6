// Stand-in for the platform's thread pools: a one-off job runs at once in the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable job) {
        job.run();
    }
}
