/*
 * Edits the agent conf XML in place. It parses the file with JDOM, changes direct children of the
 * root element by name, and writes the whole document back to the same path. Calls must run in
 * order: initDoc(), findRoot(), any create/update/delete, then writeToXml(). The static
 * updateParams and deleteParams wrap that sequence for one batch of changes, keeping the document,
 * root and last-touched element as instance state.
 */
package com.calvodex.dsp.casb.conf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Modifies the values of the agent conf xml file.
 */
public class XmlModifier {

	private String path;
	private Document document;
	private Element rootElement;
	/**
	 * Holds the element most recently created or looked up; update() leaves it null when the node
	 * is missing.
	 */
	private Element currentElement;

	public XmlModifier(final String path) {
		this.path = path;
	}

	/**
	 * Must run before findRoot(), and it returns this so the two calls can be chained. A read or
	 * parse error is thrown as an unchecked exception carrying the cause.
	 */
	public XmlModifier initDoc() {
		try {
			File inputFile = new File(path);
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities
			saxBuilder.setExpandEntities(false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = saxBuilder.build(inputFile);
		} catch (JDOMException | IOException e) {
			throw new IllegalStateException("Cannot read conf file " + path, e);
		}
		return this;
	}

	public void findRoot() {
		rootElement = document.getRootElement();
	}

	public boolean create(final String nodeName, final Object nodeValue) {
		boolean created = false;
		// Adds a node only when no child of that name exists, so it never makes a duplicate and
		// returns false without changing an existing node. nodeValue must be non-null, since
		// toString() is called on it.
		if (rootElement.getChild(nodeName) == null) {
			currentElement = new Element(nodeName);
			currentElement.setText(nodeValue.toString());
			rootElement.addContent(currentElement);
			created = true;
		}
		return created;

	}

	public boolean update(final String nodeName, final Object nodeValue) {
		boolean updated = false;
		// getChild returns the first child with this name, so when duplicates exist only the first
		// is changed.
		currentElement = rootElement.getChild(nodeName);
		if (currentElement != null) {
			currentElement.setText(nodeValue.toString());
			updated = true;
		}
		return updated;
	}

	public void delete(final String nodeName) {
		// JDOM's removeChild removes the first child with this name and does nothing when there is
		// none.
		rootElement.removeChild(nodeName);
	}

	public void writeToXml() throws IOException {
		File file = new File(path);
		// When the file is missing, its parent directory and an empty file are created before the
		// document is written.
		if (!Files.exists(file.toPath())) {
			Files.createDirectory(file.getParentFile().toPath());
			Files.createFile(file.toPath());
		}
		XMLOutputter xmlOutput = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		format.setIndent("\t");
		xmlOutput.setFormat(format);
		// FileOutputStream truncates the file, so the tab-indented document fully replaces the old
		// contents.
		try (OutputStream stream = new FileOutputStream(path)) {
			xmlOutput.output(document, stream);
		}
	}

    //update the params in the conf xml; null or empty values remove the node
    public static Boolean updateParams(final String xmlFile, final String[] keys, final Object[] values) throws Exception {
        XmlModifier xmlModifier = new XmlModifier(xmlFile);
        xmlModifier.initDoc().findRoot();
        
        // Keys and values are paired by index, so values needs at least keys.length entries. For
        // example, keys {a, b} with values {"", 5} removes a, then sets b to "5" or creates it.
        for (int i = 0; i < keys.length; i++) {
            if (values[i]==null || values[i].equals("")) {
                xmlModifier.delete(keys[i]);
            } else {
                Boolean isUpdated = xmlModifier.update(keys[i], values[i]);
                if (!isUpdated) {
                    xmlModifier.create(keys[i], values[i]);
                }
            }
        }
        // The file is written once, after all keys are processed, so an exception inside the loop
        // leaves it untouched.
        xmlModifier.writeToXml();
        // Always TRUE when it returns; failures surface only as exceptions.
        return Boolean.TRUE;
    }
    
    public static void deleteParams(final String xmlFile, final String... params) throws Exception {
        XmlModifier xmlModifier = new XmlModifier(xmlFile);
        xmlModifier.initDoc().findRoot();
        
        for (String param : params) {
            xmlModifier.delete(param);
        }
        xmlModifier.writeToXml();
    }

}
