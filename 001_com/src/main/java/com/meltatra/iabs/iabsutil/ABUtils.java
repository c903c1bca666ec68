/*
 * Static helpers that log exception stack traces and DOM trees through the Logging trace channel,
 * and that rewrite address-book entry elements. The dump methods serialize a subtree into one
 * StringBuffer with depth-based indentation and log it as a single message, while dumpInDetail
 * logs each node separately. replaceACLWithRights reads an entry's first acl element, resolves the
 * user's permissions with a fallback to a default ACL entry, removes the acl and appends a rights
 * child. insertNode and getNode depend on the shared XMLDOMBuilder built in the static
 * initializer.
 */
package com.meltatra.iabs.iabsutil;

import com.meltatra.iabs.iabsapi.AddressBookACL;
import com.meltatra.iabs.iabsapi.PStoreException;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * ABUtils provide utility methods
 * 
 */

public class ABUtils {
    /**
     * Starting depth used by the dump overloads that take no depth.
     */
    public static final transient int    INITIAL_DEPTH   = 1;
    public static final transient String LINE_FEED       = "\n";
    public static final transient String ATTR_SPACE      = " ";
    public static final transient String EQUALS          = "=";
    public static final transient String DOUBLE_QUOTE    = "\"";
    /**
     * Indentation unit that indentDepth writes depth+1 times per line.
     */
    public static final transient String TAG_INDENTATION = "   ";       // 3 spaces

    /**
     * Shared by insertNode and getNode; stays null if construction throws, because the exception
     * is swallowed.
     */
    private static XMLDOMBuilder _domBuilder = null;
	
	static {
		try {
			_domBuilder = new XMLDOMBuilder(Logging.getLogHandler());
		} catch (XMLProcessingException xmle) {
			// IGNORE
		}
	}

    /**
     * Traces the exception's own frames, then the frames of its immediate cause; a cause of the
     * cause is not followed.
     */
    public static void printStackTrace(Exception e) {

        if (null == e) {
            Logging.trace(Logging.UTIL, "printStackTrace: Exception is null");
            return;
        }
            
        StackTraceElement[] elements = e.getStackTrace();
        String              stack    = getStackTraceString(elements);

        if (null == stack)
            Logging.trace(Logging.UTIL, "printStackTrace: StackTrace is not available");
        else {
            Logging.trace(Logging.UTIL, "***** Printing Stack Trace *****");
            Logging.trace(Logging.UTIL, LINE_FEED);
            Logging.trace(Logging.UTIL, stack);
            Logging.trace(Logging.UTIL, LINE_FEED);
        }

        Throwable rootCause = e.getCause();

        // Reusing stack means a missing cause leaves it null, so the root-cause block below is
        // skipped.
        stack = (null == rootCause) ? null :
            getStackTraceString(rootCause.getStackTrace());

        if (null != stack) {
            Logging.trace(Logging.UTIL, "***** Printing Root Cause *****");
            Logging.trace(Logging.UTIL, LINE_FEED);
            Logging.trace(Logging.UTIL, stack);
            Logging.trace(Logging.UTIL, LINE_FEED);
        }
     }

    /**
     * Produces one line per frame from StackTraceElement.toString, with capacity guessed at 64
     * characters per frame; an empty array gives an empty string and null gives null.
     */
    public static String getStackTraceString(StackTraceElement[] ste) {
        if (null == ste) return null;
        StringBuffer sb = new StringBuffer(64 * ste.length);
        for (int i=0; i < ste.length; i++) {
            sb.append(ste[i].toString());
            sb.append(LINE_FEED);
        }
        return sb.toString();
    }

    
    public static void dump(Node node) {
        dump(node, INITIAL_DEPTH);
    }

    public static void dump(Node node, String msg) {
        dump(node, INITIAL_DEPTH, msg);
    }

    /**
     * Brackets the dump between start and end banners labelled with msg; a null node logs only the
     * msg with a note.
     */
    public static void dump(Node node, int depth, String msg) {
    	
        if(null == node)
            Logging.trace(Logging.UTIL, msg+": Node is null");
        else {
        	
            Logging.trace(Logging.UTIL, msg+": ");
            Logging.trace(Logging.UTIL, "***** Started dumping the node for: "+msg+" *****");
            
            dump(node, depth);
            
            Logging.trace(Logging.UTIL, "***** End of dumping the node for: "+msg+" *****");
        }
    }

    /**
     * Collects the whole subtree first so it reaches the log as one trace message rather than one
     * per node.
     */
    public static void dump(Node node, int depth) {
        StringBuffer sb = new StringBuffer(256);
        dump(sb, node, depth);

        Logging.trace(Logging.UTIL, sb.toString());
    }

    /**
     * Recursively serializes the subtree: attributes inline, text on its own indented line, any
     * other node as an open tag, children at depth+1, then a closing tag at the same depth. For <a
     * x="1">hi</a> at depth 1 this yields a line "1" plus 6 spaces and <a x="1">, a line "2" plus
     * 9 spaces and hi, and a line "1" plus 6 spaces and </a>.
     */
    public static void dump(StringBuffer sb, Node node, int depth) {
    	
        if (null == node) return;

        // Attributes get no line break, so they stay inside the parent's open tag written just
        // before.
        if (Node.ATTRIBUTE_NODE == node.getNodeType()) {
        	
            String name  = node.getNodeName();
            String value = node.getNodeValue();
            
            sb.append(ATTR_SPACE);
            sb.append(name);
            sb.append(EQUALS);
            sb.append(DOUBLE_QUOTE);
            sb.append(value);
            sb.append(DOUBLE_QUOTE);
        } else if (Node.TEXT_NODE == node.getNodeType()) { 
        	
            String value = node.getNodeValue();
            indentDepth(sb, depth);
            // A null text value still produces the indented line, just with nothing after it.
            if (null != value)
               sb.append(value);
        } else {
        	
            String name  = node.getNodeName();
            String value = node.getNodeValue();
            
            indentDepth(sb, depth);
            sb.append("<");
            sb.append(name);
            
            if (node.hasAttributes()) {
            	
                NamedNodeMap attrList = node.getAttributes();
                
                if (null != attrList) {
                    int length =attrList.getLength();
                    
                    for (int i=0; i<length; i++) 
                        dump(sb, attrList.item(i), depth+1);
                }
            }
            
            sb.append(">");
            
            // Elements have a null node value in DOM, so this prints content for nodes such as
            // comments, which appear as <#comment> followed by their text.
            if (null != value) {
            	
                indentDepth(sb, depth+1);
                sb.append(value);
            }
            
            if (node.hasChildNodes()) {
   
                NodeList children = node.getChildNodes();

                for (int i=0, max=children.getLength(); 
                     i<max; i++) 
                    dump(sb, children.item(i), depth+1);
            }
            
            indentDepth(sb, depth);
            sb.append("</");
            sb.append(name);
            sb.append(">");
        }
    }

    /**
     * Each line starts with the numeric depth, then depth+1 indentation units; for example depth 2
     * gives a newline, "2", then 9 spaces. A null buffer is ignored.
     */
    public static void indentDepth(StringBuffer sb, int depth) {
    	if (null == sb) return;
        sb.append(LINE_FEED);
        sb.append(depth);
        sb.append(TAG_INDENTATION);
        for (int i=0; i<depth; i++)
            sb.append(TAG_INDENTATION);
    }

    /**
     * Logs every fact as its own trace message instead of building a buffer; attributes are
     * reported at depth+2 and children at depth+1.
     */
    public static void dumpInDetail(Node node, int depth) {
        if(null == node) return;
        
        if (Node.ATTRIBUTE_NODE == node.getNodeType()) {
            String value  = node.getNodeValue();
            
            Logging.trace(Logging.UTIL,
                "node:("+depth+")Attr> "+node.getNodeName()+
                " ("+node.getPrefix()+"|"+node.getNamespaceURI()+"|"+ node.getLocalName()+")"+
                " ["+value+"]");
        } else {
            Logging.trace(Logging.UTIL,
                "node:("+depth+")Name> "+node.getNodeName()+
                " ("+node.getPrefix()+"|"+node.getNamespaceURI()+"|"+ node.getLocalName()+")");
            Logging.trace(Logging.UTIL,
                "node:("+depth+")Class> "+node.getClass().getName()+" Type > "+node.getNodeType());

            String value = node.getNodeValue();
            if(null != value)           
                Logging.trace(Logging.UTIL,
                    "node:("+depth+")Value> "+value);

            if (node.hasAttributes()) {
                NamedNodeMap attrList = node.getAttributes();
                
                // Relies on hasAttributes being true to treat the map as present, unlike dump,
                // which checks for null.
                for (int i=0, l=attrList.getLength(); i<l; i++) 
                   dumpInDetail(attrList.item(i), depth+2);
            }

            if (node.hasChildNodes()) {
   
                NodeList children = node.getChildNodes();

                for (int i=0, max=children.getLength(); 
                     i<max; i++) 
                    dumpInDetail(children.item(i), depth+1);
            }
        }
    }
    
    /**
     * This method looks for the acl node of the entry, evaluates the entry's
     * permission for the current user and adds a <rights> node that displays the users
     * rights to access this entry. If no such node is found, <rights> is guaranteed
     * to appear with an empty value. The method also removes the <acl> node since it 
     * is no longer required.
     * 
     * @param entry - The <code>Element</code> of the entry.
     * @param timFqn - The user's fully qualified name.
     * @param defaultACLEntry - Default ACL entry.
     * @throws PStoreException
     */
    public static void replaceACLWithRights(Element  entry,
												    String  timFqn, 
													String  defaultACLEntry) 
	throws PStoreException
    {
          /* Lets go find the acl node, if any */
        NodeList acllist = entry.getElementsByTagName("acl");
		
		// getElementsByTagName searches all descendants in document order, so only the first acl
		// found anywhere under entry is read and removed; any others stay.
		int aclCount = acllist.getLength();
        // With no acl, rights stays empty, so an empty rights element is still appended.
        String rights = "";
		
        if (aclCount > 0) {
            Node oldNode = acllist.item(0);
            AddressBookACL aclobj = new AddressBookACL ((Element) oldNode);
			boolean userExists = aclobj.isUserPermExists(timFqn);
			
            rights = aclobj.getPermissions(timFqn);
			
            // Falls back to the default entry's permissions when the user has no permission entry
            // of their own, even if getPermissions returned text, or when the user's permissions
            // are null or empty.
            if (rights == null || (rights != null && rights.length() == 0) || (!userExists)) 
                rights = aclobj.getPermissions(defaultACLEntry);
			
      			/* If acl is found, remove it as we don't need it. */
            oldNode.getParentNode().removeChild(oldNode);
        }
    	
       	// append new rights to make them displayable
        insertNode(entry, "rights", rights);
    }
	
	 /**
     * This method adds a child node with a text value to the entry element.
     * 
     * @param entry - The xml element to which the node is to be added.
     * @param tag - The node name to be added.
     * @param value - The value for the node to be added.
     
     * @throws PStoreException
     */
	 
	 public static void insertNode(Element entry, String tag, String value) throws PStoreException {
	 
		Document doc = entry.getOwnerDocument();
		// Builds a detached element with its text child, then appends a copy made by the shared
		// builder rather than the element itself.
		Element child = getNode (doc, tag, value);
		
		if (child == null) {
			throw new PStoreException (9,
						  "Could not create <" + tag + "> tag");
		}
		 
		try {
			// A copy failure is rethrown as PStoreException with code 9 and the builder's message.
			entry.appendChild (_domBuilder.copyNode (child, doc));
		}
		catch (XMLProcessingException xmle) {
			throw new PStoreException (9, xmle.getMessage());
		}
	}
	
	/**
	 * Returns an element named tag owned by doc but not attached to any parent; the caller must
	 * append it. An invalid tag name makes createElement throw, rethrown as PStoreException code
	 * 9.
	 */
	public static Element getNode (Document doc, String tag, String value) throws PStoreException {
    	//create first the element
    	Element item = null;
    	
   	    try {
    		item = doc.createElement(tag);
    	} 
	    catch (DOMException d) {
    		throw new PStoreException (9, d.getMessage());
    	}
    	
    	//create the value node
    	Text itemVal = doc.createTextNode(value);
    	
    	try {
    		// The text node is copied through the builder before being added, matching how
    		// insertNode copies the element.
    		item.appendChild (_domBuilder.copyNode (itemVal, doc));
    	}
	    catch (XMLProcessingException xmle) {
    		throw new PStoreException (9, xmle.getMessage());
    	}
	    return item;
    }
	  
	  /**
	   * Returns the first descendant element named tag whose first child's value equals value
	   * ignoring case, or null. Only the first child is checked, so an element whose first child
	   * is a nested element never matches; searching for "Home" finds a tag containing home.
	   */
	  public static Node getExistingNode (Element entry, String tag, String value) {
		 
		NodeList nodes = entry.getElementsByTagName (tag);
		Element ret = null;
		
		for (int i=0; i < nodes.getLength(); i++) {
			Element nextElement = (Element) nodes.item(i);
			Node n = nextElement.getFirstChild();
			
			if (n != null) {
				// equalsIgnoreCase returns false for a null argument, so a null value finds
				// nothing.
				if (n.getNodeValue() != null && n.getNodeValue().equalsIgnoreCase(value)) {
					ret = nextElement;
					break;
				}
			}
		}		
		return ret;
	  }
	  
	  
	  /**
	   * Like getNode but without the builder copy or exception wrapping; entry only supplies the
	   * owner document, and the new element is returned unattached.
	   */
	  public static Node getNewNode (Element entry, String tag, String value) {
		
		Document doc = entry.getOwnerDocument();
		Element child = doc.createElement(tag);
		Text nodeVal = doc.createTextNode(value);
		child.appendChild(nodeVal);
		return child;
	  }
	 
  
} // end of class
