/*
 * Parses an XML file into a DOM, evaluates XPath expressions against it, keeps only the element
 * nodes of a node list, and writes a bean as XMLEncoder XML text. A failed parse is logged and
 * turns into a null result rather than an exception, so a caller must check readXMLFile's result
 * before passing it to queryXPath.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers: read a file into a DOM, query it with XPath, and write an object as XMLEncoder XML.
 */
public class XMLManager {
	private Logger logger = Logger.getLogger(XMLManager.class);

	/**
	 * Returns null when the file cannot be read or parsed; the error is logged.
	 */
	public Document readXMLFile(String fileName) {
		Document document = null;
		try {
			// A new factory and builder on each call, so one instance keeps no parser state
			// between files.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
		} catch (Exception e) {
			logger.error("Cannot read XML file " + fileName, e);
		}
		return document;
	}

	/**
	 * returnType picks the result kind; for example, XPathConstants.NODESET gives a NodeList that
	 * nodeListToElement can then filter.
	 */
	public Object queryXPath(String expression, Document document, QName returnType) throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().evaluate(expression, document, returnType);
	}

	public Element[] nodeListToElement(NodeList nodeList) {
		ArrayList<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Text, comment and other non-element nodes are skipped, so the array can be shorter
			// than the list.
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) nodeList.item(i));
			}
		}
		return elements.toArray(new Element[elements.size()]);
	}

	public String objectToXMLString(Object object) throws UnsupportedEncodingException {
		ByteArrayOutputStream byteOuts = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(byteOuts);
		encoder.writeObject(object);
		// Closing writes the encoder's closing tags into the stream; reading the bytes before this
		// would give incomplete XML.
		encoder.close();
		// XMLEncoder writes UTF-8 by default, so the bytes are decoded with the same charset.
		return byteOuts.toString("UTF-8");
	}
}
