/*
 * Runs background jobs on two single-thread scheduled executors. The daily, hourly and interval
 * helpers work out a start delay in seconds and pass it to scheduleWithFixedDelay, which puts the
 * job on the shared recurring executor. A separate executor runs one-shot delayed Callables for
 * stream closure, so those never wait behind a long recurring job. shutDown stops both executors,
 * and because they are static, nothing can be scheduled after that.
 */
package com.calvodex.dsp.casb.utils;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbScheduler
{
    private static final Logger LOGGER = Logger.getLogger(CasbScheduler.class.getSimpleName());

    /**
     * With one thread, recurring jobs run one at a time, so a slow job holds back every other job
     * queued here.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);
    private static final ScheduledExecutorService TTL_STREAM_SCHEDULER = Executors.newScheduledThreadPool(1);

    static
    {
        LOGGER.log(Level.INFO, "{0} - Scheduler initialized for async scheduling of ttl outputstream closure", new Object[] { CasbScheduler.class.getSimpleName() });
    }

    public static final void scheduleAtDaily(int hour, int minute, int seconds, Runnable runnable)
    {
        ZonedDateTime now = ZonedDateTime.now();
        // Example: at 23:30 with a 01:00 target, today's 01:00 has already passed, so it moves to
        // tomorrow and the initial delay becomes 5400 seconds.
        ZonedDateTime nextRun = now.withHour(hour).withMinute(minute).withSecond(seconds);
        if (now.compareTo(nextRun) > 0)
        {
            nextRun = nextRun.plusDays(1);
        }
        Duration duration = Duration.between(now, nextRun);
        // getSeconds drops any fraction of a second, so the first run can start slightly early.
        long initialDelay = duration.getSeconds();

        // This is a fixed delay of 86400 seconds counted from the end of each run, so each run
        // drifts later by however long the task takes.
        long fixedDelay = TimeUnit.DAYS.toSeconds(1);
        scheduleWithFixedDelay(runnable, initialDelay, fixedDelay, TimeUnit.SECONDS);
    }

    public static final void scheduleAtHourly(int minute, int seconds, Runnable runnable)
    {
        ZonedDateTime now = ZonedDateTime.now();
        // Example: at 10:50 with minute 15, 10:15 has passed, so the next run is 11:15 and the
        // delay is 1500 seconds.
        ZonedDateTime nextRun = now.withMinute(minute).withSecond(seconds);
        if (now.compareTo(nextRun) > 0)
        {
            nextRun = nextRun.plusHours(1);
        }
        Duration duration = Duration.between(now, nextRun);
        long initialDelay = duration.getSeconds();

        long fixedDelay = TimeUnit.HOURS.toSeconds(1);
        scheduleWithFixedDelay(runnable, initialDelay, fixedDelay, TimeUnit.SECONDS);
    }

    public static final void scheduleEvery(int minute, int seconds, Runnable runnable)
    {
        // Example: minute 2 and seconds 30 give a 150-second delay between runs, with the first
        // run 5 seconds after scheduling.
        long fixedDelay = (minute * 60) + seconds;
        scheduleWithFixedDelay(runnable, 5, fixedDelay, TimeUnit.SECONDS);
    }

    public static final void scheduleWithFixedDelay(Runnable runnable, long initialDelay, long fixedDelay, TimeUnit timeUnit)
    {
        LOGGER.log(Level.INFO, "{0} - Scheduling {1} with Initial Delay of {2} {4} and Fixed Delay of {3} {4}", new Object[] { CasbScheduler.class.getSimpleName(), runnable, initialDelay, fixedDelay, timeUnit });
        SCHEDULER.scheduleWithFixedDelay(runnable, initialDelay, fixedDelay, timeUnit);
    }

    /**
     * Invalid arguments are logged and give null instead of an exception, so callers must check
     * the result before cancelling or reading it. A delay of zero is accepted.
     */
    public final static <E> ScheduledFuture<E> scheduleTTLClosureTask(Callable<E> task, long delay, TimeUnit timeUnit)
    {
        if (task == null)
        {
            LOGGER.log(Level.WARNING, "Task is null, cannot schedule task");
            return null;
        }

        if (delay < 0)
        {
            LOGGER.log(Level.WARNING, "Delay is negative, cannot schedule task");
            return null;
        }

        if (timeUnit == null)
        {
            LOGGER.log(Level.WARNING, "TimeUnit is null, cannot schedule task");
            return null;
        }

        return TTL_STREAM_SCHEDULER.schedule(task, delay, timeUnit);
    }

    public static void shutDown()
    {
        // shutdownNow interrupts running tasks and drops queued ones without waiting for them.
        SCHEDULER.shutdownNow();
        TTL_STREAM_SCHEDULER.shutdownNow();
    }
}
