/*
 * Parses a tab-separated feed file whose first line is a JSON array of column headers, and writes
 * each record into three MapDBThreatContent maps for one full version. The headers give the
 * positions of the URLHASH, CATEGORIES and REPUTATION columns and may carry a _MAPPINGS object for
 * the category keys. For each record it stores the hash's reputation, the list of its category
 * keys found in the mappings, and each such key's mapped value.
 */
package com.calvodex.dsp.casb.threat.data;

import com.calvodex.dsp.casb.threat.constants.MapDBMapName;
import com.calvodex.dsp.casb.threat.constants.ThreatConstants;
import com.calvodex.dsp.casb.threat.data.mapdb.MapDBThreatContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatFeedsProcessor {

    /*
     Reads a tab separated feed file and stores its reputations and categories for the given full version.
     */
    public static void processFile(File file, Long fullVersion) throws Exception {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ThreatConstants.INTERMEDIATE_CHARSET))) {
            String meta = bufferedReader.readLine();//heading e.g.[{"_NAME":"URLHASH"},{"_NAME":"CATEGORIES"},{"_NAME":"REPUTATION"}]
            JSONArray columnHeaders = new JSONArray(meta);

            int reputationIndex = -1;
            int categoriesIndex = -1;
            int urlhashIndex = -1;
            JSONObject categoryMappings = null;
            int numberOfColumns = columnHeaders.length();
            
            for (int i = 0; i < numberOfColumns; i++) {
                JSONObject columnHeader = columnHeaders.getJSONObject(i);
                String columnName = columnHeader.get("_NAME").toString();

                switch (columnName) {

                    case "URLHASH":
                        urlhashIndex = i;
                        break;
                
                    case "REPUTATION":
                        reputationIndex = i;
                        break;
                
                    case "CATEGORIES":
                        categoriesIndex = i;
                        // Mappings are optional; without them no category key is kept, and every
                        // hash gets an empty ID list.
                        categoryMappings = columnHeader.optJSONObject("_MAPPINGS");
                        break;
                    default:
                        break;
                }
            }

            // All three columns must be present, or the file is rejected before any record is
            // stored.
            if ((urlhashIndex == -1) || (reputationIndex == -1) || (categoriesIndex == -1)) {
                throw new Exception();
            }

            // The first column must be URLHASH. This is checked per record, so a file with only a
            // header line is accepted whatever its first column.
            String fileType = columnHeaders.getJSONObject(0).get("_NAME").toString();

            String recordLine = bufferedReader.readLine();
            while (recordLine != null) {
                // String.split drops trailing empty fields, which is why the reputation and
                // category indexes are range-checked below. Example: with headers URLHASH,
                // CATEGORIES, REPUTATION, the line abc\t1,2\t50 stores reputation 50 for abc and,
                // if keys 1 and 2 are mapped, the list ["1","2"].
                String[] recordValues = recordLine.split("\t");

                if (!"URLHASH".equals(fileType)) {
                    throw new Exception();
                }

                if (recordValues.length > reputationIndex) {
                    MapDBThreatContent.add(fullVersion, MapDBMapName.URLHASH_REPUTATION, recordValues[urlhashIndex], recordValues[reputationIndex]);
                }

                JSONArray categoryIDs = new JSONArray();
                // Category keys missing from the mappings are skipped without notice.
                String[] categoryKeys = recordValues.length > categoriesIndex ? recordValues[categoriesIndex].split(",") : new String[0];
                for (String categoryKey : categoryKeys) {
                    Object categoryMappingValue = categoryMappings == null ? null : categoryMappings.opt(categoryKey);
                    if (categoryMappingValue != null) {

                        /*
                         the category - id key is stored rather than the category - id value.
                         Both identify the category.
                         */
                        categoryIDs.put(categoryKey);

                        // The mapping for the same key is written again for every record that uses
                        // it.
                        MapDBThreatContent.add(fullVersion, MapDBMapName.CATEGORY_MAPPINGS, categoryKey, categoryMappingValue.toString());

                    }

                }
                // Written for every record, even when no category matched, so a hash can map to
                // "[]".
                MapDBThreatContent.add(fullVersion, MapDBMapName.URLHASH_CATEGORY_IDS, recordValues[urlhashIndex], categoryIDs.toString());

                recordLine = bufferedReader.readLine();
            }
        }
    }
}
