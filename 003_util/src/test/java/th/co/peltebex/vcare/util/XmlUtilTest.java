/*
 * Checks that writing a PropertySet tree to XML bytes and reading it back keeps each node's type,
 * properties, text values (including escaped and non-ASCII text) and child order, and that
 * malformed XML bytes raise SAXException.
 */
package th.co.peltebex.vcare.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XmlUtilTest {

  static PropertySet node(String type, String value) {
    PropertySet ps = new PropertySet();
    ps.setType(type);
    ps.setValue(value);
    return ps;
  }

  @Test
  public void roundTripKeepsTypesPropertiesValuesAndChildOrder() throws Exception {
    PropertySet root = node("message", "");
    root.setProperty("id", "1234");
    PropertySet body = node("body", "");
    // Mixes a non-ASCII character with & and <x>, so both markup escaping and character encoding
    // must survive the round trip.
    root.addChild(node("header", "h\u0e01 & <x>"));
    root.addChild(body);
    PropertySet param = node("param", "");
    param.setProperty("name", "phone");
    param.setProperty("value", "777");
    body.addChild(param);
    // Two same-typed children, one with properties and one with only a value, check that
    // getChildren keeps insertion order.
    body.addChild(node("param", "second"));

    PropertySet back = XmlUtil.xmlBytesToPropertySet(XmlUtil.propertySetToXmlBytes(root));

    assertEquals("message", back.getType());
    assertEquals("1234", back.getProperty("id"));
    assertEquals(2, back.getChildCount());
    assertEquals("h\u0e01 & <x>", back.getChild(0).getValue());
    PropertySet[] params = back.getChild(1).getChildren("param");
    assertEquals(2, params.length);
    assertEquals("phone", params[0].getProperty("name"));
    assertEquals("777", params[0].getProperty("value"));
    assertEquals("second", params[1].getValue());
    // Comparing the serialized forms of both trees catches differences the field-by-field checks
    // above miss.
    assertEquals(XmlUtil.propertySetToXmlString(root), XmlUtil.propertySetToXmlString(back));
  }

  @Test(expected = SAXException.class)
  public void malformedBytesAreASaxException() throws Exception {
    // <b> is never closed before </a>, so these bytes are not well-formed XML.
    XmlUtil.xmlBytesToPropertySet("<a><b></a>".getBytes("UTF-8"));
  }
}
