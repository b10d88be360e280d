/*
 * Keeps a fixed table from upper-case keys to lists of upload service identifiers, and turns a
 * caller's list of keys into one shared set of identifiers whose uploads are to be blocked.
 * Loading clears the set and refills it from the table; the blocking entry point then asks
 * PolicyManager to reload, so the reload comes after the set is rebuilt. The set and the table are
 * static, so all callers share them, and the getter returns the set itself rather than a copy.
 */
package com.calvodex.dsp.casb.gateway.dlp;

import com.calvodex.dsp.casb.gateway.policy.PolicyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DLPManager
{

	private static final Logger LOGGER = Logger.getLogger(DLPManager.class.getSimpleName());
	/**
	 * Rebuilt on each load to hold the union of identifiers for the requested keys; duplicates
	 * collapse, and it stays empty when no known key was given.
	 */
	private static Set<String> fileUploadBlockPolicies = new HashSet<>();
	/**
	 * Filled once in the static block and only read afterwards; a caller's key must match exactly
	 * after trimming, so case matters.
	 */
	private static HashMap<String, ArrayList<String>> fileUploadsBlockServices = new HashMap<String, ArrayList<String>>();

	/**
	 * Broader keys repeat the identifiers of narrower ones, so asking for both a broad key and one
	 * it covers adds no extra entries to the set.
	 */
	static
	{
		ArrayList<String> service = new ArrayList(
				Arrays.asList("zoho_workdrive", "zoho_writer", "zoho_sheets", "zoho_show_content", "zoho_show", "zoho_projects_content", "zoho_mail_content", "zoho_mail_request", "zoho_cliq_content", "zoho_cliq_request", "zoho_commonuploads"));
		fileUploadsBlockServices.put("ZOHOSUITE", service);
		service = new ArrayList(
				Arrays.asList("zoho_mail_content", "zoho_mail_request"));
		fileUploadsBlockServices.put("ZOHOMAIL", service);
		service = new ArrayList(
				Arrays.asList("zoho_cliq_content", "zoho_cliq_request"));
		fileUploadsBlockServices.put("ZOHOCLIQ", service);
		service = new ArrayList(
				Arrays.asList("zoho_workdrive"));
		fileUploadsBlockServices.put("ZOHOWORKDRIVE", service);
		service = new ArrayList(
				Arrays.asList("zoho_writer"));
		fileUploadsBlockServices.put("ZOHOWRITER", service);
		service = new ArrayList(
				Arrays.asList("zoho_sheets"));
		fileUploadsBlockServices.put("ZOHOSHEET", service);
		service = new ArrayList(
				Arrays.asList("zoho_show_content", "zoho_show"));
		fileUploadsBlockServices.put("ZOHOSHOW", service);
		service = new ArrayList(
				Arrays.asList("zoho_projects_content"));
		fileUploadsBlockServices.put("ZOHOPROJECTS", service);
		service = new ArrayList(
				Arrays.asList("m365_onedrive_request", "m365_onedrive_content", "m365_sharepoint_request", "m365_outlook_request", "m365_word_content", "m365_word_request", "m365_excel_request", "m365_powerpoint_request", "m365_powerpoint_content", "m365_stream_content", "m365_forms_content", "m365_forms_request", "m365_planner_content", "m365_planner_request", "m365_yammer_request", "m365_common_upload_request"));
		fileUploadsBlockServices.put("MICROSOFT365", service);
		service = new ArrayList(
				Arrays.asList("m365_onedrive_request", "m365_onedrive_content", "m365_sharepoint_request", "m365_outlook_request"));
		fileUploadsBlockServices.put("ONEDRIVE", service);
		service = new ArrayList(
				Arrays.asList("gdrive", "gdocs", "gsheets", "gslides", "gforms", "gmail_content", "gmail_request", "gchat", "ghangouts", "gsuitecommonuploads"));
		fileUploadsBlockServices.put("GSUITE", service);
		service = new ArrayList(
				Arrays.asList("gmail_content", "gmail_request"));
		fileUploadsBlockServices.put("GOOGLEMAIL", service);
		service = new ArrayList(
				Arrays.asList("ghangouts", "gchat"));
		fileUploadsBlockServices.put("GOOGLEHANGOUTS", service);
		service = new ArrayList(
				Arrays.asList("gdrive"));
		fileUploadsBlockServices.put("GOOGLEDRIVE", service);
		service = new ArrayList(
				Arrays.asList("gdocs"));
		fileUploadsBlockServices.put("GOOGLEDOCS", service);
		service = new ArrayList(
				Arrays.asList("gsheets"));
		fileUploadsBlockServices.put("GOOGLESHEETS", service);
		service = new ArrayList(
				Arrays.asList("gslides"));
		fileUploadsBlockServices.put("GOOGLESLIDES", service);
		service = new ArrayList(
				Arrays.asList("gforms"));
		fileUploadsBlockServices.put("GOOGLEFORMS", service);
		service = new ArrayList(
				Arrays.asList("dropbox_request", "dropbox_content"));
		fileUploadsBlockServices.put("DROPBOX", service);
		service = new ArrayList(
				Arrays.asList("boxuploads"));
		fileUploadsBlockServices.put("BOX", service);
		service = new ArrayList(
				Arrays.asList("yahoo"));
		fileUploadsBlockServices.put("YAHOO", service);
		service = new ArrayList(
				Arrays.asList("allmultipartuploads"));
		fileUploadsBlockServices.put("MULTIPART", service);
	}

	public static void blockFileUploadServices(ArrayList<String> serviceList)
	{
		DLPManager.loadFileUploadPolicies(serviceList);
		PolicyManager.reLoadPolicies();
	}

	public static void loadFileUploadPolicies(ArrayList<String> serviceList)
	{
		// Cleared first, so each load replaces the previous set rather than merging into it; if
		// the loop throws, the set keeps whatever was added before the failure.
		fileUploadBlockPolicies.clear();
		try
		{
			// For example, [" MULTIPART ", "", "XYZ"] trims the first entry to MULTIPART and adds
			// allmultipartuploads, skips the blank entry without logging, and warns about XYZ,
			// leaving one identifier. A null list or a null element throws a NullPointerException,
			// which the catch below handles.
			for (String service : serviceList)
			{
				// Keys are looked up without surrounding whitespace. A key missing from the map
				// is logged and skipped, so the remaining keys are still loaded.
				String key = service.trim();
				if (!key.isEmpty())
				{
					ArrayList<String> arrayList = fileUploadsBlockServices.get(key);
					if (arrayList != null)
					{
						fileUploadBlockPolicies.addAll(arrayList);
					}
					else
					{
						LOGGER.log(Level.WARNING, "DLPManager - loadFileUploadPolicies - unknown key {0}", key);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Only the exception message is logged, at INFO level, and the same exception is then
			// rethrown to the caller.
			LOGGER.log(Level.INFO, "DLPManager - loadFileUploadPolicies - {0}", new Object[]
			{
				ex.getMessage()
			});
			throw ex;
		}
	}

	/**
	 * Returns the live static set, so a later load changes the set that earlier callers already
	 * hold.
	 */
	public static Set<String> fileUploadBlockPolicies()
	{
		return fileUploadBlockPolicies;
	}
}
