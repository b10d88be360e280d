package com.calvodex.dsp.casb.constants.enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each category pairs a UI display name with the key name used to look it up.
 */
public enum CpPolicyCategory {
	ADVANCED_URL_FILTERING("Advanced URL Filtering", "AdvancedURLFiltering"),
	FILE_UPLOAD_CTRL("File Upload Control","FileUploadControl"),
	LOGIN_CTRL("Login Control","LoginControl"),
	CLOUD_APP_CTRL("Cloud App Control","CloudAppControl"),
	FILE_DOWNLOAD_CTRL("File Download Control", "FileDownloadControl")
	;
	
	CpPolicyCategory(String displayName, String value) {
		this.displayName = displayName;
		this.value = value;
	}
	
	private final String displayName;
	private final String value;

	/**
	 * @return display name of the policy category.
	 */
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * @return key name for the policy category.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @param value - policy category key name
	 * @return CpPolicyCategory enum, or null if none matches.
	 */
	public static CpPolicyCategory getPolicyCategoryEnum(String value) {
		for(CpPolicyCategory category: values()) {
			// Matching ignores case. A null or unknown value matches nothing and yields null.
			if(category.value.equalsIgnoreCase(value)) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Produces one {"OBJECT_NAME": display name, "value": key} object per category, in declaration
	 * order.
	 */
	public static JSONArray toJSONArray() {
		JSONArray jsonArray = new JSONArray();
		for(CpPolicyCategory category:values()) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("OBJECT_NAME",category.getDisplayName());
			jsonObject.put("value",category.getValue());
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
}
