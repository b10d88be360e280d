/*
 * Runs one named background thread per process. Until it is shut down, each round waits five
 * seconds, gives an AgentServerSync stamped with the current time to a single-thread executor,
 * then sleeps fifteen minutes. With one worker, queued syncs run one after another. start checks
 * the agent UID before launching, and shutDownThread stops the loop and lets the executor finish
 * queued work.
 */
package com.calvodex.dsp.casb.conf.sync;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton thread that periodically schedules an AgentServerSync run
 * on a single-thread executor.
 */
public class ConfSync extends Thread {

    /**
     * 1000 ms × 60 × 15 = 900,000 ms, which is fifteen minutes.
     */
    private static final Long WAIT_TIME = 1000L * 60 * 15;

    private static class InstanceHolder {

        public static final ConfSync INSTANCE = new ConfSync();
    }

    public static ConfSync thread() {
        return InstanceHolder.INSTANCE;
    }

    private final ExecutorService threadExecutor = Executors.newSingleThreadExecutor();
    private boolean shutdown = false;

    private ConfSync() {
        super(ConfSync.class.getSimpleName());
    }

    @Override
    public void run() {
        while (!shutdown) {
            try {
                Thread.sleep(1000L * 5);
            } catch (InterruptedException ex) {
                // An interrupt during the short wait jumps back to the shutdown check, so
                // shutDownThread ends the loop without scheduling another sync.
                continue;
            }

            try {
                long currentTimeMillis = System.currentTimeMillis();
                CasbConstant.COMM_LOG.info("Agent <---> Server sync ( Scheduling ) : " + currentTimeMillis);
                threadExecutor.submit(new AgentServerSync(currentTimeMillis));

                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException threadInterruption) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void shutDownThread() {
        shutdown = true;
        interrupt();
        threadExecutor.shutdown();
    }

    @Override
    public synchronized void start() {
        CasbCommonUtils.checkAgentUID();
        super.start();
    }
}
