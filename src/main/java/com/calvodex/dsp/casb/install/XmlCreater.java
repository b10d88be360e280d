/*
 * Writes a flat configuration XML file with one root element and one child element per key whose
 * value is non-null; each child's text is the value's toString. The static createConfXml drives an
 * instance through createRoot, then createNode and appendNode for each pair, then writeToXml. The
 * instance fields carry the document, the root and the last-built node between these calls, so
 * createRoot must run before the others.
 */
package com.calvodex.dsp.casb.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlCreater {

    private static final Logger LOGGER = Logger.getLogger(XmlCreater.class.getSimpleName());

    private String path;

    private Document newDoc;

    private Element rootElement;
    
    /**
     * Holds the element built by the latest createNode until appendNode attaches it to the root.
     */
    private Element currentElement;

    public XmlCreater(String path) {
        this.path = path;
    }

    /**
     * create simple conf xml with the given root node and sub nodes
     *
     * @param path - file path
     * @param rootNode - xml root node
     * @param subNodesKeys - sub nodes key
     * @param subNodeValues - sub node values
     * @throws IOException
     */
    public static void createConfXml(String path, String rootNode, String[] subNodesKeys, Object[] subNodeValues) throws IOException {
        XmlCreater xmlCreater = new XmlCreater(path);
        xmlCreater.createRoot(rootNode);
        // Walks the keys by index, so a values array shorter than the keys throws
        // ArrayIndexOutOfBoundsException, and any extra values are ignored.
        for (int i = 0; i < subNodesKeys.length; i++) {
            // A null value produces no element at all; for example, keys {a, b} with values {1,
            // null} give only <a>1</a>.
            if (subNodeValues[i] != null) {
                xmlCreater.createNode(subNodesKeys[i], subNodeValues[i]).appendNode();
            }
        }
        xmlCreater.writeToXml();
        LOGGER.log(Level.INFO, "Created New Xml at {0}", path);
    }

    private void createRoot(String rootNode){
        rootElement = new Element(rootNode);
        newDoc = new Document(rootElement);
    }
    
    /**
     * Returns this so the new node can be appended in the same chained call.
     */
    private XmlCreater createNode(String nodeName, Object nodeValue){
        currentElement = new Element(nodeName);
        currentElement.setText(nodeValue.toString());
        return this;
    }
    
    private void appendNode(){
        rootElement.addContent(currentElement);
    }
    
     private void writeToXml() throws IOException {
        File file = new File(path);
        // Creates missing parent directories and an empty file first; an existing file is left for
        // the stream below to overwrite.
        if (!Files.exists(file.toPath())) {
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            Files.deleteIfExists(file.toPath());
            Files.createFile(file.toPath());
        }
        XMLOutputter xmlOutput = new XMLOutputter();
        // Pretty format with a tab indent puts each child on its own tab-indented line.
        Format format = Format.getPrettyFormat();
        format.setIndent("\t");
        xmlOutput.setFormat(format);
        // FileOutputStream truncates the file, so all earlier content is replaced;
        // try-with-resources closes the stream even when output fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            xmlOutput.output(newDoc, out);
        }

    }
}
