package com.meltatra.xslui.dbtrans;

import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A subclass of DbTranslation which handles database translations that are
 * really two-way translations (as opposed to only one-way translations like
 * the base class).
 * Specifically, the translation of XML back to database data is supported via
 * additional information in the template.
 */
public class TwoWayDbTranslation extends DbTranslation {

    /**
     * Construct a new translation object from templates in the indicated directory.
     *
     * @param templateDir the directory containing the translation templates.
     *
     * @exception DbTransException for any error while reading in templates
     */
    public TwoWayDbTranslation(File templateDir) throws DbTransException {
        super(templateDir);
    }

    /**
     * Converts the given XML sub-document into the
     * XML2DbTranslatable object.
     *
     * <p>Also sets the xlatable's dbtype.
     *
     * @param xmlNode an XML Element representing the source
     * (xml) data - like <tt>user</tt>
     *
     * @param xlatable an object receiving the target (database) data.
     *
     * @exception DbTransException if any errors in translation occur.
     */
    public void reverseTranslate(Element xmlNode, XML2DbTranslatable xlatable)
        throws DbTransException {
        reverseTranslate(xmlNode, xlatable, false);
    }

    /**
     * Same, and with orderCheck true an element of the entry that the template walk can't place
     * (out of the template's order, or unknown to the template) fails with XML_NOT_IN_ORDER
     * instead of being left out.
     */
    public void reverseTranslate(Element xmlNode, XML2DbTranslatable xlatable,
                                 boolean orderCheck)
        throws DbTransException {

        // Both arguments are required, and error code 10 covers either one being null.
        if (xmlNode == null)
            throw new DbTransException(DbTransException.INVALID_PARAMETER,
                                       "null entryElement");
        if (xlatable == null)
            throw new DbTransException(DbTransException.INVALID_PARAMETER,
                                       "null dbEntry");

        // The entry's tag name selects the translation tree, and it also selects the db type
        // below.
        String xmlType = xmlNode.getTagName();
        Document doc = getXlateTreeForXMLType(xmlType); // get the object

        Element elt = doc.getDocumentElement();
        String dbObjType = getDbTypeForXMLType(xmlType);
        if (dbObjType == null)
            throw new DbTransException(DbTransException.DB_TYPE_ERROR,
                                       "getDbTypeForXMLType: can't find xlate template for " + xmlType);

        // The db type is set before any field, so it is present even when the tree walk writes
        // nothing.
        xlatable.setDbType(dbObjType);

        // false marks the top-level call, which matches only the entry root itself and not its
        // siblings.
        convertWriteTree(elt, xmlNode, xlatable, false, orderCheck);
    }


    /**
     * Converts the given XML sub-document into the
     * XML2DbTranslatable object.
     *
     * @param xml2Db Worker element from the DOM translation tree that contains
     * db specific nodes and attributes to be translated. Any other nodes that
     * do not need translation are used for state info (e.g., same xml node handled
     * in the last iter etc.) and in many cases this function recursively processes
     * the tree to handle the necessary nodes.
     *
     * @param entryElt the XML source (xml) element to be translated.
     *
     * @param xlatable an object receiving the target (database) data.
     *
     * @param iter param to indicate if this function is being called
     * recursively. The top level call is indicated by false.
     *
     * @param orderCheck fail on an entry element the walk can't place.
     *
     * @exception DbTransException if any errors in translation occur.
     */
    private void convertWriteTree(Element xml2Db, Element entryElt,
                                  XML2DbTranslatable xlatable, boolean iter,
                                  boolean orderCheck)
        throws DbTransException {

        // 1 to 1 mapping for all other elements
        Element entrySibling = entryElt;
        // Walks template and entry siblings side by side. A pending multivalued field, made of
        // lastSetField and fieldValues, collects values from adjacent entry elements of the same
        // name. It is written to xlatable when a different element or a new field starts, and once
        // more at the end.
        Element templSibling = xml2Db;
        Element firstXchild = null;
        String lastSetField = null;
        ArrayList fieldValues = null;

        while (templSibling != null && entrySibling != null) {
            Element entryChild = null;
            Element currEntryElt = null;

            if (!templSibling.getNodeName().equals(entrySibling.getNodeName())) {
                // If no dbtype field is set (currentField == null) no error is thrown
                // to enable directly comparing ldap dump with the template.
                // However dbtype attribute in the top element has to be set.
                if (lastSetField != null) {
                    // A run of equally named elements has ended, so the collected values of the
                    // pending field are written before moving on in the template.
                    String[] tmp = new String[1];
                    tmp = (String [])fieldValues.toArray(tmp);

                    xlatable.setDbValues(lastSetField, tmp);
                    lastSetField = null;
                }
                // Only the template advances here, so the entry element is retried against the
                // next template element.
                templSibling = getNextElementSibling(templSibling);
                if (templSibling == null) {
                    if (orderCheck)
                        throw new DbTransException(DbTransException.XML_NOT_IN_ORDER, "element " + entrySibling.getNodeName());
                    break;
                }

                continue;
            }

            // loop to handle multivalued attributes. Works correctly only as long
            // as there are no other elements between the multivalued attribute
            // elements
            boolean attrsMatch = false;
            // Several template elements may share a name and differ only in literal attributes.
            // Each is tried in turn until one agrees with the entry element.
            currEntryElt = templSibling;
            HashMap addAttrMap = new HashMap(3);
            HashMap removeAttrMap = new HashMap(3);
            boolean plainAttrFailed = false;
            while (!attrsMatch && currEntryElt != null &&
                   currEntryElt.getNodeName().equals(entrySibling.getNodeName())) {
                plainAttrFailed = false;
                addAttrMap.clear();
                removeAttrMap.clear();
                int i = 0;
                NamedNodeMap attrs = currEntryElt.getAttributes();

                attrsMatch = true;
                for (;attrsMatch && attrs != null;) {
                    Attr tmpAttr = null;

                    // NamedNodeMap.item returns null past the last index, which ends the attribute
                    // scan.
                    if ((tmpAttr = (Attr)attrs.item(i++)) == null) {
                        break;
                    }

                    String attrName = tmpAttr.getName();
                    String attrSrcVal = tmpAttr.getValue();

                    boolean paramIsVal = true;
                    boolean paramIsObjClass = false;
                    // Values starting with db: name database fields. Anything else, including oc:,
                    // is a literal that the entry must agree with.
                    if (attrSrcVal.startsWith("db:")) {
                        paramIsVal = false;
                    } else if (attrSrcVal.startsWith("oc:")) {
                        paramIsObjClass = true;
                    }

                    String attrDestVal = null;

                    Attr destAttr = entrySibling.getAttributeNode(attrName);
                    if (destAttr != null)
                        attrDestVal = destAttr.getValue();

                    if (paramIsVal) {
                        // This is set whenever the template element has a literal attribute,
                        // whether it matched or not. Such elements are never appended to the
                        // previous element's values below.
                        plainAttrFailed = true;
                        // An attribute absent from the entry does not count as a mismatch.
                        if ((attrDestVal != null) &&
                            (!attrSrcVal.equals(attrDestVal))) {
                            attrsMatch = false;
                            break; // while for diff for current element
                        }
                    } else {
                        // These forms carry no field to write and are skipped.
                        if (attrSrcVal.startsWith("db:xml:") ||
                            attrSrcVal.startsWith("db:expr:") ||
                            attrSrcVal.startsWith("db:count:")) {
                            continue;
                        }
                        // The field name follows db:, e.g. db:cn gives cn.
                        String valVal = attrSrcVal.substring("db:".length());

                        // Every db: field of the element is listed with an empty value, so it can
                        // be removed if the entry value turns out empty.
                        removeAttrMap.put(valVal, ""); // to initialize these

                        if (attrDestVal != null) {
                            addAttrMap.put(valVal, attrDestVal);
                        }
                    }

                    // An oc: value also adds its suffix as an objectclass value, e.g. oc:person
                    // adds person. An empty suffix adds nothing.
                    if (paramIsObjClass) {
                        String objClassVal = attrSrcVal.substring("oc:".length());

                        if (objClassVal.length() > 0) {
                            addAttrMap.put("objectclass", objClassVal);
                        }
                    }
                }

                if (!attrsMatch) { // may be in iter to find right aVal

                    // The next template sibling is tried, and the entry element is not consumed.
                    currEntryElt = getNextElementSibling(currEntryElt);

                    continue; // with loop for next aVal, don't consume curr entry
                } else // if that means ok
                    break;
            }

            // The template element has some match for the required
            // object, at least wrt to attributes.
            // We also already know that the element names match in
            // the subsequent flow of code, since it breaks if they do not

            if (!attrsMatch) {
                // Is this really an error? Like <data><db:expr:...><expr1><objA></objA><objB></objB></expr1></db:expr...></data>
                // the ObjectA and ObjectB might never appear in the template. Thats not
                // an error!!!
                entrySibling = getNextElementSibling(entrySibling);
                // The template position is kept, so the next entry element is compared with the
                // same template element.
                if (entrySibling == null)
                    break;

                continue;
            }

            boolean skipRest = true;
            // The template element's text says what to do. Null means a structural node handled
            // through its children, and db: other than db:expr: names a leaf field. Any other text
            // is neither written nor recursed into.
            String templElt = getElementContent(currEntryElt);

            if (templElt == null) { // NULL, no need to set typed nodes
                // without processing this xml node. Actually this could mean
                // an error in the template or this node just needs to be processed
                // in any nested call.
                // e.g. for data/person given below, data element would return with
                // templElt == NULL

                skipRest = false;
                if (addAttrMap.size() > 0)
                    writeAttrFromMap(xlatable, addAttrMap, true);

            } else if (templElt.startsWith("db:") &&
                       !templElt.startsWith("db:expr:")) {
                String entryVal = getElementContent(entrySibling);
                Node previousSib = entrySibling.getPreviousSibling();

                // getPreviousSibling also returns text nodes, so values are appended to the
                // pending field only for directly adjacent elements of the same name.
                if (previousSib != null && entryVal != null && lastSetField != null &&
                    !plainAttrFailed &&
                    entrySibling.getNodeName().equals(previousSib.getNodeName())) {
                    fieldValues.add(entryVal);
                    if (addAttrMap.size() > 0) {
                        writeAttrFromMap(xlatable, addAttrMap, true);
                    }
                } else {

                    // parse and read the tag
                    String currentField = null;
                    String currEntryVal = entryVal;

                    // The field name is the part after the last colon, e.g. db:xml:cfg gives cfg.
                    currentField = templElt.substring(templElt.lastIndexOf(":") + 1);

                    if (templElt.startsWith("db:xml:")) {
                        ByteArrayOutputStream baoStream = new ByteArrayOutputStream(64);

                        try {
                            XMLDOMBuilder.dumpNode(entrySibling, baoStream);
                        } catch (XMLProcessingException xpe) {
                            throw new DbTransException(DbTransException.DOM_ERROR,
                                                       "Couldn't dump Elt " + entrySibling.getTagName() +
                                                       ":" + xpe.getMessage());
                        }
                        String xmlData = baoStream.toString();
                        // Only the lines between the first and last line of the dump are kept. The
                        // searches start at index 2 and at length-2 so that a leading and a
                        // trailing newline are skipped. For example, "<a>\n <b/>\n</a>\n" yields "
                        // <b/>".
                        int i1 = xmlData.indexOf('\n', 2);
                        int i2 = xmlData.lastIndexOf('\n', xmlData.length()-2);

                        if (i1 < 0 || i2 < 0)
                            throw new DbTransException(DbTransException.DOM_ERROR,
                                                       "Couldn't dump/analyze Elt " + entrySibling.getTagName());

                        currEntryVal = xmlData.substring(i1+1, i2); // ignore the < and />
                    }

                    // A new field starts, so the previous field's collected values are written
                    // first.
                    if (lastSetField != null) {
                        String[] tmpStrArr = new String[1];
                        tmpStrArr = (String [])fieldValues.toArray(tmpStrArr);

                        xlatable.setDbValues(lastSetField, tmpStrArr);
                        lastSetField = null;
                    }
                    // A non-empty value starts a new pending field, and more values may follow
                    // from adjacent elements.
                    if (currEntryVal != null && !currEntryVal.equals("")) {
                        if (addAttrMap.size() > 0) {
                            writeAttrFromMap(xlatable, addAttrMap, true);
                        }
                        lastSetField = currentField;
                        fieldValues = new ArrayList();
                        fieldValues.add(currEntryVal);
                    } else {
                        // An empty or missing entry value removes the field and every db:
                        // attribute field of the template element.
                        xlatable.removeDbValues(currentField);
                        if (removeAttrMap.size() > 0)
                            writeAttrFromMap(xlatable, removeAttrMap, false);
                    }
                }
            }


            // Only structural nodes recurse, and only when both sides have children.
            if (!skipRest /* translation not done yet*/ && currEntryElt.hasChildNodes() && entrySibling.hasChildNodes()) {
                Node firstChild = currEntryElt.getFirstChild();

                // The first child of both nodes must be an element, so whitespace before the first
                // child element fails with error 2 or 4.
                if (!(firstChild instanceof Element))
                    throw new DbTransException(DbTransException.IMPROPER_FORMAT_IN_XLATE,
                                               "converWriteTree: Non Element child found in " + currEntryElt.getTagName());
                firstXchild = (Element) firstChild;

                firstChild = entrySibling.getFirstChild();
                if (!(firstChild instanceof Element))
                    throw new DbTransException(DbTransException.DB_XML_ERROR,
                                               "converWriteTree: Non Element child found in " +  entrySibling.getTagName());

                entryChild = (Element) firstChild;
                convertWriteTree(firstXchild, entryChild, xlatable, true, orderCheck);
            }

            // The top-level call handles the entry root only. Nested calls go on with the next
            // entry sibling against the same template element, which lets repeated elements fill
            // one field.
            if (!iter) {           // final call;
                break;
            } else {
                entrySibling = getNextElementSibling(entrySibling);
            }
        }

        // The last pending field has not been written by any later element, so it is written here.
        if (lastSetField != null) {
            String[] tmpStrArr = new String[1];
            tmpStrArr = (String [])fieldValues.toArray(tmpStrArr);

            xlatable.setDbValues(lastSetField, tmpStrArr);
        }
    }

    /**
     * With flag true each entry is written as a single-value field. With flag false each key is
     * removed and its value ignored.
     */
    private void writeAttrFromMap(XML2DbTranslatable xlatable, HashMap map, boolean flag) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String attrName = (String) pairs.getKey();
            String[] attrVal = new String[1];
            attrVal[0] = (String) pairs.getValue();
            if (flag == true)
                xlatable.setDbValues(attrName, attrVal);
            else
                xlatable.removeDbValues(attrName);
        }
    }


    /**
     * Skips text, comment and other non-element nodes, and returns null past the last element
     * sibling.
     */
    private Element getNextElementSibling(Node n) {
        Node nn = n.getNextSibling();
        while (nn != null && !(nn instanceof Element)) {
            nn = nn.getNextSibling();
        }
        return (Element)nn; // could be null
    }
}
