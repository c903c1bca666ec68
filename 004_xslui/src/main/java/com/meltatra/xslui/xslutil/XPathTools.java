/*
 * Evaluates a small XPath-like subset by walking DOM nodes directly. The subset covers
 * slash-separated child steps, one [left=right] predicate per step, "." for the context node,
 * "@name" for an attribute, and '*' wildcards in names, all compared ignoring case.
 * getNodesByXPath finds the earliest '/' or '[' with getFirstCharAndIndexOf, matches the context's
 * children by name with stringMatch, and recurses on the rest of the expression, adding hits to
 * one shared result list in document order. getValueByXPath turns a match into text, and
 * getValuesByXPath does this for every match. bracketFormulaMatch resolves both sides of a
 * predicate through these same methods.
 */
package com.meltatra.xslui.xslutil;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XPathTools {

  /**
   * Only these two characters split an expression into steps; ']' and '@' are handled inside the
   * branches of getNodesByXPath.
   */
  private static ArrayList _charToSearch = null;

  static {
    _charToSearch = new ArrayList();
    _charToSearch.add("/");
    _charToSearch.add("[");
  }

  /**
   * Get the first node matching the XPath expression
   */
  public static Node getFirstNodeByXPath(Node context, String xpath) 
    throws XSLProcessingException 
  {
    Node ret = null;
    ArrayList nodesTable = getNodesByXPath(context, xpath);
    if (nodesTable.size() > 0) {
      ret = (Node)nodesTable.get(0);
    }
    return ret; 
  }
  
  /**
   * Get the value of the first node matching the XPath expression
   */
  public static String getValueByXPath(Node context, String xpath) 
    throws XSLProcessingException 
  {
    String ret = null;
    Node node = null;

    // expression is a simple quoted string
    if (xpath.startsWith("'")) {
      if (xpath.endsWith("'")) {
        ret = xpath.substring(1, xpath.length()-1);
      }
      else {
        throw new XSLProcessingException("Missing simple quote in expression");
      }
    }
    else {
      try {
        ArrayList nodesTable = getNodesByXPath(context, xpath);
        if (nodesTable.size() > 0) {
          node = (Node)nodesTable.get(0);
          if (node == null) {
            return null;
          }
          // An element yields its first text child, skipping comments and child elements, so
          // <a><b/>x</a> gives "x". Attribute and text nodes give their own value.
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            node = node.getFirstChild();
            while (node != null) {
              if (node.getNodeType() == Node.TEXT_NODE) {
                break;
              }
              node = node.getNextSibling();
            }
          }
        }
      }
      catch (Exception e) {
        throw new XSLProcessingException("Error retrieving value of node : "+e.getMessage());
      }
      // If nothing matches, or a matched element has no text child, the result is null, not an
      // empty string.
      if (node == null) {
        return null;
      }
      ret = node.getNodeValue();
    }
    return ret; 
  }

  /**
   * Get the values of all nodes matching the XPath expression
   */
  public static String[] getValuesByXPath(Node context, String xpath) 
    throws XSLProcessingException 
  {
    ArrayList nodesTable = getNodesByXPath(context, xpath);
    String[] arr = new String[nodesTable.size()];
    for(int i = 0; i < nodesTable.size(); i++) {
      // Each node is read with "." so the rules of getValueByXPath apply per node, and null
      // entries can appear in the array.
      arr[i] = getValueByXPath((Node)nodesTable.get(i), ".");
    }
    return arr;
  }
  
  /**
   * Return a list of nodes reachable with an simple XPath-like expression 
   */
  public static ArrayList getNodesByXPath(Node context, String xpath) 
    throws XSLProcessingException 
  {
    ArrayList ret = new ArrayList();
    // The overload fills a list owned by the caller, so every recursive step adds to the same
    // result.
    getNodesByXPath(context, xpath, ret); 
    return ret;
  }

  /**
   * Return a list of nodes reachable with an simple XPath-like expression 
   */
  public static void getNodesByXPath(Node context, String xpath, ArrayList result) 
    throws XSLProcessingException 
  {
    Node current = null;
    ArrayList candidates = null;
    int initialIndex = -1;
    int j = -1;
    boolean hasLastCrochet = false;
    
    ArrayList firstChar = getFirstCharAndIndexOf(xpath, _charToSearch);
    // When neither '/' nor '[' occurs, char1 is 0 and the default branch handles the expression as
    // a single final step.
    char char1 = ((Integer)firstChar.get(0)).intValue() != -1 ? 
      ((String)firstChar.get(1)).charAt(0) : 0;
    switch(char1) {
      case '[':
        candidates = new ArrayList();
        initialIndex = ((Integer)firstChar.get(0)).intValue();
        // This is true when text follows the first ']'. That text, minus the "]/" skipped at
        // substring(indexOf("]")+2), is then resolved under each node that passed the predicate.
        // For example, "item[@id='3']/name" keeps the item children whose id is 3, then looks up
        // "name" under each of them.
        hasLastCrochet = (xpath.substring(0, xpath.indexOf("]") + 1).length() < xpath.length());
        current = context.getFirstChild();
        if (hasLastCrochet) {
          while (current != null) {
            // The name part is the text before '[' and the formula is the text between '[' and the
            // first ']'.
            if (stringMatch(current.getNodeName(), xpath.substring(0, initialIndex), true) &&
                bracketFormulaMatch(current, xpath.substring(initialIndex + 1, xpath.indexOf("]")))) {
              candidates.add(current);
            }
            current = current.getNextSibling();
          }
        }
        else {
          // Here the predicate is the last step, so the matching children are themselves the
          // results.
          while (current != null) {
            if (stringMatch(current.getNodeName(), xpath.substring(0, initialIndex), true) &&
                bracketFormulaMatch(current, xpath.substring(initialIndex + 1, xpath.indexOf("]")))) {
              result.add(current);
            }
            current = current.getNextSibling();
          }
          return;
        }
        for (j = 0; j < candidates.size(); j++) {
          getNodesByXPath((Node)candidates.get(j), xpath.substring(xpath.indexOf("]") + 2), result);
        }
        return;
      case '/':
        current = context.getFirstChild();
        while (current != null) {
          // For "a/b/c", every child matching "a" (ignoring case, wildcards allowed) is searched
          // recursively with "b/c".
          if (stringMatch(current.getNodeName(), xpath.substring(0, ((Integer)firstChar.get(0)).intValue()), true)) {
            getNodesByXPath(current, xpath.substring(((Integer)firstChar.get(0)).intValue() + 1), result);
          }
          current = current.getNextSibling();
        }
        return;
      default:
        // Final step: "." adds the context node itself, "@name" adds its attribute node (only when
        // the context is an element), and any other text is matched against child names.
        if (xpath.equals(".")) {
          result.add(context);
        }
        else if (xpath.startsWith("@")) {
          if (context.getNodeType() == Node.ELEMENT_NODE) {
            Attr attrNode = ((Element)context).getAttributeNode(xpath.substring(1));
            if (attrNode != null) {
              result.add(attrNode);
            }
          }
        }
        else {
          current = context.getFirstChild();
          while (current != null) {
            if (stringMatch(current.getNodeName(), xpath, true)) {
              result.add(current);
            }
            current = current.getNextSibling();
          }
          return;
        }
        return;
    }
  }

  /**
   * Get the position of the first found stringToSearch occurence 
   * under the param xpath
   * the position could be equal to -1 if not found
   */
  private static ArrayList getFirstCharAndIndexOf(String xpath, ArrayList charToSearch) {
    ArrayList ret = new ArrayList(2);
    int currentItemIndex = -1;
    
    // Starting at -1 and "#" lets the first character found win; after that a smaller index
    // replaces it. For "a[b/c]", '[' is at 1 and '/' at 3, so 1 and "[" are returned.
    ret.add(0, new Integer(-1));
    ret.add(1, new String("#"));
    for (int i = 0; i < charToSearch.size(); i++) {
      currentItemIndex = xpath.indexOf((String)charToSearch.get(i));
      if (currentItemIndex >= 0) {
        if ((((Integer)ret.get(0)).intValue() > currentItemIndex) ||
          (((Integer)ret.get(0)).intValue() == -1)) {
          ret.set(0, new Integer(currentItemIndex));
          ret.set(1, new String((String)charToSearch.get(i)));
        }
      }
    }
    return ret;
  }

  /**
   * Used to complete the functionnality of getNodesByXPath brackets method
   * and support bracket formula to restrict xpath
   * it test the formula to restrict Node 'nodeContext'
   * @param nodeContext : the node referenced by <xpath>
   * @param formula : the string contained between the 2 crochets '[]'
   * @return true if the <formula> matches the node,else false is returned
   */
  public static boolean bracketFormulaMatch(Node nodeContext, String formula) 
    throws XSLProcessingException 
  {
    boolean ret = false;
    // The formula splits at the first '=', and both sides are trimmed.
    int equal = formula.indexOf("=");
    boolean trimmed2 = false;
    String trimmed1 = formula.substring(0, equal).trim();
    String trimmed = formula.substring(equal+1).trim();
    ArrayList nodesTable1   = getNodesByXPath(nodeContext, trimmed1);
    ArrayList nodesTable2 = null;

    // A quoted right side is a literal. Any other right side is resolved as a path, and its node
    // values are compared pairwise with the left values. The method returns true at the first pair
    // that matches, so [@type='Book'] also accepts type="book".
    if (trimmed.startsWith("'")) {
      if (trimmed.endsWith("'")) {
        nodesTable2 = new ArrayList();
        nodesTable2.add(trimmed.substring(1, trimmed.length()-1));
      }
      else {
        throw new XSLProcessingException("Missing simple quote in expression : "+formula);
      }
    }
    else {
      nodesTable2 = getNodesByXPath(nodeContext, trimmed);
      trimmed2 = true;
    }

    for (int i = 0; i < nodesTable1.size(); i++) {
      for (int j = 0; j < nodesTable2.size(); j++) {
        Object valueA = getValueByXPath((Node)nodesTable1.get(i), ".");
        Object valueB = trimmed2 ? getValueByXPath((Node)nodesTable2.get(j), ".") : (String)nodesTable2.get(j);
        // if one of the two values is null we consider that
        // the comparing values do not match.
        if (valueA != null && valueB != null &&
            stringMatch((String)valueA, (String)valueB, true)) {
          return true;
        }
      }
    }

    return ret;
  }

  private static boolean stringMatch(String s1, String s2, boolean ignoreCase) {
    String contextBracketFormula = new String(s2);

    // if the XPath expression asked for everything
    if (s2.compareTo("*") == 0)
      return true;

    // the bracket formula contains asteriks
    if (contextBracketFormula.indexOf("*") != -1) {
      int stringLength        = s1.length();
      int contextBracketFormulaLength = s2.length();
      //all the cases with * contained in the string
      if (s2.startsWith("*") && s2.endsWith("*")) {
        return ignoreCase ? 
          (s1.toLowerCase().indexOf(s2.toLowerCase().substring(1, contextBracketFormulaLength-1))
           != - 1) 
          : (s1.indexOf(s2.substring(1, contextBracketFormulaLength-1)) != -1);
      }
      else if (s2.startsWith("*")) {
        //extend the source chain begining from the end
        return stringMatch(s1.substring(stringLength - contextBracketFormulaLength + 1 < 0 ? stringLength : 
                                        stringLength - contextBracketFormulaLength + 1), 
                           s2.substring(1), ignoreCase);
      }
      else if (s2.endsWith("*")) {
        //normal compare but ignore last *
        return stringMatch(s1.substring(0, stringLength - contextBracketFormulaLength < 0 ? stringLength : 
                                        contextBracketFormulaLength - 1), 
                           s2.substring(0, s2.length() - 1), ignoreCase);
      }
      else {
        // A star in the middle splits the pattern at the first '*' and matches the prefix and
        // suffix separately: "a*z" against "abz" compares "a" with "a" and "z" with "z".
        String part1 = s2.substring(0, s2.indexOf("*"));
        String part2 = s2.substring(s2.indexOf("*") + 1);
        int part1Length = part1.length(), part2Length = part2.length();
        if (stringLength <= Math.min(part1Length, part2Length))
          return false;
        String part1Source = s1.substring(0, part1Length);
        String part2Source = s1.substring(stringLength - part2Length);
        boolean match1 = stringMatch(part1Source, part1, ignoreCase);
        boolean match2 = stringMatch(part2Source, part2, ignoreCase);
        return ((match1) && (match2));
      }
    }

    // otherwise simple string comparison
    else if (ignoreCase) {
      // Without a star the whole name must be equal; every call in this class passes ignoreCase as
      // true.
      return s1.compareToIgnoreCase(s2) == 0 ? true : false;
    }
    else {
      return s1.compareTo(s2) == 0 ? true : false;
    }
  }

  private static boolean stringMatch(StringBuffer source, StringBuffer context, boolean ignoreCase) {
     return stringMatch(source.toString(), context.toString(), ignoreCase);
  }

  /**
   * Utility method to test XPath requests.
   */
  public static void main(String argv[]) {
    XMLDOMBuilder b = null;
    ArrayList nodes = null;
    Document doc = null;

    try {

      b = new XMLDOMBuilder();
      doc = b.newDocument();

      if (argv.length > 1) {
        doc = b.parse(new String(argv[0]));
        System.out.println("XML file parsed");
        // Takes the XML file as the first argument and the expression as the second, then prints
        // the match count and the first match's name.
        nodes = XPathTools.getNodesByXPath((Node)doc, argv[1]);
        if (nodes != null) {
          System.out.println(nodes.size()+" matching results");
          if (nodes.size() > 0) {
            System.out.println("Node name : "+((Node)nodes.get(0)).getNodeName());
          }
        }
      } else {
        System.out.println("Syntaxe : SearchTest <file.xml> XPath");
      }
    } catch (Exception e) {
      e.printStackTrace ();
      return;
    }
  }
}
