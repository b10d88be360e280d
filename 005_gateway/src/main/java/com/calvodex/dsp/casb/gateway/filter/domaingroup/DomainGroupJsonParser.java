/*
 * Builds vendor and cloud-app groups from JSON files. parseJson reads org files (their "orgs"
 * arrays) and domain files (their "apps" arrays), then builds a map from app id to domain list.
 * The map comes from the processed domain-list files when any of them are non-empty; otherwise it
 * is built from the domain files and written to domain-list.json. Each org becomes a Vendor, and
 * each of its apps with domains becomes a Cloudapp whose filter matches ws_host ending with any of
 * those domains. Results accumulate in domainGroupList, which parseJson only appends to.
 */
package com.calvodex.dsp.casb.gateway.filter.domaingroup;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.obj.Cloudapp;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.obj.Vendor;
import com.calvodex.dsp.casb.gateway.policy.obj.Filter;
import com.calvodex.dsp.casb.gateway.policy.obj.GroupFilter;
import com.calvodex.dsp.casb.gateway.policy.obj.StringDirectFilter;
import com.calvodex.dsp.casb.gateway.utils.operators.BOOLEAN_OPERATORS;
import com.calvodex.dsp.casb.gateway.utils.operators.STRING_OPERATORS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DomainGroupJsonParser {

    private static final Logger LOGGER = Logger.getLogger(DomainGroupJsonParser.class.getSimpleName());

    /**
     * Never cleared, so a second parseJson call on the same instance adds every vendor again.
     */
    private List<Vendor> domainGroupList = new ArrayList<>();

    /**
     * App id string to its domains, filled either from the processed list files or from the domain
     * files, and looked up by parseJson for each app.
     */
    private HashMap<String, Object> domainsListMap = new HashMap<>();

    private static final String APPS = "apps";

    private static final String ORGS = "orgs";

    private static final String WS_HOST = "ws_host";

    private static final String APP_ID = "app_id";

    private static final String ORG_ID = "org_id";

    private static final String DOMAINS = "domains";

    public DomainGroupJsonParser() { }

    public List<Vendor> getDomainGroupList() {
        return domainGroupList;
    }

    /**
     * Appends this parser's vendors to the caller's list and returns that same list, not a copy.
     */
    public List<Vendor> getDomainGroupList(List<Vendor> domainList) {
        domainList.addAll(domainGroupList);
        return domainList;
    }

    /**
     * Collects the entries of every regular file in path whose name starts with prefix. The prefix
     * also picks the array read: the org prefix reads "orgs" and the domain prefix reads "apps". A
     * missing directory, a missing key, another prefix or an unreadable file contributes nothing,
     * so the result may be empty but is never null.
     */
    private JSONArray parseFiles(String path, String prefix) {
        final File dirs = new File(path);
        File[] files = dirs.listFiles();
        JSONObject jsonFile = new JSONObject();
        JSONArray fileArr = new JSONArray();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().startsWith(prefix)) {
                LOGGER.log(Level.INFO, "Opening DomainGroup File : {0} ", files[i].getName());

                JSONObject tempJson = readJsonFile(files[i]);
                JSONArray tempArray = new JSONArray();

                if (prefix.equals(CasbPath.domainGroupJsonOrgPrefix)) {
                    if (tempJson.has(ORGS)) {
                        tempArray = tempJson.getJSONArray(ORGS);
                    }
                } else if (prefix.equals(CasbPath.domainGroupJsonDomainPrefix)) {
                    if (tempJson.has(APPS)) {
                        tempArray = tempJson.getJSONArray(APPS);
                    }
                }

                for (int j = 0; j < tempArray.length(); j++) {
                    jsonFile = tempArray.getJSONObject(j);
                    fileArr.put(jsonFile);
                }

            }
        }
        LOGGER.log(Level.INFO, "Final Parsed DomainGroup Categories : {0} ", domainGroupList);
        return fileArr;
    }

    /**
     * Any failure, such as a missing or malformed file, is logged and yields an empty JSONObject,
     * so callers never receive null.
     */
    private static JSONObject readJsonFile(File file) {
        JSONObject jsonObject = new JSONObject();
        try (InputStream inputStream = new FileInputStream(file)) {
            JSONTokener tokener = new JSONTokener(inputStream);
            jsonObject = new JSONObject(tokener);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception: cannot Read file : {0}", file);
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void parseJson() {

        JSONArray orgJsonArr = parseFiles(CasbPath.domainGroupJsonOrgDir, CasbPath.domainGroupJsonOrgPrefix);
        JSONArray domainsJsonArr = parseFiles(CasbPath.domainGroupJsonDomainDir, CasbPath.domainGroupJsonDomainPrefix);
        // The domain map must be complete before the org loop, because each app looks up its
        // domains in it.
        createDomainsMap(domainsJsonArr);

        for (Object orgObject: orgJsonArr) {
            JSONObject tempOrgJson = (JSONObject) orgObject;
            // getString and getInt throw when a key is missing or has the wrong type. Nothing here
            // catches that, so one bad org stops parseJson, and vendors already added stay in the
            // list.
            String orgName = tempOrgJson.getString("org_name");
            int orgId = tempOrgJson.getInt(ORG_ID);
            int org_rep = tempOrgJson.getInt("org_rep");
            Vendor vendor = new Vendor(orgName, orgId, org_rep);

            for (Object app: tempOrgJson.getJSONArray(APPS)) {
                JSONObject appJson = (JSONObject) app;
                // Using get().toString() makes numeric and string ids produce the same key, e.g.
                // 17 and "17" both give "17".
                String appId = appJson.get(APP_ID).toString();
                String appName = appJson.getString("app_name");
                int appReputation = appJson.getInt("app_rep");
                Cloudapp cloudapp = new Cloudapp(vendor, appName, appReputation, appId);

                // An app without domains gets no filter and is not appended, but its vendor is
                // still added below, even with no apps.
                if (domainsListMap.containsKey(appId)) {
                    JSONArray domainList = new JSONArray(domainsListMap.get(appId).toString());
                    if (setCloudappFilter(domainList, cloudapp)) {
                        vendor.appendCloudappFilter(cloudapp);
                    }
                }
            }
            domainGroupList.add(vendor);
        }
    }

    /**
     * Example: domains ["a.com", "b.org"] give an OR GroupFilter of two ws_host ENDS_WITH filters,
     * and a single domain gives that one filter alone. An empty list leaves the cloudapp untouched
     * and returns false. Each element is cast to String.
     */
    private boolean setCloudappFilter(JSONArray domainList, Cloudapp cloudapp) {
        StringDirectFilter directFilter;
        List<Filter> directFilterList = new ArrayList<>();
        for (Object domain : domainList) {
            directFilter = new StringDirectFilter(WS_HOST, STRING_OPERATORS.ENDS_WITH, (String) domain);
            directFilterList.add(directFilter);
        }
        Filter finalFilter = null;
        if (!directFilterList.isEmpty()) {
            finalFilter = directFilterList.get(0);
            if (directFilterList.size() > 1) {
                finalFilter = new GroupFilter(directFilterList.toArray(new Filter[0]), BOOLEAN_OPERATORS.OR);
            }
            cloudapp.setGroupFilter(finalFilter);
            return true;
        }
        return false;
    }

    /**
     * Merges every file starting with domainGroupListPrefix; a later file overwrites earlier app
     * ids. Returns true if any such file gives a non-empty list; an empty or unreadable one
     * counts as none.
     */
    private Boolean checkForProcessedJsonFile() {
        final File dirs = new File(CasbPath.domainGroupJsonDir);
        File[] files = dirs.listFiles();
        JSONObject jsonFile = new JSONObject();
        Boolean hasFile = false;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().startsWith(CasbPath.domainGroupListPrefix)) {
                jsonFile = readJsonFile(files[i]);

                domainsListMap.putAll(new HashMap<>(jsonFile.toMap()));
                hasFile = hasFile || jsonFile.length() > 0;
            }
        }
        return hasFile;
    }

    /**
     * When a processed list file gave entries, the domain files passed in are ignored entirely.
     */
    private void createDomainsMap(JSONArray domainsJsonArry) {
        Boolean hasFile = checkForProcessedJsonFile();
        if (!hasFile) {
            for (Object tempObj: domainsJsonArry) {
                JSONObject domainsJson = (JSONObject) tempObj;
                String appId = domainsJson.get(APP_ID).toString();
                JSONArray domainsList = domainsJson.getJSONArray(DOMAINS);
                // A later entry with the same app id overwrites an earlier one.
                domainsListMap.put(appId, domainsList);
            }
            writeDomainList();
        }
    }

    private void writeDomainList() {
        JSONObject jsonObj = new JSONObject(domainsListMap);
        // The path is built by plain concatenation, so domainGroupJsonDir must end with a
        // separator. A write failure is only logged, and the in-memory map is still used.
        try (FileWriter fWrite = new FileWriter(CasbPath.domainGroupJsonDir+"domain-list.json")) {
            fWrite.write(jsonObj.toString());
            fWrite.flush();
            fWrite.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot write to the json file : domain-list.json");
            e.printStackTrace();
        }
    }
}
