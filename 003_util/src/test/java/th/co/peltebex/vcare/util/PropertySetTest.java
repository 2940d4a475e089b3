package th.co.peltebex.vcare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PropertySetTest {

  @Test
  public void treeOfTypedNodes() {
    PropertySet root = XmlUtilTest.node("root", "v");
    PropertySet a = XmlUtilTest.node("item", "a");
    PropertySet b = XmlUtilTest.node("other", "b");
    PropertySet c = XmlUtilTest.node("item", "c");
    assertEquals(0, root.addChild(a));
    assertEquals(1, root.addChild(b));
    root.insertChildAt(c, 0);
    assertEquals(3, root.getChildCount());
    assertEquals("c", root.getChild(0).getValue());
    PropertySet[] items = root.getChildren("item");
    assertEquals(2, items.length);
    assertEquals("c", items[0].getValue());
    assertEquals("a", items[1].getValue());
    root.removeChild(0);
    assertEquals("a", root.getChild(0).getValue());

    root.setProperty("x", "1");
    root.setProperty("y", "2");
    root.removeProperty("y");
    root.setProperty("z", "3");
    assertTrue(root.propertyExist("x"));
    assertFalse(root.propertyExist("y"));
    Set<String> names = new HashSet<String>();
    for (String name = root.getFirstProperty(); name != null; name = root.getNextProperty()) {
      names.add(name);
    }
    assertEquals(new HashSet<String>(java.util.Arrays.asList("x", "z")), names);

    root.reset();
    assertEquals("", root.getType());
    assertEquals("", root.getValue());
    assertEquals(0, root.getChildCount());
    assertNull(root.getFirstProperty());
    assertNull(root.getNextProperty());
  }
}
