/*
 * Builds Vendor objects, each holding the Cloudapps whose domains are known, from org and domain
 * JSON files on disk. parseJson drives the work. parseFiles gathers the orgs and apps arrays from
 * files matching each prefix. createDomainsMap fills domainsListMap with app ids mapped to domain
 * lists, either from a previously written list file or from the domain files. setCloudappFilter
 * turns each app's domains into a host-suffix filter. Both collections are instance state that
 * each parseJson call adds to rather than resets.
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

	private List<Vendor> domainGroupList = new ArrayList<>();
	private HashMap<String, Object> domainsListMap = new HashMap<>();
	private static final String APPS = "apps";
	private static final String ORGS = "orgs";
	private static final String WS_HOST = "ws_host";
	private static final String APP_ID = "app_id";
	private static final String ORG_ID = "org_id";
	private static final String DOMAINS = "domains";

	/**
	 * Returns the DomainGroupList.
	 * 
	 * @return List of Vendor (domain group list)
	 */
	public List<Vendor> getDomainGroupList() {
		return domainGroupList;
	}

	/**
	 * Used for Adding vendor list.
	 */
	public List<Vendor> getDomainGroupList(List<Vendor> domainList) {
		// Appends into the caller's list and returns that same list, so the caller's list is
		// changed in place.
		domainList.addAll(domainGroupList);
		return domainList;
	}

	/**
	 * Method to parse all the Domain Group JSON files from the directory and store
	 * it in an JSON Array.
	 */
	private JSONArray parseFiles(String path, String prefix) {

		File dirs = new File(path);
		File[] files = dirs.listFiles();
		JSONObject jsonFile = new JSONObject();
		JSONArray fileArr = new JSONArray();

		// A missing directory makes listFiles return null, and the loop then yields an empty
		// array.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith(prefix)) {
				LOGGER.log(Level.INFO, "Opening DomainGroup File : {0} ", files[i].getName());
				JSONObject tempJson = readJsonFile(files[i]);
				JSONArray tempArray = new JSONArray();
				// The prefix decides which top-level array is taken: orgs for org files, apps for
				// domain files. Any other prefix, or a file lacking that array, contributes
				// nothing.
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
		return fileArr;
	}

	/**
	 * Method to read the Domain Group JSON file
	 */
	private static JSONObject readJsonFile(File file) {
		// Starts as an empty object, so a file that cannot be read or parsed is logged and treated
		// as empty instead of failing the whole load.
		JSONObject jsonObject = new JSONObject();
		try (InputStream inputStream = new FileInputStream(file);) {
			JSONTokener tokener = new JSONTokener(inputStream);
			jsonObject = new JSONObject(tokener);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception: cannot Read file : {0}", file);
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Method to parse the Json and structure it to CASB Datastructure
	 */
	public void parseJson() {

		// Domains must be mapped before the org loop, because apps are matched to their domain
		// lists by app id.
		JSONArray orgJsonArr = parseFiles(CasbPath.domainGroupJsonOrgDir, CasbPath.domainGroupJsonOrgPrefix);
		JSONArray domainsJsonArr = parseFiles(CasbPath.domainGroupJsonDomainDir,
				CasbPath.domainGroupJsonDomainPrefix);
		createDomainsMap(domainsJsonArr);

		for (Object orgObject : orgJsonArr) {
			JSONObject tempOrgJson = (JSONObject) orgObject;
			String orgName = tempOrgJson.getString("org_name");
			int orgId = tempOrgJson.getInt("org_id");
			int org_rep = tempOrgJson.getInt("org_rep");
			Vendor vendor = new Vendor(orgName, orgId, org_rep);

			for (Object app : tempOrgJson.getJSONArray("apps")) {
				JSONObject appJson = (JSONObject) app;
				String appId = appJson.get(APP_ID).toString();
				String appName = appJson.getString("app_name");
				int appReputation = appJson.getInt("app_rep");
				Cloudapp cloudapp = new Cloudapp(vendor, appName, appReputation, appId);
				if (domainsListMap.containsKey(appId)) {
					// The stored value is turned back into a JSONArray by parsing its string form.
					// Map entries may be JSONArray values from createDomainsMap or values loaded
					// from the cache file through toMap.
					JSONArray domainList = new JSONArray(domainsListMap.get(appId).toString());
					if (setCloudappFilter(domainList, cloudapp)) {
						vendor.appendCloudappFilter(cloudapp);
					}
				}
			}
			// A vendor is added even when none of its apps has a domain list.
			domainGroupList.add(vendor);
		}
		LOGGER.log(Level.INFO, "Final Parsed DomainGroup Categories : {0} ", domainGroupList);
	}

	/**
	 * Method to set the Cloudapp Filter.
	 */
	private boolean setCloudappFilter(JSONArray domainList, Cloudapp cloudapp) {
		List<Filter> directFilterList = new ArrayList<>();

		for (Object domain : domainList) {
			// Example: domains a.com and b.com give two ends-with filters on ws_host joined by OR,
			// so a host matches when it ends with either one. A single domain gives just that one
			// filter. An empty list leaves the app without a filter and returns false.
			Filter filter = new StringDirectFilter(WS_HOST, STRING_OPERATORS.ENDS_WITH, (String) domain, Boolean.FALSE);
			directFilterList.add(filter);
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
	 * Method used to check for DomainListJson file, to avoid re-creation of the
	 * Domain list map.
	 */
	private Boolean checkForProcessedJsonFile() {
		Boolean hasFile = false;
		File dirs = new File(CasbPath.domainGroupJsonDir);
		File[] files = dirs.listFiles();
		JSONObject jsonFile = new JSONObject();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().startsWith(CasbPath.domainGroupListPrefix)) {
				jsonFile = readJsonFile(files[i]);
				// Every file with the list prefix is merged in, and a later file overwrites an
				// earlier one's entries for the same app id.
				domainsListMap.putAll(new HashMap<String, Object>(jsonFile.toMap()));
				// Only a non-empty file counts, so an empty or unreadable cached file leads to a
				// rebuild from the domain files.
				hasFile = hasFile || jsonFile.length() > 0;
			}
		}
		return hasFile;
	}

	/**
	 * Method which creates domainListMap from domains JsonArray.
	 */
	private void createDomainsMap(JSONArray domainsJsonArry) {
		Boolean hasFile = checkForProcessedJsonFile();
		// When a cached list was found, the domain files passed in are not used.
		if (!hasFile) {
			for (Object tempObj : domainsJsonArry) {
				JSONObject domainsJson = (JSONObject) tempObj;
				String appId = domainsJson.get(APP_ID).toString();
				JSONArray domainsList = domainsJson.getJSONArray(DOMAINS);
				domainsListMap.put(appId, domainsList);
			}
			writeDomainList();
		}
	}

	/**
	 * Method to write domainListMap object in json file.
	 */
	private void writeDomainList() {
		JSONObject jsonObj = new JSONObject(domainsListMap);
		// The directory constant is joined to the file name without a separator, so it must end
		// with one for the file to land inside that directory. A write failure is only logged.
		try (FileWriter fWrite = new FileWriter(CasbPath.domainGroupJsonDir + "domain-list.json");) {
			fWrite.write(jsonObj.toString());
			fWrite.flush();
			fWrite.close();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Cannot write to the json file : domain-list.json");
		}
	}
}
