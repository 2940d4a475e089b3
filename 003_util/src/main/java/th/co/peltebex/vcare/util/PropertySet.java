package th.co.peltebex.vcare.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>This class is designed for add/query types of properties in children of the parent
 */
public class PropertySet implements Serializable {
  protected String type = "";
  protected String value = "";

  protected Properties property = new Properties();

  protected Vector child = new Vector();

  protected transient Enumeration enumPropertyNames = null;

  // Public Methods

  /**
   * Adds the child vertex specified by child to this vertex's child array,
   * making the child become this vertex's last child.
   */
  public int addChild(PropertySet psChild) {
	child.addElement(psChild);
	return (child.size() - 1);
  }

  /**
   * Returns the child at the specified index in this vertex's child array.
   */
  public PropertySet getChild(int idxChild) {
	return (PropertySet) child.get(idxChild);
  }

  /**
   * Returns array of children at the specified type
   */
  public PropertySet[] getChildren(String type_value) {

	Enumeration child_enum = child.elements();
	Vector matched_child = new Vector();

	while (child_enum.hasMoreElements()) {
	  PropertySet propset = (PropertySet) child_enum.nextElement();
	  String propset_type = propset.getType();
	  if (propset_type != null) {
		if (propset_type.equals(type_value)) {
		  matched_child.addElement(propset);
		}
	  }
	}

	PropertySet[] propsets = new PropertySet[matched_child.size()];
	for (int i = 0; i < matched_child.size(); i++) {
	  propsets[i] = (PropertySet) matched_child.elementAt(i);
	}

	return propsets;
  }

  /**
   * Returns the number of children of this vertex.
   */
  public int getChildCount() {
	return child.size();
  }

  /**
   * Removes a child at index from this vertex's child array.
   */
  public void removeChild(int idxChild) {
	child.remove(idxChild);
  }

  public String getFirstProperty() {
	enumPropertyNames = property.propertyNames();
	if (enumPropertyNames.hasMoreElements()) {
	  return (String) enumPropertyNames.nextElement();
	}
	else {
	  return null;
	}
  }

  public String getNextProperty() {
	if (enumPropertyNames == null) return null;
	if (enumPropertyNames.hasMoreElements()) {
	  return (String) enumPropertyNames.nextElement();
	}
	else {
	  return null;
	}
  }

  public String getProperty(String pKey) {
	return property.getProperty(pKey);
  }

  public String getType() {
	return type;
  }


  public String getValue() {
	return value;
  }

  /**
   * Inserts a child into this vertex's child array at index.
   */
  public void insertChildAt(PropertySet psChild, int idxChild) {
	child.insertElementAt(psChild, idxChild);
  }

  /**
   * Returns true if the specified key in the property list, false otherwise.
   */
  public boolean propertyExist(String pKey) {
	return property.containsKey(pKey);
  }

  /**
   * Remove property
   */
  public void removeProperty(String pKey) {
	property.remove(pKey);
  }

  /**
   * Reset all PropertySet
   * It is same as new PropertySet
   */
  public void reset() {
    property = new Properties();
	child = new Vector();
	type = "";
	value = "";
	enumPropertyNames = null;
  }

  /**
   * See Property objects
   */
  public void setProperty(String pKey, String pVal) {
	property.setProperty(pKey, pVal);
  }

  /**
   * Set type of PropertySet
   */

  public void setType(String t) {
	type = t;
  }

  public void setValue(String v) {
	value = v;
  }

}
