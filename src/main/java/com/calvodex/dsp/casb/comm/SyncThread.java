/*
 * Runs the periodic agent-to-server sync as a single, lazily created thread. Once started, and
 * only if an agent uid is stored, it waits 10 s and then every 15 minutes submits an
 * AgentServerSync job to a single-thread executor, so jobs never overlap and a slow job only
 * queues later ones. Each job runs the communicator calls in order and stops at the first failure;
 * on full success it validates the gateway state. A restart request set through restartState is
 * read and cleared under this object's monitor. shutDownThread ends the loop and stops the
 * executor.
 */
package com.calvodex.dsp.casb.comm;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class SyncThread extends Thread {

    public static SyncThread thread() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first thread() call, and JVM class initialization
     * makes the instance exactly once.
     */
    private static class InstanceHolder {

        public static final SyncThread INSTANCE = new SyncThread();
    }
    
    private static final Logger LOGGER = Logger.getLogger("CommLogger");
    
    /**
     * newSingleThreadExecutor has an unbounded queue, so submissions are never refused before
     * shutdown.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * 15 * 60 * 1000 = 900000 ms between schedulings.
     */
    private Long waitTime = 15 * 60 * 1000l;
    private boolean shutdown= false;
    private boolean restartProxy = false;
    
    SyncThread(){
        super(SyncThread.class.getSimpleName());
    }
    
    @Override
    public synchronized void start() {
        // Without a stored uid, start does nothing and the thread never runs.
        if(AgentProperty.conf().getAgentUID() != null){
            super.start();
        }

    }
    
    /**
     * Synchronized on the same monitor the sync job uses when it reads and clears the flag.
     */
    public synchronized void restartState( boolean state ){
        restartProxy = state;
    }
    
    public synchronized boolean restartState(){
        return restartProxy;
    }
    
    @Override
    public void run() {
        try{
            // The first sync is delayed 10 s, and an interrupt during this wait just starts the
            // loop early.
            Thread.sleep( 10000 );
        } catch(InterruptedException ex){}
        catch (Exception e){
            e.printStackTrace();
        }
        while(!shutdown){
            try {
                long currentTimeMillis = System.currentTimeMillis();
                LOGGER.info("Agent <---> Server sync ( Scheduling ) : " + currentTimeMillis);
                // submit returns at once, so the 15-minute spacing does not depend on how long a
                // job takes.
                singleThreadExecutor.submit(new AgentServerSync(currentTimeMillis));
                sleep(waitTime);
            } catch(InterruptedException ex){}
            catch (Exception e){
                e.printStackTrace();
            }
        }
        
    }
    
    public void shutDownThread(){
        shutdown = true;
        // The interrupt wakes the sleeping loop so it sees the flag without waiting out the
        // interval.
        this.interrupt();
        // Jobs already submitted still run, and no new ones are accepted.
        singleThreadExecutor.shutdown();
    }
    
    public class AgentServerSync implements Runnable {
        Long currentTimeMillis;
        /**
         * The scheduling time tags this run's log lines.
         */
        AgentServerSync(long currentTimeMillis ){
            this.currentTimeMillis = currentTimeMillis;
        }
        @Override
        public void run() {
            LOGGER.info("Agent <---> Server sync ( Started ) : " + currentTimeMillis );
            try {
                // Besides the oneTimeSyncConf chain, the job starts with a TCP ping (with a
                // generated key), a key request and a memory report.
                boolean status = AgentServerCommunicator.httpPing( true , null);
                if(status) {status = AgentServerCommunicator.requestKey();}
                // memoryDetail can throw; the catch below then ends this run, and the next one is
                // scheduled as usual.
                if(status) {status = AgentServerCommunicator.memoryDetail();}
                if(status) {status = AgentServerCommunicator.requestConf();}
                if(status && AgentProperty.conf().getMitm() != MITMTypes.DISABLE.value) {status = AgentServerCommunicator.requestCert();}
                if(status) {status = AgentServerCommunicator.requestAA();}
                if(status) {status = AgentServerCommunicator.requestAB();}
                if(status) {status = AgentServerCommunicator.version();}                
                if(status) {
                    boolean restart;
                    // The flag is read and cleared in one block so that a request set in between
                    // is not lost. It is cleared only after a fully successful chain, so a failed
                    // run keeps the request for the next run.
                    synchronized (SyncThread.this) { restart = restartProxy; restartProxy = false; }
                    AgentProperty.validateGatewayState( restart );
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            LOGGER.info("Agent <---> Server sync ( Completed ) : " + currentTimeMillis );
        }    
    }
}
