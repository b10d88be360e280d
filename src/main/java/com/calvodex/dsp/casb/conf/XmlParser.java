/*
 * Reads an XML file into nested maps keyed by tag name and offers typed lookups of the text of the
 * root's direct children. Call parse() first, since it fills xmlMap, which getTextValue and the
 * typed getters read; until a parse succeeds they all return null. parse(String) builds the JDOM
 * document, then parseToMap walks it recursively, turning each element into an EnumMap of name,
 * trimmed text, attributes, depth and child map.
 */
package com.calvodex.dsp.casb.conf;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class XmlParser {

    private static final Logger LOGGER = Logger.getLogger(XmlParser.class.getSimpleName());

    public enum XMLParserKey {
        ATTRIBUTES, NODE_LEVEL, NODE_NAME, NODE_VALUE, SUB_NODE;
    }

    private String path;

    /**
     * Null until parse() succeeds; a failed later parse leaves the previous map in place.
     */
    private Map<String, List<EnumMap<XMLParserKey, Object>>> xmlMap;

    public XmlParser(String path) {
        this.path = path;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so a value such as "yes" gives
     * false, while a missing or empty tag gives null.
     */
    public Boolean getBooleanValue(String tagName) {
        Boolean value = null;

        String textVal = getTextValue(tagName);

        if (textVal != null && !textVal.isEmpty()) {
            value = Boolean.parseBoolean(textVal);
        }

        return value;
    }

    /**
     * A non-numeric value is caught and gives null, whereas getLongValue lets its
     * NumberFormatException reach the caller.
     */
    public Integer getIntValue(String tagName) {
        Integer value = null;

        try {
            String textVal = getTextValue(tagName);

            if (textVal != null && !textVal.isEmpty()) {
                value = Integer.parseInt(textVal);
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return value;
    }

    public Long getLongValue(String tagName) {
        Long value = null;

        String textVal = getTextValue(tagName);

        if (textVal != null && !textVal.isEmpty()) {
            value = Long.parseLong(textVal);
        }

        return value;
    }

    public String getPath() {
        return path;
    }

    /**
     * Only direct children of the root are searched, and nested tags are never found here.
     */
    public String getTextValue(String tagName) {
        String textVal = null;

        if (xmlMap != null && xmlMap.containsKey(tagName)) {
            // With repeated tags, only the first occurrence in document order is read.
            Map<XMLParserKey, Object> nodeMap = xmlMap.get(tagName).get(0);
            // NODE_VALUE is absent for elements with blank text, so an empty tag yields null
            // rather than an empty string.
            if (nodeMap.containsKey(XMLParserKey.NODE_VALUE)) {
                textVal = (String) nodeMap.get(XMLParserKey.NODE_VALUE);
            }
        }

        return textVal;
    }

    public Map<String, List<EnumMap<XMLParserKey, Object>>> xmlAsMap() {
        return xmlMap;
    }

    /**
     * Failures are logged at INFO and swallowed, and this is returned either way so a lookup can
     * be chained straight after.
     */
    public XmlParser parse() {
        try {
            xmlMap = parse(getPath());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error While Parsing -> {0}", this.path);
            LOGGER.log(Level.INFO, "Error While Parsing XML -> {0}", e.getMessage());
        }

        return this;
    }

    /**
     * Parses one file into a map of the root's children: each tag maps to its occurrences in
     * document order.
     */
    protected Map<String, List<EnumMap<XMLParserKey, Object>>> parse(String path) throws JDOMException, IOException {
            File inputFile = new File(path);
            SAXBuilder saxBuilder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            Document document = saxBuilder.build(inputFile.getCanonicalFile());

            Element rootElement = document.getRootElement();

            return parseToMap(rootElement, 1);
    }

    /**
     * Each call maps one element's children, and nodeNumber is their depth: for
     * <config><db><host>x</host></db></config>, db gets level 1 and host gets level 2.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    private Map<String, List<EnumMap<XMLParserKey, Object>>> parseToMap(Element element, int nodeNumber) {

        // A LinkedHashMap keeps tags in the order of their first appearance.
        HashMap<String, List<EnumMap<XMLParserKey, Object>>> returnMap = new LinkedHashMap<>();

        List<Element> childNodes = element.getChildren();

        for (Element childNode : childNodes) {

            String nodeName = childNode.getName();
            // getTextTrim covers only the element's own text, so a parent whose content is only
            // child elements gets no NODE_VALUE.
            String nodeValue = childNode.getTextTrim();

            EnumMap<XMLParserKey, Object> enumMap = new EnumMap<>(XMLParserKey.class);

            enumMap.put(XMLParserKey.NODE_NAME, nodeName);

            if (!nodeValue.isEmpty()) {
                enumMap.put(XMLParserKey.NODE_VALUE, nodeValue);
            }

            Map<String, List<EnumMap<XMLParserKey, Object>>> subNodeMap = parseToMap(childNode, (nodeNumber + 1));

            // Always present, even when empty, so callers can read an element's children and
            // attributes without a null check.
            enumMap.put(XMLParserKey.SUB_NODE, subNodeMap);

            List<Attribute> attributes = childNode.getAttributes();
            Map<String, String> attributeMap = new HashMap<>();

            for (Attribute attribute : attributes) {

                attributeMap.put(attribute.getName(), attribute.getValue());

            }

            enumMap.put(XMLParserKey.ATTRIBUTES, attributeMap);

            enumMap.put(XMLParserKey.NODE_LEVEL, Integer.valueOf(nodeNumber));

            // Same-named siblings are appended to one list, so every key holds at least one entry,
            // which getTextValue relies on when it calls get(0).
            returnMap.computeIfAbsent(nodeName, k -> new ArrayList<>()).add(enumMap);

        }

        return returnMap;
    }

}
