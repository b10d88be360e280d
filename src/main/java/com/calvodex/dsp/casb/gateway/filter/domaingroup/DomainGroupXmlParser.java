/*
 * XML source of domain groups, used by DomainGroupManager when the JSON files yield no vendors.
 * parse scans the configured directory for files with the domain-group XML prefix and turns each
 * one into node maps. Each vendor element becomes a Vendor. Each cloudapp element under it becomes
 * a Cloudapp whose filter is built by the inherited parserFilter from that element's direct and
 * group children. Vendors from every file accumulate in one list.
 */
package com.calvodex.dsp.casb.gateway.filter.domaingroup;

import com.calvodex.dsp.casb.conf.XmlParser;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.DomainGroupConfKey;
import com.calvodex.dsp.casb.gateway.filter.FilterXmlParser;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.obj.Cloudapp;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.obj.Vendor;
import com.calvodex.dsp.casb.gateway.policy.obj.Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainGroupXmlParser extends FilterXmlParser {

    private static final Logger LOGGER = Logger.getLogger(DomainGroupXmlParser.class.getSimpleName());

    /**
     * Grows across all files and across calls to parse; nothing clears it.
     */
    private List<Vendor> domainGroupList = new ArrayList<>();

    public DomainGroupXmlParser() {
        this(CasbPath.domainGroupDir);
    }

    public DomainGroupXmlParser(String path) {
        super(path);
    }

    public List<Vendor> getDomainGroupList() {
        return domainGroupList;
    }

    /**
     * A cloudapp with no direct or group children gets a null filter, because parserFilter returns
     * null for an empty map.
     */
    private void parseCloudappNameToObj(Map<String, List<EnumMap<XMLParserKey, Object>>> map, Vendor vendor) throws Exception {
        if (map.containsKey(DomainGroupConfKey.CLOUDAPP.key())) {
            List<EnumMap<XMLParserKey, Object>> cloudappList = map.get(DomainGroupConfKey.CLOUDAPP.key());
            for (EnumMap<XMLParserKey, Object> cloudappMap : cloudappList) {
                String cloudappName = ((Map<String, String>) cloudappMap.get(XMLParserKey.ATTRIBUTES)).get(DomainGroupConfKey.NAME.key());
                Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) cloudappMap.get(XMLParserKey.SUB_NODE);
                Filter finalFilter = parserFilter(subNodes);
                vendor.appendCloudappFilter(new Cloudapp(vendor, cloudappName, finalFilter));
            }
        }
    }

    /**
     * A vendor is added even when it has no cloudapp children; its name comes from the NAME
     * attribute.
     */
    private void parseVendorNameToObj(Map<String, List<EnumMap<XMLParserKey, Object>>> map) throws Exception {
        if (map.containsKey(DomainGroupConfKey.VENDOR.key())) {
            List<EnumMap<XMLParserKey, Object>> vendorList = map.get(DomainGroupConfKey.VENDOR.key());
            for (EnumMap<XMLParserKey, Object> vendorMap : vendorList) {
                Map<String, String> attributeMap = (Map<String, String>) vendorMap.get(XMLParserKey.ATTRIBUTES);
                String vendorName = attributeMap.get(DomainGroupConfKey.NAME.key());
                Vendor vendor = new Vendor(vendorName);
                Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap<String, List<EnumMap<XMLParserKey, Object>>>) vendorMap.get(XMLParserKey.SUB_NODE);
                parseCloudappNameToObj(subNodes, vendor);
                domainGroupList.add(vendor);
            }
        }
    }

    @Override
    public XmlParser parse() {
        final File dirs = new File(getPath());
        File[] files = dirs.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().startsWith(CasbPath.domainGroupXmlPrefix)) {
                LOGGER.log(Level.INFO, "Opening DomainGroup File : {0} ", files[i].getName());
                try {
                    // The path-taking parse overload returns a map from each top-level tag name to
                    // its list of node maps.
                    Map<String, List<EnumMap<XMLParserKey, Object>>> map = parse(files[i].getCanonicalPath());
                    parseVendorNameToObj(map);
                    LOGGER.log(Level.FINE, "DomainGroup File Content : {0} ", map);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while parsing domainGroupFile");
                    e.printStackTrace();
                }
            }
        }
        LOGGER.log(Level.INFO, "Final Parsed DomainGroup Categories : {0} ", domainGroupList);
        return this;
    }
}
