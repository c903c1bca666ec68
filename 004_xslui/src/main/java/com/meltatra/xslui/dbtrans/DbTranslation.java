package com.meltatra.xslui.dbtrans;

import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  DbTranslation is a Java class to translate database entries to XML
 *  documents, and get database field names from XPath fields for set
 *  partial operation. The database-to-XML translations are specified in
 *  a set of config files which reside under a config dir.
 * 
 */
public class DbTranslation {
        
/**
 * {@link XMLDOMBuilder a XMLDOMBuilder object} for creating DOM documents.
 */
	protected XMLDOMBuilder _domBuilder = null; 
	/**
	 * These three are filled in step, so index i in _dom_tables, _xlate_entry_types and
	 * _xlate_names refers to the same file. Every index-based lookup depends on this.
	 */
	private Document[] _dom_tables = null;
	private Hashtable _return_attributes = null;
	private ArrayList _xlate_entry_types = null;
	private ArrayList _xlate_names = null;

/** 
 * constructor.
 * @param configPath A File object for the path where you put xlate-xxx.xml files 
 * for xxx xml documents.
 * @throws DbTransException
 */
	public DbTranslation(File configPath) throws DbTransException
	{
		if(configPath == null)
			throw new DbTransException(ERROR_NULL_PARAM, "null configPath");
		_xlate_entry_types = new ArrayList();
		_xlate_names = new ArrayList();
		_dom_tables = loadXlateDocs(_xlate_entry_types, _xlate_names, configPath);
		// Needs the documents and their root names loaded first.
		_return_attributes = loadRetAttribs(_xlate_entry_types, _dom_tables);
		try {
			_domBuilder = new XMLDOMBuilder();
		}
		catch(XMLProcessingException e) {
			throw new DbTransException(ERROR_DOM, "Can not create XMLDOMBuilder : "
				+ e.getMessage());
		}
	}

/** 
 * Translate a database entry to an XML document. The caller defines which kind
 * of document you get from which database entry. The translation configurations are
 * defined in a set of xlate-xxx.xml files under a given config path.
 * @param dbEntry {@link DbTranslatable a DbTranslatable object} to be translated.
 * @param docHanger {@link Element an Element object} whose OwnerDocument is
 * an XML document to be translated.
 * @throws DbTransException
 * @return an {@link Element org.w3c.dom.Element object}, which is the XML document 
 * node. 
 */
	public Element translate(DbTranslatable dbEntry, Element docHanger) throws DbTransException {

		if(dbEntry == null) {
			throw new DbTransException(ERROR_NULL_PARAM, "null dbEntry");
		}
		if(docHanger == null) {
			throw new DbTransException(ERROR_NULL_PARAM, "null docHanger");
		}
		Document resultTree = docHanger.getOwnerDocument();
		if(resultTree == null) {
			throw new DbTransException(ERROR_NULL_PARAM, "null resultTree");
		}

		String[] db_types = dbEntry.getDbTypes();
		if(db_types == null) {
			throw new DbTransException(ERROR_PARSE, "translate: getDbTypes returned null");
		}

		//Look for first matching type
		int typeindex = -1;
		for(int i = 0; i < db_types.length; i++) {
			if(db_types[i] == null)
				throw new DbTransException(ERROR_PARSE, "translate: null dbType");
			// Template names are the upper-cased file-name parts, so db types match
			// case-insensitively. The first type in getDbTypes order that has a template wins.
			typeindex = _xlate_names.indexOf(db_types[i].toUpperCase());
			if(typeindex != -1)
				break;
		}
		if(typeindex == -1) {
			throw new DbTransException(ERROR_PARSE, "translate: can't find xlate template for " + db_types[0]);
		}
		Document xlateTree = _dom_tables[typeindex];
		if(xlateTree == null) {
			throw new DbTransException(ERROR_PARSE, "translate: wrong xlate template: " + typeindex + " for " + db_types.toString());
		}

		DocumentFragment frag = resultTree.createDocumentFragment();
		processXlateTree(xlateTree.getDocumentElement(),
		                                  dbEntry, false, frag,
						  resultTree, null);

		if(frag.hasChildNodes()) {
			// The first child must be read before the append below, because appending a fragment
			// moves all its children and leaves it empty. If the template yields several top-level
			// elements, all are attached to docHanger but only the first is returned.
			Element returnTree = (Element)(frag.getFirstChild());
			if(returnTree == null) {
				throw new DbTransException(ERROR_PARSE, "translate: doc fragment has null child");
			}
			docHanger.appendChild(frag);
			return(returnTree);
		}
		else {
			throw new DbTransException(DbTransException.NO_FIELD_MATCH, "translate: doc fragment has no child");
		}
	}

/** 
 * Translate a database entry to an XML document. The caller defines which kind
 * of document you get from which database entry.  The useful difference between
 * 'translate' and this method is 'translate' translates entry to doc inside 
 * the given doc, while this method translates entry to doc in a new doc. The new 
 * doc is disposible and can be garbage-collected. 
 * @param dbEntry {@link DbTranslatable a DbTranslatable object} to be translated.
 * @throws DbTransException
 * @return an {@link Element org.w3c.dom.Element object}, which is the XML document 
 * node. 
 */
	public Element translate(DbTranslatable dbEntry) throws DbTransException {

		if(dbEntry == null) {
			throw new DbTransException(ERROR_NULL_PARAM, "null dbEntry");
		}

		// The throwaway document only hosts the result, so the returned element belongs to it and
		// not to any caller document.
		Document dummyDoc = null;
		Element dummyElem = null;
		try {
			dummyDoc = _domBuilder.newDocument();
			dummyElem = dummyDoc.createElement("dummyElement");
			dummyDoc.appendChild(dummyElem);
		}
		catch (DOMException e) {
			throw new DbTransException(ERROR_DOM, "DbTranslation.translate: Creation of dummyDoc failed : "+
				e.getMessage());
		}
		return(translate(dbEntry, dummyElem));
	}


/**
 * Get DB type string for a XML doc type. 
 * @param xml_type XML type
 * @return a String of DB type
 */
	public String getDbTypeForXMLType(String xml_type)
	{
		// Exact, case-sensitive match on a template's root element name. The answer is the
		// upper-cased file-name part.
		int pos = _xlate_entry_types.indexOf(xml_type);
		if(pos == -1)
			return(null);
		else
			return((String)_xlate_names.get(pos));
	}

/**
 * Get all XML types currently in the system.
 * @return an array of XML types.
 */
	public String[] getXMLTypes()
	{
		return((String[])(_xlate_entry_types.toArray(new String[_xlate_entry_types.size()])));
	}

/**
 * Get database field list for a set of document types.
 * @param xmlTypes An array of document types.
 */
	public String[] getDbAttributeList(ArrayList xmlTypes) 
	{
		if(xmlTypes == null)
			return(null);
		ArrayList retList = new ArrayList();
		String[] new_list = null;
                for(int i = 0; i < xmlTypes.size(); i++) {
			if(xmlTypes.get(i) == null)
				continue;
			String[] parList = (String[])_return_attributes.get(xmlTypes.get(i));
			if(parList == null || parList.length <= 0) 
				continue;
			for(int j = 0; j < parList.length; j++) {
				if(!containsCaseInsensitive(retList, parList[j]) 
					&& parList[j] != null && parList[j].length() > 0) {
					// Names are lower-cased and deduplicated case-insensitively across all
					// requested types. The method returns null, not an empty array, when no type
					// gives any field.
					retList.add(parList[j].toLowerCase());
				}
			}
		}

		if(retList.size() != 0) {      
                	new_list = (String[])retList.toArray(new String[0]);
		}
		return(new_list);
	}
	
/**
 * Get all database field list in the system.
 *
 */
	public String[] getAllDbAttributeList() 
	{
		// The "All" entry holds the union of fields of every template, built in loadRetAttribs.
		return (String[])(_return_attributes.get("All"));
	}

/**
 * Translate a XPath value to database fields, given a document type.
 * @param field XPath field
 * @param shouldParseChildren flag for whether to parse children - true for parsing, false for not parsing.
 * @param xmlType xml type
 * @throws DbTransException
 * @return An ArrayList of translated database fields.
 */
	public ArrayList xlateXPathField(String field, boolean shouldParseChildren, ArrayList xmlType) throws DbTransException
	{
		ArrayList ar = new ArrayList();
		xlateXPathField(field, shouldParseChildren, xmlType, ar);
		// Returns null rather than an empty list when nothing matched.
		if(ar.isEmpty()) {
			return null;
		}
		return(ar);
	}

/**
 * Translate a XPath value to database fields, given a document type.
 * @param field XPath field
 * @param shouldParseChildren flag for whether to parse children - true for parsing, false for not parsing.
 * @param xmlType xml type
 * @param db_fields list receiving the database fields
 * @throws DbTransException
 */
	public void xlateXPathField(String field, boolean shouldParseChildren,
                ArrayList xmlType, ArrayList db_fields) throws DbTransException
	{
		if(field == null) 
			throw new DbTransException(ERROR_NULL_PARAM, "null xpathField");
		if(null == db_fields)
			throw new DbTransException(ERROR_NULL_PARAM, "null dbAttrs");
		Document[] xlateDocList = null;

		// A null or empty xmlType searches every loaded template. Otherwise each named type must
		// exist or the call throws.
		if(null == xmlType || xmlType.isEmpty())
			xlateDocList = _dom_tables;
		else {
			xlateDocList = new Document[xmlType.size()];
			for(int m=xmlType.size()-1; m >= 0; m-- )
				xlateDocList[m] = getXlateTreeForXMLType((String)xmlType.get(m));
		}

		for(int i=0; i<xlateDocList.length; i++) {
			Document targetdoc = xlateDocList[i];
                	ArrayList nodelist = new ArrayList(6);
			Element n = targetdoc.getDocumentElement();

			try {
				XPathTools.getNodesByXPath(n, field, nodelist);
			}
			catch(XSLProcessingException e) {
				throw new DbTransException(ERROR_DOM, "XSL Exception is: " + e.toString());
			}

			for (int j=0; j<nodelist.size();j++) {
				Node node=(Node)nodelist.get(j);
				// With shouldParseChildren, a matched element contributes every db: mapping in its
				// subtree; otherwise only its own value is used.
				if (node instanceof Element && shouldParseChildren == true)
					addChildren(node, db_fields);
				else
					getNodeContent(node, db_fields);
			}
		}
	}

// Private methods
/**
 * Load in xlate-xxx.xml files under a config path.
 * @param xlate_table_namelist receives the root element name of each file.
 * @param xlate_name_list receives the upper-cased xxx part of each file name.
 * @param config_path the config directory.
 * @throws DbTransException
 * @return an array of DOM Document objects for files found in xlateList. 
 */
	private Document[] loadXlateDocs(ArrayList xlate_table_namelist, ArrayList xlate_name_list, File config_path) throws DbTransException {
		String[] xlateList = config_path.list(new XlateFilenameFilter());
		if(xlateList == null)
			throw new DbTransException(ERROR_CANT_READ_FILE, "loadXlateDocs: directory doesn't exist "+config_path.toString());
		else if(xlateList.length <= 0) {
			throw new DbTransException(ERROR_CANT_READ_FILE, "loadXlateDocs: no xlate-*.xml file found under "+
				config_path.toString());
		}
		// Any unreadable or unparseable file aborts the whole load.
		Document[] tableList = new Document[xlateList.length];

		Document curDoc = null;
		for(int i = 0; i < xlateList.length; i++) {
			String filename = xlateList[i];
			File fn = new File(config_path, filename);
			if(!fn.canRead()){
				throw new DbTransException(ERROR_CANT_READ_FILE, config_path+filename);
			}
			try {
				curDoc = new XMLDOMBuilder().parse(fn);
				Element root = curDoc.getDocumentElement();
				String new_type = root.getNodeName();
				// Root name and file-name part are added at the same position as tableList[i].
				xlate_table_namelist.add(new_type);
				String new_name = filename.toUpperCase();
				// The name part is cut by length, so xlate-user.xml gives USER.
				xlate_name_list.add(new_name.substring("xlate-".length(), filename.length() - ".xml".length()));
			}
			catch (XMLProcessingException e) {
                        	throw new DbTransException(DbTransException.IMPROPER_FORMAT_IN_XLATE, config_path+filename);
                	}
			tableList[i] = curDoc;
		}
		return(tableList);
	}

/**
 * get the atts with a DB: prefix and return true if this is dynamically generated  
 * setting of this att.
 * @param s String
 * @param ar ArrayList
 */
	private static boolean processDBexpr(String s, ArrayList ar){
		boolean isDynamic = false;
		// Index 3 is just past "db:". Without a further colon the rest is the field name, so db:cn
		// adds cn.
		int startPos = 3;
		if (s.indexOf(':', startPos)== -1)
		{
			ar.add(s.substring(startPos)); 
			isDynamic = true;
		}
		else {
			switch (s.charAt(startPos)) {
			case 'x':
				// Found xml expression
				ar.add(s.substring(startPos + 4));
				isDynamic = true;
				break;
			case 'p':
				// Found param expression
				ar.add(s.substring(startPos + "param:".length()));
				isDynamic = true;
				break;
			case 'e':
				int pos = startPos + "expr:".length();
				while ((pos = s.indexOf("db:", pos))!= -1) {
					isDynamic = true;
					int plus = s.indexOf('+', pos);
					if (plus!=-1)
					{
						// step back over the spaces before '+'
						while (s.charAt(plus-1) == ' ') 
						{
							plus--;
						}
					}
					if (plus == -1) {
						ar.add(s.substring(pos + "db:".length()));
						break;
					}
					else
					{
						ar.add(s.substring(pos + "db:".length(), plus));
						pos = plus;
					}
				}
				break;
			}
		}

		return(isDynamic);
	}
/** 
  * Parse children of xpath node, and collect the db: mappings of text nodes
  * and attributes through processDBexpr.
  * @param node org.w3c.dom.Node object
  * @param ar ArrayList 
  */
	
	private static void addChildren(Node node, ArrayList ar){

		// Text nodes and attribute values are collected only when they start with "db:". The
		// recursion covers the whole subtree.
		if (node.getNodeType() == Node.TEXT_NODE){
			String strval = node.getNodeValue();
			if (strval.startsWith("db:"))
				processDBexpr(strval, ar);
		} 

		else if (node instanceof Element) {
			if (node.hasAttributes()) {
				NamedNodeMap att = node.getAttributes();
                        	int nat = att.getLength();
				for(int j = 0; j < nat; j++) {
					Attr a = (Attr)att.item(j);
					String strval = a.getValue();
					if (strval!=null)
						if (strval.startsWith("db:"))
						processDBexpr(strval, ar);
				}
			}

			if (node.hasChildNodes()){
				NodeList nodeList = node.getChildNodes();
				int nl = nodeList.getLength();
				for (int j=0;j<nl;j++){
					Node curNode = nodeList.item(j);
					addChildren(curNode, ar);
				}
			}
			
		} 
	}
/** 
  * get the db mappings for the xpath attribute
  * @param n definition
  * @param ar ArrayList
  */
	private static boolean getNodeContent(Node n, ArrayList ar){
		    String s=null;
		    boolean isDynamic = false;
                    // Only attributes and elements have a value here, and an element contributes
                    // its first text child. db: values go through processDBexpr, and any other
                    // non-empty value is added as it stands.
                    if (n instanceof Attr){
			    s = n.getNodeValue();
                    } else if (n instanceof Element){
			    s =  getElementContent(n);
                    }
                    if (s!=null && s.startsWith("db:"))
			    isDynamic = processDBexpr(s, ar);
		    else
			if (s!=null && s.length()>0)
		    		ar.add(s);

		    if (isDynamic)
			    return true;
		    else
			    return (false);
	}

	protected static String getElementContent(Node n)
	{
		// Returns the first text child, skipping element children; null if there is none.
		Node child = n.getFirstChild();
		while(child != null) {
			if(child.getNodeType() == Node.TEXT_NODE)
				return(child.getNodeValue());
			child = child.getNextSibling();
		}
		return(null);
	}
/**
 * expand db: tag when it's like db:xxx + 'ABC' + db:yyy. This method is a
 * superset of a single db: tag.
 */
	private static String parseSubExpr(String line, DbTranslatable dbEntry) throws DbTransException {
		char c;
		String keyString = null;
			
		String[] retVal = new String[1];
		int pos = 0;
		retVal[0] = "";

		// For db:sn + ' ' + db:cn the loop resolves sn, stepping back over the space before the
		// first '+'. It then skips '+' and spaces, copies the quoted blank, and resolves cn. The
		// result is the first value of sn, a blank and the first value of cn.
		while(pos < line.length()) {
			if(pos < 0) 
				break;
			c = line.charAt(pos);
			switch(c) {
				case 'd':
					// possibly db tag
					int posplus = line.indexOf('+', pos);
					if (posplus!=-1)
					{
						// step back over the spaces before '+'
						while (line.charAt(posplus-1) == ' ') 
						{
							posplus--;
						}
					}
					keyString = null;
					if (posplus == -1) {	 
						// db keys
						keyString = line.substring(line.indexOf("db:", pos)+"db:".length());					
					}
					else {
						// db keys
						keyString = line.substring(line.indexOf("db:", pos)+"db:".length(), posplus);
					}
					
					// After the last key posplus is -1, which ends the loop at the check above.
					pos = posplus;
					String[] pVal = null;
					// get subparam
					try {
						// Only pVal[0] is used, so further values of a multi-valued field are
						// dropped.
						pVal = dbEntry.getDbValue(keyString);
					}
					catch(Exception e) {
						throw new DbTransException(ERROR_PARSE, "dbReadinst db: "+e.getMessage());
					}
					// save return
					if(pVal != null)
						retVal[0] += pVal[0];
					else
						return(null);

					break;
				case '+':
					pos ++;
					continue;
				case '\'':
					int ppos = line.indexOf('\'', pos + 1);
					retVal[0] += line.substring(pos + 1, ppos);
					pos = ppos + 1;
					continue;
				case ' ':
					pos ++;
					continue;
				default:
					 break;
			}
		}
		if (retVal!= null) {
			return retVal[0];
		}
		else {
			return null; 
		}
	}

/**
 * Return DB value for this tag. The tag is like db:param:xxx.
 */
	private static String[] parseDbExpr(String tag, DbTranslatable dbEntry, int pos) throws DbTransException {
		String keyString;

		String[] pVal = null;
		if(tag.startsWith("db:param:")) {
                	// db keys, we support only one
                	keyString = tag.substring("db:param:".length());

			// Only the first value is kept even when the field has several; a missing field gives
			// null.
			pVal = new String[1];
			try {
				String[] dbVal = dbEntry.getDbValue(keyString);
				if(dbVal != null)
                			pVal[0] = dbVal[0];
				else
					pVal = null;
			}
			catch(Exception e) {
				throw new DbTransException(ERROR_PARSE, "dbReadinst db:param:"+e.getMessage());
			}
                }
		else if(tag.startsWith("db:count:")) {
			pVal = new String[1];
			// pos is 0-based and the count is 1-based, so position 2 gives "3".
			pVal[0] = Integer.toString(pos + 1);
		}
		else if(tag.startsWith("db:expr:")) {
			int startPos = 0;
			int count = 0;
			int nullCount = 0;
			int ppos = 0;
			String tmp = null;
			boolean done = false;
			keyString = tag.substring("db:expr:".length());
			pVal = new String[1];
			// Alternatives are separated by "||" and tried left to right, and the first that
			// yields a value wins. For db:expr:db:mail||db:uid the mail value is used when
			// present, else the uid value, else the result is null.
			while(startPos < tag.length() && !done) {
				if(startPos < 0)
					break;
				count ++;
				ppos = keyString.indexOf("||", startPos);
				if(ppos == -1) {// no more
					done = true;
					tmp = parseSubExpr(keyString.substring(startPos), dbEntry);
					if(tmp != null)
						pVal[0] = tmp;
					else
						pVal = null;
					continue;
				}
				tmp = null;
				try {
					tmp = parseSubExpr(keyString.substring(startPos, ppos), dbEntry);
				}
				catch(DbTransException e) {
					throw new DbTransException(ERROR_PARSE, "dbReadinst db:param:"+e.getMessage());
				}
				startPos = ppos + 2;
				if(tmp == null)
					nullCount ++;
				else {
					done = true;
					pVal[0] = tmp;
				}
			}
			if(nullCount == count)
				pVal = null;
		}
		else {
			// Any other tag, including db:xml:, uses the text after the last colon as key and
			// returns every value. For example, db:xml:body reads key body.
			keyString = tag.substring(tag.lastIndexOf(':')+1);
			// a fixed tag like db:AID
			try {
				pVal = dbEntry.getDbValue(keyString);
			}
			catch(Exception e) {
				throw new DbTransException(ERROR_PARSE, "dbReadinst db: "+e.getMessage());
			}
		}
		return(pVal);
	}
/**
 * Merge a doc fragment of XML to an XML doc.
 * xlateTree - the xlate tree.
 * dbEntry - the db entry being translated.
 * rec_required - when this value is true each element in xlate tree will create
 *                an xml node in resultTree, otherwise, only element with db:val
 *                will create node.
 * docFrag - for returning the resulting xml tree.
 * resultTree - the document the new nodes are created in.
 * parName - passed on unchanged to the children.
 * Returns true if an element was produced.
 */
	private static boolean processXlateTree(Node xlateTree, DbTranslatable dbEntry, 
				     boolean rec_required, DocumentFragment docFrag, Document resultTree, 
				     String parName) throws DbTransException {

		// Each call handles one level, the whole sibling chain starting at xlateTree, and recurses
		// into children with a separate fragment.
		Node curNode = xlateTree;
		boolean thisRecord = false;
		boolean saved;
		boolean isDynamic = true;
		String prevName=null;
		String nextName=null;
		int posSerialRun=0;
	
		// process record from the first element
		// NOTE: we don't do too much check here, assuming the xlate tree
		// has one row per field, otherwise repeated elements may get overwritten
		while(curNode != null) {

			// cleared when the element content itself yields a value
			saved = true;

			// every element has an entry in translate file
			if(curNode instanceof Element) {
				boolean childRequired;
				boolean lastRecordRequired = false;
				String thisCondition = null;
				String[] baseVal = null;
				Element newChild;
				
				// Descendants inherit rec_required. Once this element carries a text value,
				// childRequired becomes true, so literal content and literal attributes of its
				// descendants are copied too.
				childRequired = rec_required;
				newChild = null;

				// This is the first text child, which may be indentation whitespace. Such text
				// does not start with "db:" and is treated as literal content.
				thisCondition = getElementContent(curNode);
				nextName=curNode.getNodeName();


				// Base on the name, retrieve value
				if(thisCondition != null) {
					if(thisCondition.startsWith("db:")) {
						baseVal = parseDbExpr(thisCondition, dbEntry, posSerialRun);
					}
					else if(rec_required == true) {
						baseVal = new String[1];
						baseVal[0] = thisCondition;
					}
					if(baseVal != null) { 
						// this element is specified by db:, only one instance will be
						// created;  if we can create any elements, we should create all of them
						for(int i = 0; i < baseVal.length; i++) {
							// One element is created per value, so a multi-valued field repeats
							// the element. newChild ends up as the last of them, and only that one
							// gets the attributes and child fragment added further down.
							newChild = resultTree.createElement(curNode.getNodeName());
							docFrag.appendChild(newChild);

							// db:xml: values are parsed as markup into the new element rather than
							// added as text, and they do not mark the record as required.
							if (thisCondition.startsWith("db:xml:")) {
								// xml input
								try{
									XMLDOMBuilder newParser = new XMLDOMBuilder();
									newParser.insertNodeFromString(resultTree, newChild, baseVal[i]);
								}
								catch (XMLProcessingException e) {
									throw new DbTransException(ERROR_XML_PARSING, "field = "+thisCondition+", value = "+baseVal[i]);
                						}
							}
							else {
                						if (baseVal[i] != null) {
									newChild.appendChild(resultTree.createTextNode(baseVal[i]));
								}
								childRequired = true;
								lastRecordRequired = true;
							}
						}
						saved = false;
					}
				}

				DocumentFragment childFrag = null;
				boolean childProduced = false;
				if(curNode.hasChildNodes()) {
					childFrag = resultTree.createDocumentFragment();
					childProduced = processXlateTree(curNode.getFirstChild(), dbEntry, childRequired, childFrag,
							   resultTree, parName);
				}
				ArrayList attList = new ArrayList(8);
				boolean isRealDynamic=false;

				String[] valList = null;
				if(curNode.hasAttributes()) { // deal with attributes
					NamedNodeMap att = curNode.getAttributes();
					int nat = att.getLength();
					for(int j = 0; j < nat; j++) {
						Attr a = (Attr)att.item(j);
						String val = a.getValue();
						valList = null;
						
						if (val!=null)
						{
							// check isDynamic before processing
							isDynamic=val.startsWith("db:count:");
							// db:count: numbering runs only over elements whose content produced a
							// value. The counter restarts at 0 when the element name changes and
							// steps up while the same name repeats. Three such item siblings
							// therefore get counts 1, 2 and 3.
							if (isDynamic==true && saved==false)
							{
								if(!nextName.equals(prevName))
								{
									posSerialRun=0;
								}
								else
									posSerialRun++;

								prevName=nextName;

							}

							if (val.startsWith("db:"))
							{
								valList = parseDbExpr(val, dbEntry, posSerialRun);
								// A resolved db:count: attribute does not by itself cause the
								// element to be created.
								if(valList != null && !isDynamic)
									isRealDynamic=true;
							} else 
							{
								// Literal attribute values are kept only on elements emitted for
								// another reason, so a constant attribute alone never creates an
								// element.
								if (childRequired || childProduced)
								{
								valList = new String[1];
								valList[0] = val;
								}
							}
							
						}
						if(valList != null) {
							Attr newAtt = resultTree.createAttribute(a.getName());
							newAtt.setValue(valList[0]);
							attList.add(newAtt);
						}
					}
				}

				// create the element if required
				if ((childProduced || isRealDynamic) 
				    && lastRecordRequired==false)
				{
					newChild = resultTree.createElement(curNode.getNodeName());
					lastRecordRequired = true;
					docFrag.appendChild(newChild);
				}

				if (lastRecordRequired==true && attList.size() > 0)
					for (int j=0;j<attList.size();j++)
						newChild.setAttributeNode((Attr)(attList.get(j)));

				if (childProduced==true)
					newChild.appendChild(childFrag);
				if (lastRecordRequired==true)
                			thisRecord = true;
			}
			curNode = curNode.getNextSibling();

		}
	
		// The parent uses this as childProduced to decide whether to create its own element.
		return(thisRecord);
	}

        protected Document           getXlateTreeForXMLType(String xmlType) throws DbTransException
        {

                int typeindex;
                Document xlateTree;

                typeindex = _xlate_entry_types.indexOf(xmlType);

                if(typeindex == -1) {
                        throw new DbTransException(ERROR_PARSE, "getXlateTreeForXMLType: can't find xlate template for "+xmlType);
                }
                xlateTree = _dom_tables[typeindex];

                if(xlateTree == null) {
                        throw new DbTransException(ERROR_PARSE, "getXlateTreeForXMLType: null xlate template for "+xmlType);
                }
                return(xlateTree);
        }


	private static ArrayList getAttribContent(Node curNode )
	{
		ArrayList ar = new ArrayList();
		String val=null;
		char tempChar = ' ';
		int sl = "db:".length();

		if (curNode == null)
			return (null);	

		val = curNode.getNodeValue();

		if (val == null)
			return(null);

		// Only values starting with "db:" yield field names. A plain db: value gives everything
		// after the prefix, so db:param:x gives param:x.
		if (val.startsWith("db:xml:")) {
			ar.add(val.substring("db:xml:".length()));
		}
		else if (val.startsWith("db:expr:")) {
			int startPos = 0 + "db:expr:".length();
			int startAttributeValue = 0;
			int ppos = 0;
			startAttributeValue = val.indexOf("db:",startPos);
			while (startAttributeValue != -1 && startAttributeValue<val.length()){
					ppos = startAttributeValue+sl;
					tempChar = ' ';
					int startIndex;
						while(tempChar != '+' 
							&& tempChar != '|' 
							&& ppos < val.length())
						{
							tempChar = val.charAt(ppos);
							ppos++;
						}
						startIndex=startAttributeValue+sl;
					if (tempChar == '+' || tempChar == '|')
						ppos--;
					String meanValue = val.substring(startIndex, ppos).trim();
					ar.add(meanValue);
					startAttributeValue = val.indexOf("db:", ppos);
			}
		}
		else if (val.startsWith("db:"))
			ar.add(val.substring(sl));
		else return(null);


		return(ar);

	}
/**
 * Collect the database fields used by each xlate tree, keyed by XML type,
 * and the fields of all trees under "All".
 */
	private static Hashtable loadRetAttribs(ArrayList unique_names_list, Document[] xlate_tables) {
		if(unique_names_list == null || xlate_tables == null)
			return(null);
		Hashtable retVals = new Hashtable();

		ArrayList newAtts;
		ArrayList allAtts = null;
		String[] newVals = null;
		
		for(int i = 0; i < unique_names_list.size(); i++){
			// getXlateDoc returns the first template with this root name, so two files with the
			// same root share one list.
			Document targetdoc = getXlateDoc(xlate_tables, (String)unique_names_list.get(i));
			Element n = targetdoc.getDocumentElement();
			if(targetdoc == null)
                		return(null);

			newAtts = getNodeAttributes(targetdoc, null);
			newVals = (String[])(newAtts.toArray(new String[0]));
			retVals.put((String)unique_names_list.get(i), newVals);
                }

		allAtts = null;
		// allAtts starts null and is created by the first getNodeAttributes call. The union is
		// lower-cased and deduplicated.
		for(int i = 0; i < xlate_tables.length; i++) {
			allAtts = getNodeAttributes(xlate_tables[i], allAtts);
		}
		retVals.put("All", (String[])(allAtts.toArray(new String[0])));
		return(retVals);
        }

	private static boolean containsCaseInsensitive(ArrayList array, String tar)
	{
		// A null list or target counts as not found.
		if(array == null || tar == null)
			return(false);
		for(int i = 0; i < array.size(); i++) {
			if(tar.equalsIgnoreCase((String)array.get(i)))
				return(true);
		}
		return(false);
	}

	/* collect all attributes needed from db column names */
	private static ArrayList getNodeAttributes(Node rootnode, ArrayList returnlist)
        {
                // Visits the node, its attributes, its children and then its following siblings,
                // passing one accumulator through the recursion. Each value is kept once,
                // lower-cased, regardless of case.
                ArrayList curlist = null;

                if(rootnode == null)
                        return(null);
		if(returnlist == null)
			returnlist = new ArrayList();

                Node curNode = rootnode;

                while(curNode != null){
                        curlist = getAttribContent(curNode);
            			if(curlist != null) {
					for(int i = 0; i < curlist.size(); i++) {
						String thisval = (String)(curlist.get(i));
						if(!containsCaseInsensitive(returnlist, thisval)) {
							returnlist.add(thisval.toLowerCase());
						}
					}
			} 
			NamedNodeMap as = curNode.getAttributes(); 
			if(as != null) {
				for(int i = 0; i < as.getLength(); i++) {
					returnlist = getNodeAttributes(as.item(i), returnlist);
				}
			}
			if(curNode.hasChildNodes())
				returnlist = getNodeAttributes(curNode.getFirstChild(), returnlist);
			curNode = curNode.getNextSibling();
			
		}
		
		return(returnlist);

	}

	private static Document getXlateDoc(Document[] xlate_tables, String type)
	{
                String oType;
                // Exact match on the root element name; the first matching template wins.
                for (int i = 0; i < xlate_tables.length; i++) {
			Document xlateTable = xlate_tables[i];
                        oType = xlate_tables[i].getDocumentElement().getNodeName();
			if(oType.equals(type)) {
				return(xlateTable);
			}
                }
		return(null);
	}
		
	static final int ERROR_NULL_PARAM = 10;
	static final int ERROR_PARSE = 7;
	static final int ERROR_CANT_READ_FILE = 1;
	static final int ERROR_DOM = 3;
	static final int ERROR_XML_PARSING = 4;

} // class DbTranslation
