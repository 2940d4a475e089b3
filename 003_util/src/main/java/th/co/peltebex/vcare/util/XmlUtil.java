package th.co.peltebex.vcare.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts a PropertySet to XML and back: a PropertySet is one element whose name is its type,
 * whose attributes are its properties, whose text is its value and whose child elements are its
 * children, in order. The XML is UTF-8.
 */
public class XmlUtil {

  private static final String ENCODING = "UTF-8";

  public static byte[] propertySetToXmlBytes(PropertySet prop_set) throws TransformerException {
    Document doc;
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new TransformerException(e);
    }
    doc.appendChild(toElement(doc, prop_set));

    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    transformer.transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  public static String propertySetToXmlString(PropertySet prop_set) throws TransformerException {
    try {
      return new String(propertySetToXmlBytes(prop_set), ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new TransformerException(e);
    }
  }

  public static PropertySet xmlBytesToPropertySet(byte[] xml_bytes) throws SAXException, IOException {
    DocumentBuilder builder;
    try {
      builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    Document doc = builder.parse(new ByteArrayInputStream(xml_bytes));
    return toPropertySet(doc.getDocumentElement());
  }

  private static Element toElement(Document doc, PropertySet prop_set) {
    Element element = doc.createElement(prop_set.getType());
    for (String name = prop_set.getFirstProperty(); name != null; name = prop_set.getNextProperty()) {
      element.setAttribute(name, prop_set.getProperty(name));
    }
    if (prop_set.getValue() != null && prop_set.getValue().length() > 0) {
      element.appendChild(doc.createTextNode(prop_set.getValue()));
    }
    for (int i = 0; i < prop_set.getChildCount(); i++) {
      element.appendChild(toElement(doc, prop_set.getChild(i)));
    }
    return element;
  }

  private static PropertySet toPropertySet(Element element) {
    PropertySet prop_set = new PropertySet();
    prop_set.setType(element.getTagName());
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      prop_set.setProperty(attr.getNodeName(), attr.getNodeValue());
    }
    StringBuffer value = new StringBuffer();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        prop_set.addChild(toPropertySet((Element) node));
      } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
        value.append(node.getNodeValue());
      }
    }
    prop_set.setValue(value.toString());
    return prop_set;
  }
}
