/*
 * Keeps a lazily opened output stream that is closed after a quiet period and reopened on the next
 * write. Callers get only the inner wrapper, and it forwards every call to the synchronized outer
 * methods. Each write records lastAccessed and goes through getLatestStream, which builds a stream
 * from the supplier when none exists and schedules the terminator on CasbScheduler. The terminator
 * takes the same lock. It closes and nulls the stream once lastAccessed + ttl has passed, or
 * reschedules itself for the remaining time. close() flushes and closes the stream, cancels the
 * pending task and drops the supplier and terminator.
 */
package com.calvodex.dsp.casb.gateway.utils;

import com.calvodex.dsp.casb.utils.CasbScheduler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TTLOutputStream {

    private static final Logger LOGGER = Logger.getLogger(TTLOutputStream.class.getName());

    /**
     * Used when no ttl is given; ttl values are in milliseconds throughout.
     */
    public static final long DEFAULT_TTL = 20 * 1000; // 20 sec
    private OutputStream outputStream;
    private long ttl;
    /**
     * Epoch milliseconds of the last write or stream creation; expiry falls at lastAccessed + ttl.
     */
    private long lastAccessed;

    private Supplier<OutputStream> createNewStream;
    private TTLStreamTerminator streamTerminator;

    public static OutputStream getBufferedFileOutputStream(File file)
    {
        return getBufferedFileOutputStream(file, DEFAULT_TTL);
    }

    public static OutputStream getBufferedFileOutputStream(File file, long ttl)
    {
        // Opens the file in append mode, so a stream recreated after expiry continues the file
        // instead of truncating it; on FileNotFoundException it logs and yields null.
        Supplier<OutputStream> createNewStream = () -> {

            try
            {
                return new BufferedOutputStream(new FileOutputStream(file, true));
            }
            catch (FileNotFoundException e)
            {
                LOGGER.log(Level.SEVERE, "ShadowFile - Error while creating FileOutputStream", e);
            }
            return null;
        };
        return TTLOutputStream.getInstance(createNewStream, ttl);
    }

    public static OutputStream getInstance(Supplier<OutputStream> createNewStream)
    {
        return getInstance(createNewStream, DEFAULT_TTL);
    }

    /**
     * Returns the wrapper because TTLOutputStream itself does not extend OutputStream, and the
     * wrapper keeps callers from holding the underlying stream.
     */
    public static OutputStream getInstance(Supplier<OutputStream> createNewStream, long ttl)
    {
        TTLOutputStream ttlOutputStream = new TTLOutputStream(createNewStream, ttl);
        return ttlOutputStream.wrappedStream();
    }

    /**
     *
     * @param createNewStream The Supplier to instantiate a stream for
     * writing. Callback to create a new stream instance when required.
     * @param ttl Time to Live (in millisecond). After calling the write function
     * we should wait for the ttl amount of time for defining the stream as
     * expired. NOTE: on every write, the ttl extends itself.
     */
    private TTLOutputStream(Supplier<OutputStream> createNewStream, long ttl)
    {
        this.createNewStream = createNewStream;
        this.ttl = ttl;
        streamTerminator = new TTLStreamTerminator();
    }

    private boolean isExpired()
    {
        return getTimeToExpiry() <= 0;
    }

    private long getTimeToExpiry()
    {
        // Example: lastAccessed 1000, ttl 20000, now 15000 gives 6000 ms left; at now 25000 the
        // result is negative, so it is clamped to 0 and isExpired returns true.
        long timeToExpiry = (lastAccessed + ttl) - System.currentTimeMillis();
        return timeToExpiry > 0 ? timeToExpiry : 0;
    }

    /**
     * Runs only under the instance lock, from write and flush. Setting lastAccessed on creation
     * gives a stream opened by flush alone a full ttl.
     */
    private OutputStream getLatestStream()
    {
        if (outputStream == null)
        {
            outputStream = createNewStream.get();
            lastAccessed = System.currentTimeMillis();
            // A task is scheduled only when none is pending, so one stream never has two
            // terminators; suspendStream nulls the future on expiry, so the next creation
            // schedules afresh.
            if (streamTerminator.scheduledFuture == null || streamTerminator.scheduledFuture.isDone())
            {
                streamTerminator.scheduleTask();
            }
        }
        return outputStream;
    }

    public synchronized void write(int b) throws IOException
    {
        // The time is recorded before writing, under the lock the terminator also takes, so a
        // running terminator sees either the old stream or the fresh timestamp.
        lastAccessed = System.currentTimeMillis();
        getLatestStream().write(b);
    }

    public synchronized void write(byte[] b) throws IOException
    {
        lastAccessed = System.currentTimeMillis();
        getLatestStream().write(b);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        lastAccessed = System.currentTimeMillis();
        getLatestStream().write(b, off, len);
    }

    public synchronized void flush() throws IOException
    {
        // Flush also creates a stream if none exists, so flushing after expiry reopens the target
        // and schedules the terminator.
        getLatestStream().flush();
    }

    public synchronized void close() throws IOException
    {
        if (outputStream != null)
        {
            outputStream.flush();
            outputStream.close();
            outputStream = null;
        }
        // cleanUp runs before streamTerminator is nulled because it needs the reference to cancel
        // the pending future.
        streamTerminator.cleanUp();
        streamTerminator = null;
        createNewStream = null;
        ttl = 0;
        lastAccessed = 0;
    }

    @Override
    public String toString()
    {
        return "TTLOutputStream{" + hashCode() + ", outputStream=" + outputStream + ", last_accessed=" + lastAccessed + ", TTLStreamTerminator=" + streamTerminator + '}';
    }

    private OutputStream wrappedStream()
    {
        return new TTLOutputStreamWrapper();
    }

    /**
     * Inner wrapper class which delegates all calls to the outer TTLOutputStream,
     * so callers never hold the underlying stream, which is recreated through
     * getLatestStream when it has been set to null.
     */
    private class TTLOutputStreamWrapper extends OutputStream {

        public TTLOutputStreamWrapper()
        {
        }

        @Override
        public void write(int b) throws IOException
        {
            TTLOutputStream.this.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException
        {
            TTLOutputStream.this.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            TTLOutputStream.this.write(b, off, len);
        }

        @Override
        public void flush() throws IOException
        {
            TTLOutputStream.this.flush();
        }

        @Override
        public void close() throws IOException
        {
            TTLOutputStream.this.close();
        }

        @Override
        public String toString()
        {
            return TTLOutputStream.this.toString();
        }
    }

    /**
     * Scheduled task that flushes and closes the underlying stream once it
     * has not been written to for the ttl, rescheduling itself otherwise.
     */
    private class TTLStreamTerminator implements Callable<Boolean> {

        /**
         * Set by scheduleTask and nulled on expiry or cleanUp; getLatestStream reads it to decide
         * whether a new task is needed.
         */
        private ScheduledFuture<Boolean> scheduledFuture = null;

        /**
         * Runs on a scheduler thread and locks the outer instance, so it cannot close the stream
         * in the middle of a write. An IOException from flush or close is logged and reported as
         * true.
         */
        @Override
        public Boolean call()
        {
            try
            {
                synchronized (TTLOutputStream.this)
                {
                    return suspendStream();
                }
            }
            catch (IOException e)
            {
                LOGGER.log(Level.SEVERE, "Error suspending TTLOutputStream", e);
            }
            return true;
        }

        /**
         *
         * @return true if stream is set to null and ready for garbage collection
         * @throws IOException
         */
        private boolean suspendStream() throws IOException
        {
            if (outputStream == null)
            {
                return true;
            }

            if (isExpired())
            {
                // The field is detached before flush and close, so it is already null if either
                // throws, and the next write opens a fresh stream.
                OutputStream outputStreamTemp = outputStream;
                outputStream = null;
                scheduledFuture = null;
                outputStreamTemp.flush();
                outputStreamTemp.close();
                return true;
            }
            else
            {
                // Writes arrived after scheduling. For example, with ttl 20000 and the last write
                // 5000 ms after scheduling, the task runs again 5000 ms later.
                scheduleTask();
                return false;
            }
        }

        private void scheduleTask()
        {
            // If the scheduler returns null, the failure is only logged. getLatestStream schedules
            // only when the stream is null, so this stream then stays open until close().
            scheduledFuture = CasbScheduler.scheduleTTLClosureTask(this, getTimeToExpiry(), TimeUnit.MILLISECONDS);
            if (scheduledFuture == null)
            {
                LOGGER.info("Failed to schedule TTL Closure Task: " + toString());
            }
        }

        private void cancelScheduledTask()
        {
            if (scheduledFuture != null && !scheduledFuture.isDone())
            {
                scheduledFuture.cancel(false);
            }
        }

        private void forceCancelScheduledTask()
        {
            if (scheduledFuture != null && !scheduledFuture.isDone())
            {
                // A non-interrupting cancel is tried first, and an interrupting one only if that
                // returns false.
                if (!scheduledFuture.cancel(false))
                {
                    scheduledFuture.cancel(true);
                }
            }
        }

        private void cleanUp()
        {
            forceCancelScheduledTask();
            scheduledFuture = null;
        }

        @Override
        public String toString()
        {
            // Shows the pending task's remaining delay in milliseconds, or 0 when no future is
            // set.
            return "TTLOutputStream.TTLStreamTerminator=" + hashCode()  + " : {stream=" + TTLOutputStream.this.hashCode() + ", scheduledFuture=" + (scheduledFuture != null ? scheduledFuture.getDelay(TimeUnit.MILLISECONDS) + "ms" : 0) + '}';
        }
    }
}
