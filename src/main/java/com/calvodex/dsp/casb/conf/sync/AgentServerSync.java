/*
 * Runs one configuration sync with the server on its own thread: pullConf downloads each changed
 * part into a temp conf directory, syncAll test-loads every changed file, and only when all tests
 * pass copies the temp conf over the live conf and reloads in-memory state. While run is active,
 * the instance is published in a static slot so that the static setters at the bottom can record
 * side effects for it, such as gateway restart, keystore deletion and proxy change. pullConf fills
 * reloadFile, and syncAll reads it to choose its test loads. syncErrorStatus keeps the code of the
 * step that failed and is reported once the sync ends.
 */
package com.calvodex.dsp.casb.conf.sync;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.conf.AgentConf;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbSyncType;
import com.calvodex.dsp.casb.debugengine.tracker.FlowCheckPoint;
import com.calvodex.dsp.casb.debugengine.tracker.FlowCheckPoints;
import com.calvodex.dsp.casb.debugengine.tracker.FlowRecord;
import com.calvodex.dsp.casb.debugengine.tracker.Tracker;
import com.calvodex.dsp.casb.exception.ProxyChainException;
import com.calvodex.dsp.casb.gateway.chain.ProxyChain;
import com.calvodex.dsp.casb.gateway.policy.AppAuthorizedManager;
import com.calvodex.dsp.casb.gateway.policy.AppBannedManager;
import com.calvodex.dsp.casb.gateway.ssl.CertManager;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;

/**
 * As a Thread, each instance can be started only once, so every sync needs a new instance.
 */
public class AgentServerSync extends Thread

{

    /**
     * Holds one instance only; run sets it first and clears it last, and the static setters read
     * it through currentSyncObj().
     */
    private static AgentServerSync currentSyncObj = null;

    /**
     * Used only as a label in the started, completed and failed log lines, so the lines of one
     * sync can be matched.
     */
    Long currentTimeMillis;

    public static AgentServerSync currentSyncObj()
    {
        return currentSyncObj;
    }

    /**
     * pullConf puts false for all six file types before its loop, so the unboxing reloadFile.get
     * calls in syncAll never meet a missing key for these types.
     */
    Map<CasbSyncType, Boolean> reloadFile = new EnumMap<>(CasbSyncType.class);

    /**
     * Written through the static restartState setter during the sync and passed to
     * validateGatewayState after a successful sync.
     */
    boolean restartState = Boolean.FALSE;

    /**
     * Once set, the keystore is deleted after a successful swap; nothing in this class sets it
     * back to false.
     */
    boolean deleteCert = Boolean.FALSE;

    /**
     * Result of the latest syncAll; it is false from the start of syncAll until every step has
     * passed.
     */
    public boolean status = Boolean.FALSE;

    /**
     * A non-null value makes syncAll test the new proxy chain before the swap.
     */
    String changedProxyType = null;

    /**
     * Source passed to the PAC or IP proxy test; the auto proxy test ignores it.
     */
    String changedProxySource = null;

    /**
     * Starts as SYNC_SUCCESS and is overwritten by each failing step, so it holds the code of the
     * latest failure.
     */
    public CasbAdsStatusCodes syncErrorStatus = CasbAdsStatusCodes.SYNC_SUCCESS;

    public AgentServerSync()
    {
        // The default thread name is the simple class name, "AgentServerSync".
        this(AgentServerSync.class.getSimpleName());
    }

    public AgentServerSync( String threadName )
    {
        // Without an explicit value, the log label is the creation time in milliseconds.
        this(threadName, System.currentTimeMillis());
    }

    public AgentServerSync( long currentTimeMillis )
    {
        this(AgentServerSync.class.getSimpleName(), currentTimeMillis);
    }

    /**
     * Package-private; all public constructors chain into this one.
     */
    AgentServerSync( String threadName, long currentTimeMillis )
    {
        super(threadName);
        this.currentTimeMillis = currentTimeMillis;
    }

    @Override
    public void run()
    {

        // Set before any sync step so that setters called during syncAll reach this instance.
        currentSyncObj = this;

        CasbConstant.COMM_LOG.info("Agent <---> Server sync ( Started ) : " + currentTimeMillis);

        try
        {
            // sync whole conf

            if (syncAll())
            {
                // On success, the gateway state is checked with the restart flag that was
                // collected during the sync.
                AgentProperty.validateGatewayState(restartState);
            }
            else
            {
                // On failure, control passes to SyncManager.restartSync instead of the gateway
                // check.
                SyncManager.restartSync();
            }
            // Reports the outcome in both cases; syncAll catches its own exceptions, so this catch
            // sees only failures from these calls and from the gateway or restart step.
            AgentServerCommunicator.updateGatewayAgentStatus(syncErrorStatus, "SYNC_STATUS");

            CasbConstant.COMM_LOG.info("Agent <---> Server sync ( Completed ) : " + currentTimeMillis);
        }
        catch( Exception e )
        {
            // The failure is printed and logged at INFO level, not rethrown, so the temp purge
            // below still runs.
            e.printStackTrace();
            CasbConstant.COMM_LOG.log(Level.INFO, "Agent <---> Server sync ( failed ) : " + currentTimeMillis);
        }
        // temp purge

        CasbPath.purgeDirectory(new File(CasbPath.confTempDir));

        // Clearing the slot makes later setter calls do nothing.
        currentSyncObj = null;
    }

    public boolean syncAll()
    {

        // Reset so that a repeated call does not start from an earlier result.
        status = Boolean.FALSE;

        // The flow record is named after the running thread, which is the sync thread when run
        // calls this method.
        FlowRecord record = Tracker.SYNC.create(Thread.currentThread().getName());

        // These flags record which managers released their files, so that finally reloads only
        // those on failure.
        boolean aaUnloaded = Boolean.FALSE;

        boolean abUnloaded = Boolean.FALSE;

        try
        {

            // pre - purge temp conf dir

            SyncManager.resetTempConf();

            // sync temp conf dir

            status = pullConf();

            // test load ca

            if (status && reloadFile.get(CasbSyncType.CA_FILE))
            {
                // Each test below runs only while status is true, so the first failing test skips
                // all later steps and its error code stays in syncErrorStatus.
                FlowCheckPoint checkPoint = Tracker.SYNC.checkPoint(record, FlowCheckPoints.TEST_LOAD_CA, null);
                // The key is read from the newly pulled temp conf XML, so the new keystore is
                // checked against the key that arrived with it.
                status = SyncManager.testLoadJKS(CasbPath.caTempFile, new AgentConf(CasbPath.confTempXml).getDecryptedCAKey());
                if (!status)
                {
                    syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_CA;
                }
                Tracker.SYNC.closeCheckPoint(checkPoint, null);
            }

            // test load ck

            if (status && reloadFile.get(CasbSyncType.CK))
            {
                FlowCheckPoint checkPoint = Tracker.SYNC.checkPoint(record, FlowCheckPoints.TEST_LOAD_CK, null);
                // Same check as for CA, with the CK temp file and the CK key from the temp conf.
                status = SyncManager.testLoadJKS(CasbPath.ckTempFile, new AgentConf(CasbPath.confTempXml).getDecryptedCKKey());
                if (!status)
                {
                    syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_CK;
                }
                Tracker.SYNC.closeCheckPoint(checkPoint, null);
            }

            // test load aa

            if (status && reloadFile.get(CasbSyncType.AA))
            {
                FlowCheckPoint checkPoint = Tracker.SYNC.checkPoint(record, FlowCheckPoints.TEST_LOAD_AA, null);
                // Tests the new MapDB file in the temp directory before the live one is touched.
                status = SyncManager.testLoadMapDB(CasbPath.mapdbTemp_appauthorized);
                if (status)
                {
                    // The loaded file is released only after the new temp file passed its test
                    // load. It is loaded again after the swap, or when the sync fails.
                    AppAuthorizedManager.unloadFile();
                    aaUnloaded = Boolean.TRUE;
                }
                else
                {
                    syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_AA;
                }
                Tracker.SYNC.closeCheckPoint(checkPoint, null);
            }

            // test load ab

            if (status && reloadFile.get(CasbSyncType.AB))
            {
                FlowCheckPoint checkPoint = Tracker.SYNC.checkPoint(record, FlowCheckPoints.TEST_LOAD_AB, null);
                // Mirrors the AA step for the banned list.
                status = SyncManager.testLoadMapDB(CasbPath.mapdbTemp_appbanned);
                if (status)
                {
                    AppBannedManager.unloadFile();
                    abUnloaded = Boolean.TRUE;
                }
                else
                {
                    syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_AB;
                }
                Tracker.SYNC.closeCheckPoint(checkPoint, null);
            }

            // test load policy 1

            if (status && reloadFile.get(CasbSyncType.POLICY_1))
            {
                FlowCheckPoint checkPoint = Tracker.SYNC.checkPoint(record, FlowCheckPoints.TEST_LOAD_POLICY_1, null);
                // POLICY_1 is checked as a single temp file.
                status = SyncManager.validateXmlFiles(CasbPath.policy1TempFile);
                if (!status)
                {
                    syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_POLICY_1;
                }
                Tracker.SYNC.closeCheckPoint(checkPoint, null);
            }

            // test load policy 2

            if (status && reloadFile.get(CasbSyncType.POLICY_2))
            {
                FlowCheckPoint checkPoint = Tracker.SYNC.checkPoint(record, FlowCheckPoints.TEST_LOAD_POLICY_2, null);
                // POLICY_2 is checked as a temp directory.
                status = SyncManager.validateXmlFiles(CasbPath.policy2TempDir);
                if (!status)
                {
                    syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_POLICY_2;
                }
                Tracker.SYNC.closeCheckPoint(checkPoint, null);
            }

            // test proxy chain

            if (status && !AgentProperty.conf().getproxyType().isEmpty() && changedProxyType != null)
            {
                // The proxy type test reads the live conf, because AgentProperty.initialize runs
                // only after the swap. These tests report failure by throwing, not by a return
                // value, and the catch below maps each exception to an error code.
                FlowCheckPoint checkPoint = Tracker.SYNC.checkPoint(record, FlowCheckPoints.TEST_LOAD_PAC, null);

                // test proxy chain

                ProxyChain.ProxyChainType newProxytype = ProxyChain.ProxyChainType.get(changedProxyType);

                // A type that matches none of the three branches runs no test and leaves status
                // true.
                if (newProxytype == ProxyChain.ProxyChainType.PAC_PROXY)
                {
                    ProxyChain.initiateAndTestPACProxyChain(changedProxySource, null);
                }
                else if (newProxytype == ProxyChain.ProxyChainType.IP_PROXY)
                {
                    ProxyChain.testConnectProxyChain(changedProxySource);
                }
                else if (newProxytype == ProxyChain.ProxyChainType.AUTO_PROXY)
                {
                    // Auto proxy tests the fixed ProxyChain.autoProxySource, not the changed
                    // source.
                    ProxyChain.initiateAndTestPACProxyChain(ProxyChain.autoProxySource, null);
                }

                Tracker.SYNC.closeCheckPoint(checkPoint, null);

            }

            // hot swap

            if (status)

            {
                // perform hot swap

                SyncManager.copyTempConf();

                // reload agent variables

                AgentProperty.initialize();
                
                //save conf for backup gateway
                
                CasbCommonUtils.saveConfForBackupGateway(new String[] { "PROXY_PORT", "PROXY_TYPE", "PROXY_VALUE" }, new Object[] { AgentProperty.conf().getAgentProxyPort(), AgentProperty.conf().getproxyType(), AgentProperty.conf().getproxyValue() });
                
            }

            // reload files

            if (status && reloadFile.get(CasbSyncType.AA))
                AppAuthorizedManager.loadFile(Boolean.TRUE);

            // Same reload for the banned list once its new file is in place.
            if (status && reloadFile.get(CasbSyncType.AB))
                AppBannedManager.loadFile(Boolean.TRUE);

            // Runs only after a successful swap, so a failed sync never deletes the keystore.
            if (status && deleteCert)
                CertManager.deleteKeystore();

            // POST SYNC FLOW

            if (status)
            {
                // Reports version and memory data only after a complete success.
                pushData();
            }

        }
        catch( Exception e )
        {

            // Example: a PAC script that cannot be downloaded ends as
            // SYNC_ERROR_UNABLE_TO_DOWNLOAD_PAC_SCRIPT. Any other exception, such as one from
            // copyTempConf, becomes SYNC_ERROR.
            if (e instanceof ProxyChainException.ProxyChainSocketException)
            {
                syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_PROXY_CHAIN_FAILURE;
            }
            else if (e instanceof ProxyChainException.ProxyChainPACDownloadException)
            {
                syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_UNABLE_TO_DOWNLOAD_PAC_SCRIPT;
            }
            else if (e instanceof ProxyChainException.PacProxyScriptInvalidException)
            {
                syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_PAC_SCRIPT_INVALID;
            }
            else
            {
                syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR;
            }

            e.printStackTrace();
            // Setting false here makes finally reload any released files.
            status = Boolean.FALSE;
        }
        finally
        {
            // A record whose id equals the REGISTER checkpoint name is not destroyed.
            if (record != null && !record.id().equals(FlowCheckPoints.REGISTER.name()))
            {
                Tracker.SYNC.destroy(record);
            }
            // Files released before the swap are loaded again when the sync fails.
            if (!status && aaUnloaded)
            {
                try
                {
                    AppAuthorizedManager.loadFile(Boolean.TRUE);
                }
                catch( Exception e )
                {
                    // Reload errors are only printed, so finally cannot replace the method's
                    // result with an exception.
                    e.printStackTrace();
                }
            }
            if (!status && abUnloaded)
            {
                try
                {
                    AppBannedManager.loadFile(Boolean.TRUE);
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }

        return status;
    }

    public boolean pullConf() throws Exception
    {
        JSONArray modifiedArr = null;
        // Because status starts as true, checkVersion is always called.
        boolean status = Boolean.TRUE;

        if (status)
        {
            // Can throw; the exception goes up to the catch in syncAll before any reload flag is
            // set.
            modifiedArr = AgentServerCommunicator.checkVersion();
        }

        String modifiedConf;

        // Flags are reset on every pull, so a file changed in an earlier sync is not tested or
        // reloaded again.
        reloadFile.put(CasbSyncType.AA, Boolean.FALSE);
        reloadFile.put(CasbSyncType.AB, Boolean.FALSE);
        reloadFile.put(CasbSyncType.CA_FILE, Boolean.FALSE);
        reloadFile.put(CasbSyncType.CK, Boolean.FALSE);
        reloadFile.put(CasbSyncType.POLICY_1, Boolean.FALSE);
        reloadFile.put(CasbSyncType.POLICY_2, Boolean.FALSE);

        // A null array from checkVersion means nothing changed. The loop is skipped and true is
        // returned. The first part that fails ends the loop, so the sync fails.
        for(int index = 0; status && modifiedArr != null && index < modifiedArr.length(); index++)
        {
            modifiedConf = modifiedArr.getString(index);
            // The server string is mapped to a sync type; the switch covers the known parts one by
            // one.
            CasbSyncType syncType = CasbSyncType.getType(modifiedConf);

            CasbConstant.COMM_LOG.info("Modified Conf : " + syncType);

            switch (syncType)
            {

                case GENERAL:

                    // GENERAL, CA_CONF and THREAT set no reload flag, because syncAll has no test
                    // load for them.
                    status = AgentServerCommunicator.requestConf();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR;
                    }

                    break;

                case CA_CONF:

                    status = AgentServerCommunicator.requestCAConf();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_CA;
                    }

                    break;

                case CA_FILE:

                    status = AgentServerCommunicator.requestCAFile();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_CA;
                    }
                    // Boolean.TRUE && status equals status, so the flag is set only when the
                    // download succeeded.
                    reloadFile.put(CasbSyncType.CA_FILE, (Boolean.TRUE && status));
                    break;

                case CK:

                    status = AgentServerCommunicator.requestCK();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_CK;
                    }
                    reloadFile.put(CasbSyncType.CK, (Boolean.TRUE && status));
                    break;

                case AA:

                    status = AgentServerCommunicator.requestAA();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_AA;
                    }
                    reloadFile.put(CasbSyncType.AA, (Boolean.TRUE && status));
                    break;

                case AB:

                    status = AgentServerCommunicator.requestAB();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_AB;
                    }
                    reloadFile.put(CasbSyncType.AB, (Boolean.TRUE && status));
                    break;

                case THREAT:

                    status = AgentServerCommunicator.requestThreat();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR;
                    }

                    break;

                case POLICY_1:

                    status = AgentServerCommunicator.requestPolicy1File();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_POLICY_1;
                    }
                    reloadFile.put(CasbSyncType.POLICY_1, (Boolean.TRUE && status));
                    break;

                case POLICY_2:

                    status = AgentServerCommunicator.requestPolicy2File();

                    if (!status)
                    {
                        syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_POLICY_2;
                    }
                    reloadFile.put(CasbSyncType.POLICY_2, (Boolean.TRUE && status));
                    break;

                default:

                    // An unrecognised type fails the whole sync with the generic error code.
                    status = Boolean.FALSE;

                    syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR;

                    break;

            }

        }

        // True only if every listed part downloaded, or if there was no list at all.
        return status;
    }

    private void pushData()
    {
        try
        {
            // Version match is sent before memory details; a failure of either is only printed and
            // does not change the result of the sync.
            AgentServerCommunicator.matchVersion();
            AgentServerCommunicator.memoryDetail();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The static setters write to the sync thread currently in run. currentSyncObj is null outside
     * a run (register, TCP commands, proxy start checks), and then they do nothing.
     */
    public static void restartState( boolean restartState )
    {
        if (currentSyncObj() != null) currentSyncObj().restartState = restartState;
    }

    public static void deleteCert()
    {
        // Only sets the flag to true; the flag is acted on once, after a successful swap.
        if (currentSyncObj() != null) currentSyncObj().deleteCert = Boolean.TRUE;
    }

    public static void setChangedProxyType( String changedProxyType )
    {
        // Setting a non-null type during a sync triggers the proxy chain test in syncAll.
        if (currentSyncObj() != null) currentSyncObj().changedProxyType = changedProxyType;
    }

    public static void setChangedProxySource( String changedProxyValue )
    {
        // Ignored when the changed type is auto proxy.
        if (currentSyncObj() != null) currentSyncObj().changedProxySource = changedProxyValue;
    }

}
