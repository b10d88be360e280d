/*
 * Applies configuration sent by the server to the agent's conf.xml and related files, and drives
 * the background ConfSync thread that runs the sync cycle. Changes are staged in steps:
 * resetTempConf rebuilds the temp conf directory from the live conf.xml, agentSync compares the
 * server JSON with the values currently loaded in AgentProperty and writes only the changed
 * elements into the temp XML through updateParams, copyTempConf copies the temp tree over the live
 * conf directory, and AgentProperty.initialize reloads it. Many changed keys also set a restart
 * flag through AgentServerSync.restartState. Restart requests go through restartSync, which limits
 * repeats with the CONFSYNC_RESTART counter. The testLoad and validate helpers check whether
 * MapDB, keystore and policy XML files can be loaded.
 */
package com.calvodex.dsp.casb.conf.sync;

import com.calvodex.dsp.casb.comm.AgentHttpClient;
import com.calvodex.dsp.casb.comm.CommConstants;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.conf.ConfConstant;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.conf.XmlParser;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.counter.CasbCounter;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.encdec.EncDecUtil;
import com.calvodex.dsp.casb.gateway.ProxyServerBootstrap;
import com.calvodex.dsp.casb.gateway.dlp.DLPManager;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

/**
 * Holds only static methods and keeps no state of its own; the shared state it reads and changes
 * lives in AgentProperty, AgentServerSync, the ConfSync thread object and the CasbCounterUtil
 * counters.
 */
public class SyncManager {

    public static void startSync() throws Exception {
        // The UID check runs before the thread starts, so if it throws, the ConfSync thread is
        // never started.
        CasbCommonUtils.checkAgentUID();
        ConfSync.thread().start();
    }

    public static void interruptSync() {
        CasbConstant.COMM_LOG.info("ConfSync Interrupt - For Rescheduling");
        // Interrupting the shared ConfSync thread is what starts a new sync cycle; restartSync is
        // the path that applies the restart limit before reaching here.
        ConfSync.thread().interrupt();
    }

    public static void shutDownSyncThread() {
        CasbConstant.COMM_LOG.info("ConfSync Shutdown");
        ConfSync.thread().shutDownThread();
    }

    /**
     * Saves the agent UID and alias received from the server, then syncs the
     * remaining configuration through the temp conf directory.
     */
    public static Boolean saveUID(AgentHttpClient agentClient) throws Exception {
        // get throws JSONException when AGENT_UID or AGENT_ALIAS is missing, and parseLong throws
        // NumberFormatException for a non-numeric UID; both propagate to the caller.
        JSONObject agentConf = new JSONObject(agentClient.httpResult.responseContent);
        String agentUID, agentAlias;

        agentUID = agentConf.get("AGENT_UID").toString();
        agentAlias = agentConf.get("AGENT_ALIAS").toString();
        // The UID is written straight into the live conf.xml before resetTempConf copies that file
        // into the temp directory, so the staged copy already holds the UID.
        boolean status = createAgentUID(Long.parseLong(agentUID), agentAlias);
        if (status) {
            // Removing AGENT_UID keeps it out of agentSync; AGENT_ALIAS stays in the JSON but
            // agentSync has no case for it, so it is ignored there.
            agentConf.remove("AGENT_UID");
            resetTempConf();
            // status becomes false both when agentSync finds no differences and when it catches an
            // exception; the copy back and the reload still run in either case.
            status = agentSync(agentConf);
            copyTempConf();
            AgentProperty.initialize();
        }
        return status;
    }

    /**
     * Syncs the configuration received from the server.
     */
    public static Boolean saveConf(AgentHttpClient agentClient) throws JSONException {
        // Writes only into the temp conf XML through agentSync: it does not reset the temp
        // directory first, copy it into the live conf directory or reload AgentProperty. It
        // returns false when nothing differs from the loaded conf.
        JSONObject agentConf = new JSONObject(agentClient.httpResult.responseContent);
        return agentSync(agentConf);
    }

    /**
     * @param agentClient Checks if agent - server sync has any differences.
     */
    public static void checkConfIntegrity(AgentHttpClient agentClient) throws JSONException {
        JSONObject integStatusJsn = new JSONObject(agentClient.httpResult.responseContent);
        // getBoolean throws JSONException when RESTART_SYNC is missing or not a boolean, and that
        // exception propagates to the caller.
        Boolean restartSync = integStatusJsn.getBoolean("RESTART_SYNC");
        if (restartSync) {
            CasbConstant.COMM_LOG.info("Version Match failed. Re-Scheduling sync");
            // The error status is recorded on the current sync object before restartSync is
            // called, so it is set even when restartSync skips the interrupt because the limit has
            // been reached.
            AgentServerSync.currentSyncObj().syncErrorStatus = CasbAdsStatusCodes.SYNC_ERROR_RESTART_REQ_FROM_SERVER;
            restartSync();
        } else {
            //Reset Conf Restart Count to 0
            CasbCounterUtil.reset(CasbCounterEnum.CONFSYNC_RESTART);
        }
    }

    /**
     * Restarts the sync cycle by interrupting the thread.
     * Note . : All restart requests should be routed only through this method.
     */
    public static void restartSync() {
        CasbCounter casbCounter = CasbCounterUtil.get(CasbCounterEnum.CONFSYNC_RESTART);
        // The check uses <=, so with the counter at 5 one more interrupt still goes ahead; only a
        // value above 5 skips the restart, and it stays skipped until checkConfIntegrity resets
        // the counter.
        if (casbCounter.getValue() <= 5L) {
            /*
            Conf Sync might fall under a never ending restart loop - For this case, we have to confirm on the RESTART
            count.
             */
            CasbCounterUtil.count(CasbCounterEnum.CONFSYNC_RESTART);
            interruptSync();
        } else {
            CasbConstant.COMM_LOG.info("Skipping CONFSYNC_RESTART : Exceeds max count of 5");
        }
    }

    public static void resetTempConf() throws IOException {
        // mkdirs runs first so the purge has a directory to work on even when the temp directory
        // has never been created.
        new File(CasbPath.confTempDir).mkdirs();

        CasbPath.purgeDirectory(new File(CasbPath.confTempDir));

        // The copy must come after the purge, or the purge would remove it; REPLACE_EXISTING
        // overwrites any leftover file. If the live conf.xml is missing, the IOException
        // propagates.
        Files.copy(Paths.get(CasbPath.conf_xml), Paths.get(CasbPath.confTempXml), StandardCopyOption.REPLACE_EXISTING);

        // The staging subdirectories are created after the purge, so they exist for later steps
        // whatever the purge removed.
        new File(CasbPath.caTempDir).mkdirs();
        new File(CasbPath.ckTempDir).mkdirs();
        new File(CasbPath.mapdbTempDir).mkdirs();
        new File(CasbPath.policy1TempDir).mkdirs();
        new File(CasbPath.policy2TempDir).mkdirs();
    }

    public static void copyTempConf() throws IOException {
        // Copies everything under the temp conf directory onto the live conf directory; how each
        // file is copied is decided by CasbPath.FileVisitorCopyDir.
        copyDir(Paths.get(CasbPath.confTempDir), Paths.get(CasbPath.confDir));
    }

    public static void copyDir(Path sourceDir, Path targetDir) throws IOException {
        // FOLLOW_LINKS makes the walk descend into symbolic links as if they were real
        // directories, and Integer.MAX_VALUE removes any depth limit.
        Files.walkFileTree(sourceDir, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new CasbPath.FileVisitorCopyDir(sourceDir, targetDir));
    }

    /**
     * Check if agent uid already exists or not. If not, create a new one.
     * Returns false only if writing the conf fails.
     */
    public static Boolean createAgentUID(Long agentUID, String agentAlias) {
        // When a UID is already loaded, nothing is written, so neither the server's UID nor its
        // alias replaces the stored values. The write goes to the live conf.xml, not the temp
        // copy, and AgentProperty is not reloaded here.
        if (AgentProperty.conf().getAgentUID() == null) {
            try {
                XmlModifier xmlUpdater = new XmlModifier(CasbPath.conf_xml);
                xmlUpdater.initDoc().findRoot();
                xmlUpdater.create("agent_uid", agentUID);
                xmlUpdater.create("agent_alias", agentAlias);
                xmlUpdater.writeToXml();
            } catch (IOException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * keys and values are parallel arrays; values must be at least as long as keys, or the loop
     * throws ArrayIndexOutOfBoundsException, which this method does not catch. All edits target
     * the temp conf XML and are saved by one writeToXml call after the loop.
     */
    public static Boolean updateParams(String[] keys, Object[] values) {
        XmlModifier xmlModifier = new XmlModifier(CasbPath.confTempXml);
        try {
            xmlModifier.initDoc().findRoot();
            for (int i = 0; i < keys.length; i++) {
                //Handling the delete and add scenerio
                if (values[i] == null || values[i].equals("")) {
                    xmlModifier.delete(keys[i]);
                } else {
                    // update is tried first, and when it returns false the element is created, so
                    // a key not yet in the XML is added rather than dropped. Entries are applied
                    // in array order, so a key listed twice ends with whatever its last entry
                    // leaves.
                    boolean updated = xmlModifier.update(keys[i], values[i]);
                    if (!updated) {
                        xmlModifier.create(keys[i], values[i]);
                    }
                }
            }
            xmlModifier.writeToXml();
            return Boolean.TRUE;
        } catch (IOException e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    public static Boolean saveNreload(JSONObject requestJson) throws Exception {
        // Follows the same reset, write, copy and reload sequence as saveUID but without the UID
        // step; when agentSync writes nothing, what gets copied back is just the snapshot
        // resetTempConf took.
        resetTempConf();
        boolean status = agentSync(requestJson);
        copyTempConf();
        AgentProperty.initialize();
        return status;
    }

    public static boolean saveNreload(String[] keys, Object[] values) throws Exception {
        // Writes the given keys directly, without comparing them with the loaded conf, so every
        // non-empty value is stored and every null or "" value deletes its element.
        resetTempConf();
        boolean status = updateParams(keys, values);
        copyTempConf();
        AgentProperty.initialize();
        return status;
    }

    /**
     * Walks every key of the server JSON, compares each known key with the value in the currently
     * loaded AgentProperty conf, and records the XML element name and the new value only where
     * they differ; unknown keys are skipped. Nothing is written until the loop ends. Any
     * exception, such as a wrong JSON type, a missing key or a null stored value, is caught, which
     * leaves the XML untouched and returns false. Side effects already made in the loop, such as
     * restart flags or DLP blocking, are not undone.
     */
    public static Boolean agentSync(JSONObject requestJson) {
        boolean status = false;
        List<String> changedKeys = new ArrayList<String>();
        List<Object> changedValues = new ArrayList<Object>();
        try {
            // JSONObject does not guarantee key order. When two keys write the same element, for
            // example MITM disable and CERT_KEYSIZE both setting certKeySize, or PROXY_TYPE and
            // PROXY_VALUE both setting proxyValue, the entry that wins in updateParams depends on
            // iteration order.
            Iterator<String> ite = requestJson.keys();
            while (ite.hasNext()) {
                String key = ite.next();
                switch (key) {
                    case "CA_KEY":
                        String caKey = requestJson.getString(key);
                        String oldCAKey = AgentProperty.conf().getDecryptedCAKey();
                        // The new key is compared with the decrypted stored key, but it is stored
                        // encrypted with STATIC_ENC. equalsIgnoreCase means a key that differs
                        // only in letter case counts as unchanged and is not rewritten.
                        if (!caKey.equalsIgnoreCase(oldCAKey)) {
                            changedKeys.add("caKey");
                            String encryptedCAKey = EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, caKey.toString(), Boolean.TRUE);
                            changedValues.add(encryptedCAKey);
                        }
                        break;

                    case "FILE_UPLOAD_BLOCK_POLICIES":
                        String oldfileUploadBlockServices = AgentProperty.conf().strFileUploadBlockServices();
                        String strFileUploadBlockServices = requestJson.getString(key);
                        if (!strFileUploadBlockServices.equalsIgnoreCase(oldfileUploadBlockServices)) {
                            // The block list is applied to DLPManager at once, before any conf is
                            // written, while the raw string is what gets stored under
                            // BLOCKED_FILE_UPLOADS.
                            ArrayList<String> fileUploadBlockServices = (ArrayList<String>) StringEx.convertStringToArrayList(strFileUploadBlockServices);
                            DLPManager.blockFileUploadServices(fileUploadBlockServices);
                            changedKeys.add("BLOCKED_FILE_UPLOADS");
                            changedValues.add(strFileUploadBlockServices);
                        }
                        break;

                    case "CK_KEY":
                        String ckKey = requestJson.getString(key);
                        String oldCKKey = AgentProperty.conf().getDecryptedCKKey();
                        if (!ckKey.equalsIgnoreCase(oldCKKey)) {
                            changedKeys.add("ckKey");
                            String encryptedCKKey = EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, ckKey.toString(), Boolean.TRUE);
                            changedValues.add(encryptedCKKey);
                        }
                        break;

                    case "SERVER_PROTOCOL":
                        String serverProtocol = requestJson.getString(key);
                        String oldServerProtocol = AgentProperty.conf().getServerProtocol();
                        if (!serverProtocol.equalsIgnoreCase(oldServerProtocol)) {
                            changedKeys.add("server_protocol");
                            changedValues.add(serverProtocol);
                        }
                        break;

                    case "SERVER_PORT":
                        Integer serverPort = requestJson.getInt(key);
                        Integer oldServerPort = AgentProperty.conf().getServerPort();
                        // intValue on both sides compares the numbers themselves; a null stored
                        // port throws here and aborts the whole sync.
                        if (serverPort.intValue() != oldServerPort.intValue()) {
                            changedKeys.add("server_port");
                            changedValues.add(serverPort);
                        }
                        break;

                    case "PROXY_PORT":
                        Integer proxyPort = requestJson.getInt(key);
                        Integer oldProxyPort = AgentProperty.conf().getAgentProxyPort();
                        if (proxyPort.intValue() != oldProxyPort.intValue()) {
                            // A stored port of 0 sets no restart flag, so a change from 0 to 8080
                            // is only recorded, while a change from 8080 to 8081 also flags a
                            // restart. certKeySize, certExpiryDate, caUpdateTime and ckUpdateTime
                            // follow the same rule.
                            if (oldProxyPort.intValue() != 0) {
                                AgentServerSync.restartState(Boolean.TRUE);
                            }
                            changedKeys.add("agent_proxy_port");
                            changedValues.add(proxyPort);
                        }
                        break;

                    case "IS_ENABLED":
                        Boolean isEnabled = requestJson.getBoolean(key);
                        Boolean oldisEnabled = AgentProperty.conf().getEnabledStatus();
                        if (isEnabled != oldisEnabled) {
                            // Any change to the enabled state flags a restart, with no exception
                            // for a first value.
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("enable_status");
                            changedValues.add(isEnabled);
                        }
                        break;

                    case "MITM":
                        Integer isMitm = requestJson.getInt(key);
                        Integer oldisMitm = AgentProperty.conf().getMitm();
                        if (isMitm != oldisMitm) {
                            changedKeys.add("mitm");
                            changedValues.add(isMitm);
                            // Disabling MITM flags a restart, deletes the certificate through
                            // AgentServerSync and queues "" for each listed certificate, TLS and
                            // trust element, which updateParams turns into deletions.
                            if (isMitm.intValue() == MITMTypes.DISABLE.value) {
                                AgentServerSync.restartState(Boolean.TRUE);
                                AgentServerSync.deleteCert();
                                //clear all cert params when MITM is disabled.
                                changedKeys.add("certKeySize");
                                changedValues.add("");
                                changedKeys.add("certSignatureAlgo");
                                changedValues.add("");
                                changedKeys.add("certExpiryDate");
                                changedValues.add("");
                                changedKeys.add("tlsv1_0");
                                changedValues.add("");
                                changedKeys.add("tlsv1_1");
                                changedValues.add("");
                                changedKeys.add("caCertName");
                                changedValues.add("");
                                changedKeys.add("trustCA");
                                changedValues.add("");
                                changedKeys.add("trustCertExpiry");
                                changedValues.add("");
                                changedKeys.add("trustHostname");
                                changedValues.add("");
                            }
                        }
                        break;

                    case "TRANSPARENT":
                        Boolean isTransparent = requestJson.getBoolean(key);
                        // There is no stored transparent value to compare with; the old state is
                        // derived from MITM, so any MITM value other than DISABLE counts as
                        // transparent. Example: with MITM stored as DISABLE and TRANSPARENT true,
                        // the values differ, so a restart is flagged and transparent is written.
                        Boolean oldIsTransparent = (AgentProperty.conf().getMitm().intValue() != MITMTypes.DISABLE.value);
                        if (isTransparent != oldIsTransparent) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("transparent");
                            changedValues.add(isTransparent);
                        }
                        break;

                    case "PROXY_TYPE":
                        String proxyType = requestJson.getString(key);
                        String oldproxyType = AgentProperty.conf().getproxyType();
                        if (!proxyType.equalsIgnoreCase(oldproxyType)) {
                            // The new proxy type is handed to AgentServerSync before the conf is
                            // written, so it is available before the staged XML reaches the live
                            // directory.
                            AgentServerSync.setChangedProxyType(proxyType);
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("proxy_Type");
                            changedValues.add(proxyType);
                            // For no_proxy or auto_proxy, in any letter case, "" is queued for
                            // proxyValue, and updateParams deletes that element.
                            if (proxyType.equalsIgnoreCase("no_proxy") || proxyType.equalsIgnoreCase("auto_proxy")) {
                                changedKeys.add("proxyValue");
                                changedValues.add("");
                            }
                        }
                        break;

                    case "PROXY_VALUE":
                        // optString gives "" for a JSON null, so a null value that differs from
                        // the stored one is written as "" and deletes proxyValue.
                        String proxyValue = requestJson.optString(key, "");
                        String oldproxyValue = AgentProperty.conf().getproxyValue();
                        if (!proxyValue.equalsIgnoreCase(oldproxyValue)) {
                            // A PROXY_VALUE change requires PROXY_TYPE in the same JSON; getString
                            // throws otherwise, and the catch makes the whole sync return false
                            // with nothing written.
                            String changedProxyType = requestJson.getString("PROXY_TYPE");
                            AgentServerSync.setChangedProxyType(changedProxyType);
                            AgentServerSync.setChangedProxySource(proxyValue);
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("proxyValue");
                            changedValues.add(proxyValue);
                        }
                        break;

                    case "CERT_KEYSIZE":
                        Integer certKeySize = requestJson.getInt(key);
                        Integer oldCertKeySize = AgentProperty.conf().getCertKeySize();
                        if (certKeySize.intValue() != oldCertKeySize.intValue()) {
                            // An old key size of 0 only records the new size without a restart,
                            // just as in the proxy port case.
                            if (oldCertKeySize.intValue() != 0) {
                                AgentServerSync.restartState(Boolean.TRUE);
                            }
                            changedKeys.add("certKeySize");
                            changedValues.add(certKeySize);
                        }
                        break;

                    case "CERT_SIGNATURE_ALGO":
                        // A missing or null algorithm becomes "", which differs from any stored
                        // algorithm, so it is queued as "" and updateParams deletes
                        // certSignatureAlgo.
                        String certSignatureAlgo = requestJson.optString(key, "");
                        String oldCertSignatureAlgo = AgentProperty.conf().getCertSignatureAlgo();
                        if (!certSignatureAlgo.equalsIgnoreCase(oldCertSignatureAlgo)) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("certSignatureAlgo");
                            changedValues.add(certSignatureAlgo);
                        }
                        break;

                    case "CA_CERT_NAME":
                        String caCertName = requestJson.optString(key, "");
                        // The comparison uses the full CA certificate name, while the result is
                        // stored under caCertName.
                        String oldCACertName = AgentProperty.conf().getCACertFullName();
                        if (!caCertName.equalsIgnoreCase(oldCACertName)) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("caCertName");
                            changedValues.add(caCertName);
                        }
                        break;

                    case "CERT_EXPIRY_DATE_MONTHCOUNT":
                        // month count taken
                        Integer certExpiryDate = requestJson.getInt(key);
                        // The stored certExpiryDate holds the same month count, so both sides are
                        // compared as plain integers.
                        Integer oldCertExpiryDate = AgentProperty.conf().getCertExpiryDate();
                        if (certExpiryDate.intValue() != oldCertExpiryDate.intValue()) {
                            if (oldCertExpiryDate.intValue() != 0) {
                                AgentServerSync.restartState(Boolean.TRUE);
                            }
                            changedKeys.add("certExpiryDate");
                            changedValues.add(certExpiryDate);
                        }
                        break;

                    case "CA_UPDATE_TIME":
                        Long updateTime = requestJson.getLong(key);
                        Long oldUpdateTime = AgentProperty.conf().caUpdateTime();
                        if (updateTime.longValue() != oldUpdateTime.longValue()) {
                            // A first time value with an old value of 0 is recorded without a
                            // restart; any later change of the CA update time flags one.
                            if (oldUpdateTime.longValue() != 0) {
                                AgentServerSync.restartState(Boolean.TRUE);
                            }
                            changedKeys.add("caUpdateTime");
                            changedValues.add(updateTime);
                        }
                        break;

                    case "AA_UPDATE_TIME":
                        Long aaUpdateTime = requestJson.getLong(key);
                        Long oldAAUpdateTime = AgentProperty.conf().aaUpdateTime();
                        // The AA and AB update times are recorded without setting a restart flag.
                        if (aaUpdateTime.longValue() != oldAAUpdateTime.longValue()) {
                            changedKeys.add("aaUpdateTime");
                            changedValues.add(aaUpdateTime);
                        }
                        break;

                    case "AB_UPDATE_TIME":
                        Long abUpdateTime = requestJson.getLong(key);
                        Long oldABUpdateTime = AgentProperty.conf().abUpdateTime();
                        if (abUpdateTime.longValue() != oldABUpdateTime.longValue()) {
                            changedKeys.add("abUpdateTime");
                            changedValues.add(abUpdateTime);
                        }
                        break;

                    case "POLICY_1_UPDATE_TIME":
                    case "POLICY_2_UPDATE_TIME":
                        Long policyUpdateTime = requestJson.getLong(key);
                        // The shared case tells the two keys apart by comparing with
                        // CommConstants.POLICY_1_UPDATE_TIME, then picks the matching ConfConstant
                        // element name for the write.
                        boolean isPolicy1 = key.equals(CommConstants.POLICY_1_UPDATE_TIME);
                        Long oldPolicyUpdateTime = isPolicy1 ? AgentProperty.conf().policy1UpdateTime() : AgentProperty.conf().policy2UpdateTime();
                        if (policyUpdateTime.longValue() != oldPolicyUpdateTime.longValue()) {
                            // Unlike caUpdateTime, any policy time change flags a restart, even
                            // when the stored time is 0.
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add(isPolicy1 ? ConfConstant.POLICY_1_UPDATE_TIME : ConfConstant.POLICY_2_UPDATE_TIME);
                            changedValues.add(policyUpdateTime);
                        }
                        break;

                    case "CK_UPDATE_TIME":
                        Long clientKeystoreUpdateTime = requestJson.getLong(key);
                        Long oldClientKeystoreUpdateTime = AgentProperty.conf().ckUpdateTime();
                        if (clientKeystoreUpdateTime.longValue() != oldClientKeystoreUpdateTime.longValue()) {
                            // The client keystore time uses the same rule as the CA time: a change
                            // from 0 is recorded without a restart.
                            if (oldClientKeystoreUpdateTime.longValue() != 0) {
                                AgentServerSync.restartState(Boolean.TRUE);
                            }
                            changedKeys.add("ckUpdateTime");
                            changedValues.add(clientKeystoreUpdateTime);
                        }
                        break;

                    case "GENERAL_CONF_UPDATE_TIME":
                        Long generalConfUpdateTime = requestJson.getLong(key);
                        Long oldGenerakConfUpdateTime = AgentProperty.conf().generalConfUpdateTime();
                        if (generalConfUpdateTime.longValue() != oldGenerakConfUpdateTime.longValue()) {
                            // Any change to the general conf time flags a restart.
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("generalConfUpdateTime");
                            changedValues.add(generalConfUpdateTime);
                        }
                        break;

                    case "TLSV1_0":
                        Boolean tlsv1_0 = requestJson.getBoolean(key);
                        Boolean oldtlsv1_0 = AgentProperty.conf().getTLSV1_0();
                        // Each TLS version switch flags a restart on any change and is stored
                        // under its own lowercase element.
                        if (tlsv1_0 != oldtlsv1_0) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("tlsv1_0");
                            changedValues.add(tlsv1_0);
                        }
                        break;

                    case "TLSV1_1":
                        Boolean tlsv1_1 = requestJson.getBoolean(key);
                        Boolean oldtlsv1_1 = AgentProperty.conf().getTLSV1_1();
                        if (tlsv1_1 != oldtlsv1_1) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("tlsv1_1");
                            changedValues.add(tlsv1_1);
                        }
                        break;

                    case "TLSV1_3":
                        Boolean tlsv1_3 = requestJson.getBoolean(key);
                        Boolean oldtlsv1_3 = AgentProperty.conf().getTLSV1_3();
                        if (tlsv1_3 != oldtlsv1_3) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("tlsv1_3");
                            changedValues.add(tlsv1_3);
                        }
                        break;

                    case "TRUST_CA":
                        Integer trustCA = requestJson.getInt(key);
                        Integer oldtrustCA = AgentProperty.conf().getTrustCA();
                        // The three trust settings are integers; each change flags a restart and
                        // writes the element of the same name.
                        if (trustCA != oldtrustCA) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("trustCA");
                            changedValues.add(trustCA);
                        }
                        break;

                    case "TRUST_CERT_EXPIRY":
                        Integer trustCertExpiry = requestJson.getInt(key);
                        Integer oldtrustCertExpiry = AgentProperty.conf().getTrustCertExpiry();
                        if (trustCertExpiry != oldtrustCertExpiry) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("trustCertExpiry");
                            changedValues.add(trustCertExpiry);
                        }
                        break;

                    case "TRUST_HOSTNAME":
                        Integer trustHostname = requestJson.getInt(key);
                        Integer oldtrustHostname = AgentProperty.conf().getTrustHostname();
                        if (trustHostname != oldtrustHostname) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("trustHostname");
                            changedValues.add(trustHostname);
                        }
                        break;

                    // These case labels take their names from CommConstants, while the written
                    // element names come from ConfConstant, so the JSON key and the XML element
                    // may differ.
                    case CommConstants.SSL_CONNECT_TIMEOUT:
                        Long sslConnectTimeOut = requestJson.getLong(key);
                        Long oldSslConnectTimeOut = AgentProperty.conf().sslConnectTimeOut();
                        if (sslConnectTimeOut.longValue() != oldSslConnectTimeOut.longValue()) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add(ConfConstant.SSL_CONNECT_TIME_OUT);
                            changedValues.add(sslConnectTimeOut);
                        }
                        break;

                    case CommConstants.WEBSOCKET_CONNECT_TIMEOUT:
                        Long websocketConnectTimeOut = requestJson.getLong(key);
                        Long oldWebsocketConnectTimeOut = AgentProperty.conf().websocketConnectTimeOut();
                        if (websocketConnectTimeOut.longValue() != oldWebsocketConnectTimeOut.longValue()) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add(ConfConstant.WEBSOCKET_CONNECT_TIME_OUT);
                            changedValues.add(websocketConnectTimeOut);
                        }
                        break;

                    case CommConstants.WEBSOCKET_MAXFRAME_PAYLOAD:
                        // The server sends this size in KB and it is stored in KB.
                        Integer websocketMaxFramePayLoad = requestJson.getInt(key);
                        Integer oldWebsocketMaxFramePayLoad = AgentProperty.conf().websocketMaxFramePayload();
                        // Both values are in KB, so they are compared and stored without
                        // conversion.
                        if (websocketMaxFramePayLoad.intValue() != oldWebsocketMaxFramePayLoad.intValue()) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add(ConfConstant.WEBSOCKET_MAX_FRAME_PAYLOAD);
                            changedValues.add(websocketMaxFramePayLoad);
                        }
                        break;

                    case "LAST_DATA_RCVD_TIME":
                        Long lastDataRcvdTime = requestJson.getLong(key);
                        Long oldLastDataRcvdTime = AgentProperty.conf().lastDataRcvdTime();
                        // The last-data-received time is only recorded and sets no restart flag.
                        if (lastDataRcvdTime.longValue() != oldLastDataRcvdTime.longValue()) {
                            changedKeys.add("lastDataRcvdTime");
                            changedValues.add(lastDataRcvdTime);
                        }
                        break;

                    case "PROCESS_PROXY_PROTOCOL":
                        Boolean processProxyProtocol = requestJson.getBoolean(key);
                        Boolean oldProcessProxyProtocol = AgentProperty.conf().getProcessProxyProtocol();
                        // The proxy protocol and X-Forwarded-For switches each flag a restart on
                        // any change.
                        if (processProxyProtocol != oldProcessProxyProtocol) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("processProxyProtocol");
                            changedValues.add(processProxyProtocol);
                        }
                        break;

                    case "SEND_PROXY_PROTOCOL":
                        Boolean sendProxyProtocol = requestJson.getBoolean(key);
                        Boolean oldsendProxyProtocol = AgentProperty.conf().getSendProxyProtocol();
                        if (sendProxyProtocol != oldsendProxyProtocol) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("sendProxyProtocol");
                            changedValues.add(sendProxyProtocol);
                        }
                        break;

                    case "PROCESS_X_FORWARDED_FOR_HEADER_SERVER":
                        Boolean processXForwardedForHeader = requestJson.getBoolean(key);
                        Boolean oldprocessXForwardedForHeader = AgentProperty.conf().getProcessXForwardedForHeader();
                        if (processXForwardedForHeader != oldprocessXForwardedForHeader) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("processXForwardedForHeader");
                            changedValues.add(processXForwardedForHeader);
                        }
                        break;

                    case "ADD_X_FORWARDED_FOR_HEADER_CLIENT":
                        Boolean addXForwardedForHeader = requestJson.getBoolean(key);
                        Boolean oldAddXForwardedForHeader = AgentProperty.conf().getAddXForwardedForHeader();
                        if (addXForwardedForHeader != oldAddXForwardedForHeader) {
                            AgentServerSync.restartState(Boolean.TRUE);
                            changedKeys.add("addXForwardedForHeader");
                            changedValues.add(addXForwardedForHeader);
                        }
                        break;
                }
            }

            // Only a non-empty change list reaches updateParams; both lists grow together in every
            // branch, so the arrays passed are the same length.
            if (!changedKeys.isEmpty()) {
                status = updateParams(changedKeys.toArray(new String[0]), changedValues.toArray(new Object[0]));
            }
        } catch (Exception e) {
            // Exceptions from the loop or from updateParams end up here, and status keeps the
            // value it had before the failure.
            e.printStackTrace();
        }

        return status;
    }

    public static boolean testLoadMapDB(String mapdbTemp) {

        DB fileDB = null;
        try {
            File file = new File(mapdbTemp);
            // Integer division rounds down, so 1,023,999 bytes gives 999 KB and is rejected, while
            // 1,024,000 bytes gives 1000 KB and passes. A missing file has a length of 0 and is
            // rejected here without ever being opened.
            Long filesizeInKB = file.length() / 1024;
            if (filesizeInKB < 1000) {
                CasbConstant.COMM_LOG.log(Level.INFO, "Casb - testLoadMapDB - File : " + mapdbTemp + " with FileSize : " + filesizeInKB + " (KB) is corrupted");
                return Boolean.FALSE;
            }
        }
        catch (Exception ex) {
            CasbConstant.COMM_LOG.log(Level.INFO, "MapDB FileSize check : {0} : failed :  {1}", new Object[]{mapdbTemp, CasbCommonUtils.getExceptionLogMessage(ex)});
            ex.printStackTrace();
            return Boolean.FALSE;
        }

        try {
            CasbConstant.COMM_LOG.log(Level.INFO, "MapDB Test Load : {0}", new Object[]{mapdbTemp});
            // The file is opened read-only through a file channel. Reading the size of the
            // domainsSet set makes MapDB actually read the store, so a failure to open or to read
            // ends in the catch below and returns false.
            fileDB = DBMaker.fileDB(mapdbTemp).fileChannelEnable().readOnly().make();

            HTreeMap.KeySet<String> domainsSet = (HTreeMap.KeySet) fileDB.hashSet("domainsSet").createOrOpen();

            CasbConstant.COMM_LOG.log(Level.INFO, "MapDB Test Load : {0} : Success : Total domain Count - {1}", new Object[]{mapdbTemp, domainsSet.size()});
            return Boolean.TRUE;
        }
        catch (Exception e) {
            CasbConstant.COMM_LOG.log(Level.INFO, "MapDB Test Load : {0} : failed :  {1}", new Object[]{mapdbTemp, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
            return Boolean.FALSE;
        }
        finally {
            // This finally belongs only to the second try, so a file rejected by the size check
            // returns before reaching it; "No fileDB opened" is logged only when make() throws.
            if (fileDB != null) {
                fileDB.close(); //forcefully closing the file.
                if (fileDB.isClosed()) {
                    CasbConstant.COMM_LOG.log(Level.INFO, "MapDB Test Load : {0} : closed", new Object[]{mapdbTemp});
                }
                else {
                    CasbConstant.COMM_LOG.log(Level.INFO, "MapDB Test Load : {0} : Error while closing", new Object[]{mapdbTemp});
                }
            }
            else {
                CasbConstant.COMM_LOG.log(Level.INFO, "MapDB Test Load : {0} : No fileDB opened", new Object[]{mapdbTemp});
            }
        }
    }

    /**
     * Test-parses a downloaded policy file, or every policy-*.xml in a downloaded folder. A
     * missing file, an empty folder or a file that does not parse gives false.
     */
    public static boolean validateXmlFiles(String fileOrDir) {
        File file = new File(fileOrDir);
        // A directory is filtered by file name prefix alone, so any name starting with the policy
        // prefix is checked. A plain path is wrapped as a one-element array without checking that
        // it exists, which leaves a missing file to XmlParser.
        File[] files = file.isDirectory() ? file.listFiles((dir, name) -> name.startsWith(CasbPath.policyXmlPrefix)) : new File[]{file};
        // listFiles returns null when the directory cannot be read, which is treated the same as a
        // folder with no matching files.
        if (files == null || files.length == 0) {
            CasbConstant.COMM_LOG.log(Level.INFO, "XML Test Load : {0} : no policy files", new Object[]{fileOrDir});
            return false;
        }
        for (File xmlFile : files) {
            // Checking stops at the first file whose parse gives a null map, and the later files
            // are not examined.
            if (new XmlParser(xmlFile.getPath()).parse().xmlAsMap() == null) {
                CasbConstant.COMM_LOG.log(Level.INFO, "XML Test Load : {0} : failed", new Object[]{xmlFile.getPath()});
                return false;
            }
        }
        CasbConstant.COMM_LOG.log(Level.INFO, "XML Test Load : {0} : Success", new Object[]{fileOrDir});
        return true;
    }

    public static boolean testLoadJKS(String jksTemp, String passwordStr) {
        CasbConstant.COMM_LOG.log(Level.INFO, "JKS Test Load : {0} ", new Object[]{jksTemp});
        // The result is the inverse of isKeyStoreCorrupted, with the path and password passed on
        // unchanged.
        boolean status = !(ProxyServerBootstrap.isKeyStoreCorrupted(jksTemp, passwordStr));

        if (status) {
            CasbConstant.COMM_LOG.log(Level.INFO, "JKS Test Load : {0} : Success", new Object[]{jksTemp});
        }
        else {
            CasbConstant.COMM_LOG.log(Level.INFO, "JKS Test Load : {0} : failed", new Object[]{jksTemp});
        }

        return status;
    }
}
