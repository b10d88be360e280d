/*
 * Holds multipart parsing settings read from a JSON object. These are an optional nested-multipart
 * flag, header substrings that mark a part as carrying a file, start and end markers used to cut
 * out a filename, and a file encoding. Each enum constant pairs a JSON setter with a default
 * setter, and the JSON constructor runs one or the other for every constant, depending on whether
 * a key with the constant's name is present. isFilePresentInPart and fetchFileName apply the
 * loaded lists in order. The copy constructor and getNestedMixedRelatedConf derive the conf used
 * for nested mixed-related parts.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser;

import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ShadowFileUtil;
import com.calvodex.dsp.casb.gateway.utils.Pair;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipartConf {

    /**
     * Already lower case, as it must be, because it is compared against lower-cased headers.
     */
    private static final String IS_FILE_PRESENT_IDENFIER_DEFAULT = "filename=\"";
    private static final Pair<String, String> FILENAME_ENCLOSURE_DEFAULT = new Pair<>("filename=\"", "\"");

    /**
     * A Boolean rather than a boolean, so that null (key absent) stays distinct from an explicit
     * false.
     */
    private Boolean isNestedMultipartPresent;
    /**
     * Entries loaded from JSON are lower-cased on load, which isFilePresentInPart relies on.
     */
    private ArrayList<String> isFileInPartIdentifier;
    /**
     * Each pair is a start marker (key) and an end marker (value) around a filename.
     */
    private ArrayList<Pair<String, String>> filenameEnclosureList;    
    private String file_encoding;

    /**
     * Each constant's name is also the JSON key that it reads.
     */
    public enum MultiPartConfConstants {
        IS_NESTED_MULTIPART_PRESENT(
            (multiPartConf,json) -> multiPartConf.setIsNestedMultipartPresent(json),
            multiPartConf -> multiPartConf.setIsNestedMultipartPresentDefault()),
        IS_FILE_IN_PART_IDENTIFIER(
            (multiPartConf,json) -> multiPartConf.setFileInPartIdentifier(json),
            multiPartConf -> multiPartConf.setFileInPartIdentifierDefault()),
        FILENAME_ENCLOSURE_LIST(
            (multiPartConf,json) -> multiPartConf.setFilenameEnclosureList(json),
            multiPartConf -> multiPartConf.setFilenameEnclosureListDefault()),
        FILE_ENCODING(
                (multiPartConf,json) -> multiPartConf.setFileEncoding(json),
                multiPartConf -> multiPartConf.setFileEncodingDefault()); 

        BiConsumer<MultipartConf,JSONObject> initField;
        Consumer<MultipartConf> initDefault;

        MultiPartConfConstants(BiConsumer<MultipartConf,JSONObject> initField, Consumer<MultipartConf> initDefault) {
            this.initField = initField;
            this.initDefault = initDefault;
        }
    }

    /**
     * A shallow copy: the two list fields are shared with the source instance, not duplicated.
     */
    protected MultipartConf(MultipartConf multipartConf) {
        this.isNestedMultipartPresent = multipartConf.isNestedMultipartPresent;
        this.file_encoding = multipartConf.file_encoding;
        this.isFileInPartIdentifier = multipartConf.isFileInPartIdentifier;
        this.filenameEnclosureList = multipartConf.filenameEnclosureList;
    }

    public MultipartConf(JSONObject confJson) {
    	this.file_encoding = null;
        for (MultiPartConfConstants conf : MultiPartConfConstants.values()) {
            // An absent key takes the default. A present key of the wrong JSON type makes the
            // org.json getter throw, which aborts construction.
            if (confJson.has(conf.name())) {
                conf.initField.accept(this, confJson);
            } else {
                conf.initDefault.accept(this);
            }
        }
    }
    
    public Boolean isNestedMultipartPresent() {
        return isNestedMultipartPresent;
    }
    
    public ArrayList<String> getIsFileInPartIdentifier() {
        return isFileInPartIdentifier;
    }
    
    public ArrayList<Pair<String, String>> getFilenameEnclosureList() {
        return filenameEnclosureList;
    }

    public String getFileEncoding() {
        return file_encoding;
    }

    // Default value setters
    private void setIsNestedMultipartPresentDefault() {
        this.isNestedMultipartPresent = null;
    }
    
    private void setFileInPartIdentifierDefault() {
        this.isFileInPartIdentifier = new ArrayList<>();
        this.isFileInPartIdentifier.add(IS_FILE_PRESENT_IDENFIER_DEFAULT);
    }
    
    private void setFilenameEnclosureListDefault() {
        this.filenameEnclosureList = new ArrayList<>();
        this.filenameEnclosureList.add(FILENAME_ENCLOSURE_DEFAULT);
    }
    
    private void setFileEncodingDefault() {
        this.file_encoding = null;
    }

    // Json parsing setter
    private void setIsNestedMultipartPresent(JSONObject json) {
        this.isNestedMultipartPresent = json.getBoolean(MultiPartConfConstants.IS_NESTED_MULTIPART_PRESENT.name());
    }

    /**
     * Each array element is cast to String, so a non-string entry throws ClassCastException.
     */
    private void setFileInPartIdentifier(JSONObject json) {
        JSONArray identifierList = json.getJSONArray(MultiPartConfConstants.IS_FILE_IN_PART_IDENTIFIER.name());
        this.isFileInPartIdentifier = new ArrayList<>();
        identifierList.forEach(param -> this.isFileInPartIdentifier.add(((String)param).toLowerCase()));
    }

    /**
     * The JSON object's keys become start markers and their string values become end markers.
     * Because keys are unique, each start marker appears only once, and the list follows the
     * key-set iteration order.
     */
    private void setFilenameEnclosureList(JSONObject json) {
        JSONObject enclosurePairsJson = json.getJSONObject(MultiPartConfConstants.FILENAME_ENCLOSURE_LIST.name());
        this.filenameEnclosureList = new ArrayList<>();
        enclosurePairsJson.keySet().forEach(key -> {
            Pair searchPair = new Pair<>(key, enclosurePairsJson.getString(key));
            this.filenameEnclosureList.add(searchPair);
        });
    }

    private void setFileEncoding(JSONObject json) {
        this.file_encoding = json.getString(MultiPartConfConstants.FILE_ENCODING.name());
    }
    
    /**
     * Returns true if the lower-cased header contains any configured identifier. For example, the
     * header 'FILENAME="a.txt"' matches the default 'filename="'. An empty identifier list always
     * gives false.
     */
    public Boolean isFilePresentInPart(String header) {
        for (String queryString : this.isFileInPartIdentifier) {
            if (header.toLowerCase().contains(queryString)) { // Perform case agnostic search
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the enclosure pairs in list order and returns the first non-null result. It returns
     * null when no pair yields one or the list is empty.
     */
    public String fetchFileName(String stringContent) {
        String result;
        for (Pair<String, String> enclosure : this.filenameEnclosureList) {
        	result = ShadowFileUtil.getStringBetween(enclosure.getKey(), enclosure.getValue(), stringContent);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns a copy whose nested flag is forced to false. Its identifier and enclosure lists stay
     * shared with the original.
     */
    public static MultipartConf getNestedMixedRelatedConf(MultipartConf multipartConf) {
        MultipartConf conf = new MultipartConf(multipartConf);
        conf.isNestedMultipartPresent = false;
        return conf;
    }
}
