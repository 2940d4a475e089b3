/*
 * Answers role lookups for pages and components from an XML configuration held in one shared
 * instance. getInstance creates the singleton and its XMLManager, loadConfiguration parses the
 * file into a static document, and the role getters run XPath queries against that document, so
 * loadConfiguration has to run before any lookup. Page and component ids are quoted as XPath
 * literals before they go into the path.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RBAC Security.
 *
 *
 */
public class RBACSecurity {
    private static RBACSecurity instance;
    /**
     * Shared by every caller and replaced as a whole on each loadConfiguration call.
     */
    private static Document confDocument;
    private static XMLManager xmlManager;

    private RBACSecurity() {}

    public static synchronized RBACSecurity getInstance() {
        if (instance == null){
            instance = new RBACSecurity();
            xmlManager = new XMLManager();
        }
        return instance;
    }

    public synchronized void loadConfiguration(String xmlFileName){
        confDocument = xmlManager.readXMLFile(xmlFileName);
    }

    /**
     * Collects the text content of each matched element in document order; returns null when the
     * query gives no node list or no elements, or when it throws XPathException.
     */
    public String[] getRoles(String expression){
        String[] roles = null;
        try {
            NodeList roleNodeList = (NodeList)xmlManager.queryXPath(expression, confDocument, XPathConstants.NODESET);
            if (roleNodeList != null){
                Element[] roleElement = xmlManager.nodeListToElement(roleNodeList);
                if (roleElement != null){
                    ArrayList<String> rolesArrayList = new ArrayList<String>();
                    for (Element tmpRoleElement : roleElement)
                        rolesArrayList.add(tmpRoleElement.getTextContent());
                    roles = rolesArrayList.toArray(new String[rolesArrayList.size()]);
                    rolesArrayList.clear();rolesArrayList=null;
                }
            }
        } catch (XPathException xpathEx){
            xpathEx.printStackTrace();
        }
        return roles;
    }

    public String[] getRolesOnPage(String pageID){
        String[] roles = null;
        if (pageID != null){
            // For pageID home, the expression becomes /RBAC-security/page[@id='home']/role-name.
            String expression = "/RBAC-security/page[@id="+xpathLiteral(pageID)+"]/role-name";
            roles = this.getRoles(expression);
        }
        return roles;
    }

    public String[] getRolesOnComp(String pageID, String componentID){
        String[] roles = null;
        if ((pageID != null) && (componentID != null)){
            String expression = "/RBAC-security/page[@id="+xpathLiteral(pageID)+"]/component[@id="+xpathLiteral(componentID)+"]/role-name";
            roles = this.getRoles(expression);
        }
        return roles;
    }

    // Quotes a value as an XPath string literal so it cannot change the expression.
    private static String xpathLiteral(String value){
        if (value.indexOf('\'') < 0)
            return "'"+value+"'";
        if (value.indexOf('"') < 0)
            return "\""+value+"\"";
        // When a value holds both quote kinds, it is split at each single quote; for example,
        // a'b"c becomes concat('a',"'",'b"c').
        return "concat('"+value.replace("'", "',\"'\",'")+"')";
    }
}
