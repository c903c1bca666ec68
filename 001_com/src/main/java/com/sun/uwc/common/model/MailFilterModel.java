/*
 * Holds a user's mail filters as a sorted array of FilterRecord objects parsed from escaped sieve
 * scripts, and rebuilds the combined escaped sieve and order strings from that array.
 * loadFilterList unescapes each script and reads its first comment line for name, order, type and
 * an optional mobile index. It gathers the body between the #BEGINFILTER and #ENDFILTER markers,
 * or through migrateSieve when that first line holds $Template. addFilter, updateFilterOrder and
 * loadFilterList re-sort the array with FilterRecord.sort, and genAccSieve joins every record into
 * the strings returned by getAccSieve and getAccOrder. The flags, current index, advanced vectors
 * and state map are plain holders that callers set and read.
 */
package com.sun.uwc.common.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.model.DefaultModel;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A model holding the mail filter records and their sieve data.
 */
	public class MailFilterModel extends DefaultModel implements RequestParticipant
	{
				/**
                 * Members.
                 */
                protected static Logger _sieveLogger= null;

                static {
                        // One logger named "uwc" is shared by every instance; all tracing below
                        // goes through it.
                        _sieveLogger= UWCLogger.getLogger("uwc");
                }
		/**
		 * Stays null until a load or addFilter fills it; deleteFilter sets it back to null when
		 * the last entry is removed.
		 */
		private  FilterRecord[]	    filterList	    = null;

		private boolean		    dirtyFlag	    = false;
		/**
		 * Set by loadFilterList after converting an old-style script, and cleared only by
		 * clearSaveFlag.
		 */
		private boolean		    saveFlag	    = false;
		/*
		 * The class of this object(for logging)
		 */
		private static final transient String CLASS_NAME= "MailFilterModel";

		/**
		 * Written only by genAccSieve: each record's escaped sieve, joined with "::".
		 */
		private String		    accSieveList    ="";
		/**
		 * Written only by genAccSieve: each record's order, comma-joined in array order.
		 */
		private String		    accOrder	    = "";

		private Vector		    advCond	    = null;
		private Vector		    advAct	    = null;
		private int		    curFilterIndex  = 0;
		private int		    instCount	    = 0;
		/*
		 * Request Context
		 */
		private RequestContext _reqCtx			= null; 


		/**
		 * Stored and returned as given, without copying or inspecting it.
		 */
		private HashMap	    filterStateMap;
		/**
		 * Constructs an <code>MailFilterModel</code>.
		 */
		public MailFilterModel() {
		}

		/**
		 * Constructs an <code>MailFilterModel</code> object associated with
		 * the (unique) name.
		 *
		 * @param name a <code>String</code> name for the model
		 */
		public MailFilterModel(String name) {
			super(name);
		}

		/**
		 * Scans for a '#' that starts a comment; a quoted string starting at the scan moves it to
		 * that string's end, so a '#' inside quotes is passed over. Returns 0 for a line beginning with
		 * '#', and the line length when no '#' is reached.
		 */
		private int _getCommentPosition(String line) {
			int  pos = 0;
			// The pattern matches one whole quoted string; find(pos) searches from pos, so end()
			// lands just past the closing quote. For `a "x#y" # c`, the scan jumps from index 2 to
			// 7 and returns 8.
			Matcher mtchr = Pattern.compile("\"[^\"]*\"").matcher(line);
			int len = line.length();
			while((pos < len) ) {
				if(line.charAt(pos) == '#') break;
				if(line.charAt(pos) == '"' && mtchr.find(pos)) {
					pos = mtchr.end();
				}else{
					pos++;
				}

			}

			return pos;
		}
		/**
		 * Converts an old-style script body, reading up to #ENDFILTER or end of input. It returns
		 * {body, comments}: body lines are joined with single spaces, and comment lines and reject
		 * text are collected in the second string.
		 */
		private  String[] migrateSieve(BufferedReader br)  throws Exception {
			String line = "";
			String fstr = "";
			Vector comments = new Vector();
			String nstr = "";
			String st= "";
			try {
				while( ((  line = br.readLine()) != null )){


					if(line.startsWith("#ENDFILTER")) break;

					// Empty and require lines add nothing to either result.
					if(line.length() == 0) continue;
					if(line.startsWith("require")) continue;
					if (line.equals("{")) {
						fstr += "{ ";
						continue;
					}
					// The reject line and the lines after it are copied as '#' comments up to a
					// "." line followed by an empty line; the body only gets "discard ;" in their
					// place.
					if (line.startsWith("reject")) {
						// the reject text is kept as comment lines
						st = nstr + "#" + line + "\n";
						String rline = null;
						for (;;) {

							if (null == rline) {
								rline = br.readLine();
							}
							st += "#" + rline + "\n";
							if (rline.equals(".")) {
								rline = br.readLine();
								if (rline.length() == 0) {
									st += "#\n";
									// st began with nstr, so comments gathered before the reject
									// are kept, and one more line after the blank is taken as a
									// comment too.
									nstr = st + "#" + br.readLine() + "\n";
									break;
								}
								st += "#" + rline + "\n";
								continue;
							}
							rline = null;
						}
						fstr += "discard ;";
						continue;
					}

					// A line starting with '#' goes whole into the comments; otherwise only the
					// text before its comment is added to the body.
					int idx = _getCommentPosition(line);

					if(idx == 0) {
						nstr += line + "\n";
					}else {
						String restofline = line.substring(0, idx);
						fstr += restofline +" ";
					}
				}

			}catch(Exception e) {
				if(_sieveLogger.isLoggable(Level.WARNING)) {
					_sieveLogger.warning("Exception while reading old-style sieve data:");
				}
				// The caller's catch turns this into a silent return unless the exception is an
				// IllegalArgumentException.
				throw e;
			}
			String[] fcom = {fstr, nstr};
			return fcom;
		}

		/**
		 * Loads filter data. This method will populate the <code>filterList</code> field
		 * based on the array of escaped sieve scripts passed to it.
		 * Converts old ones to new ones if necessary.
		 *
		 * @param fs escaped sieve scripts
		 * @throws IllegalArgumentException if a sieve has invalid syntax
		 */
		public void  loadFilterList(String[] fs)
			throws IllegalArgumentException 
			{
				_sieveLogger.entering(CLASS_NAME,"loadFilterList");
				String  accSieves = "";
				String  accOrder = "1";
				String  line = "";
				String  nextline = "";
				Object  fnmarr = null;
				Vector fvect = new Vector();
				boolean is_old_internal = false;
				// Group 1 is the name, group 2 the order (which may be negative), group 3 the type
				// and group 5 the optional mobile digits; text before the first '$' is skipped. `#
				// $Name="Spam" $Order=3 $Type="DEFAULT_TYPE" $Mobile=1` gives Spam, 3,
				// DEFAULT_TYPE, 1.
				Pattern filter_comment_pat = Pattern.compile("[^\\$]*\\$Name=\"([^\"]+)\"\\s+\\$Order=(\\-?\\d+)\\s+\\$Type=\"([^\"]+)\"(\\s+\\$Mobile=(\\d+))?");
				try {

					for(int uind = 0; uind < fs.length; uind++) {
						String fstr = UWCUtils.unescape_crlf(fs[uind]);

						if(_sieveLogger.isLoggable(Level.FINE)) {
							_sieveLogger.fine("Sieve found - "+fstr);
						}
						int srcfs = 0;
						String sw = "";
						int mobile = -1;
						boolean is_old = false;

						BufferedReader br = new BufferedReader(new StringReader(fstr));

						/*
						 * extra comments and migrated data
						 */
						String nstr = "";
						String sm = "";
						String[] mrgstuff = null;
						String  fname  = null;
						String forder = null;
						String ftype = null;
						String zline = br.readLine();
						// substring(1) drops the first character, the comment sign, before
						// matching.
						String nameordstr = zline.substring(1);

						if(nameordstr.indexOf("$Template") != -1) {
							// is_old picks the converter for this sieve alone; is_old_internal is
							// never reset inside the loop and triggers the regeneration after loading.
							is_old_internal = is_old = true;
							if(_sieveLogger.isLoggable(Level.FINE)) {
								_sieveLogger.fine("Found old-style sieve");
							}
							// Old headers carry no $Type, which the pattern requires, so one is
							// appended to make them match.
							nameordstr += "  $Type=\"DEFAULT_TYPE\"";
						}

						Matcher firstline = filter_comment_pat.matcher(nameordstr);

						if(_sieveLogger.isLoggable(Level.FINE)) {
							_sieveLogger.fine("To check nameordstr = "+nameordstr);
						}

						if (firstline.find()) {

							fname = firstline.group(1);
							forder = firstline.group(2);
							ftype = firstline.group(3);
							String msr = firstline.group(5);

							if(_sieveLogger.isLoggable(Level.FINE)) {
								_sieveLogger.fine("name="+fname+",ord="+forder+",type="+ftype);
							}
							if(msr != null) {
								mobile = Integer.parseInt(msr);
							}


							boolean is_time_based = ftype.startsWith("TIMED_") ? true:false;
							if(is_old)  {
								mrgstuff = migrateSieve(br);
								sw = mrgstuff[0];
								if(_sieveLogger.isLoggable(Level.FINE)) {
									_sieveLogger.fine("converted Sieve #"+uind+" from migrateSieve:"+sw);
									_sieveLogger.fine("extra comments from migrateSieve:"+mrgstuff[1]);
								}
							}
							if(!is_old)
							{
								// Lines before #BEGINFILTER contribute only the text after their
								// comment sign, kept as extra comment lines: "x # note" becomes "#
								// note".
								while (((line = br.readLine()) != null) && !line.startsWith("#BEGINFILTER")) {


									int idx = _getCommentPosition(line);
									if( (line.substring(0, idx)).indexOf("\n") != -1) {
										if(_sieveLogger.isLoggable(Level.FINE)) {
											_sieveLogger.fine("mfmodel:found newline in script var");
										}
									}
									// A '#' as the last character, or no '#' at all, adds no
									// comment line.
									if(idx < (line.length()-1)) {

										sm =  line.substring(idx + 1);
										nstr += "#"+sm+"\n";
									}
								}

								// Reaching the end without #BEGINFILTER makes the script invalid.
								if(line == null) {
									if(_sieveLogger.isLoggable(Level.FINE)) {
										_sieveLogger.fine("Error in filter:unexpected end reached. Sieve="+fstr);
									}
									throw new IllegalArgumentException("Syntax Error");
								}

								// Body lines are space-joined up to #ENDFILTER or end of input.
								while (((line = br.readLine()) != null) && !line.startsWith("#ENDFILTER")) {
									sw += line + " ";
								}
							}

							sw = sw.trim();

							// Only bodies matching FilterConstants.filterRegex become records; any
							// other body fails the whole load.
							if(sw.matches(FilterConstants.filterRegex.getRegex())) {
								FilterRecord  f= new FilterRecord(fname, forder, ftype, sw, _reqCtx);
								f.setMobileIndex(mobile);
								if(is_old) {
									nstr += mrgstuff[1];
								}
								if(_sieveLogger.isLoggable(Level.FINE)) {
									_sieveLogger.fine("Setting extra comments = "+nstr);
								}
								f.setExtraComments(nstr);
								if(is_time_based) {
									if(_sieveLogger.isLoggable(Level.FINE)) {
										_sieveLogger.fine("Got a Timed sieve!fs = "+sw+"name,ord,type="+fname+","+forder+","+ftype);
									}
									// The timed wrapper also receives the full unescaped script,
									// not just the joined body.
									f = new TimedFilter(f, fstr, _reqCtx);
								}else{
									if(_sieveLogger.isLoggable(Level.FINE)) {
										_sieveLogger.fine("Got a sieve!fs = "+sw+"name,ord,type="+fname+","+forder+","+ftype);
									}
								}
								fvect.addElement(f);
							}else{
								if(_sieveLogger.isLoggable(Level.FINE)) {
									_sieveLogger.fine("In model: "+sw+ " didn't match actual filter syntax");
								}
								throw new IllegalArgumentException("Syntax Error");
							}
						}else{
							if(_sieveLogger.isLoggable(Level.FINE)) {
								_sieveLogger.fine("Error matching first comment line syntax");
							}
							throw new IllegalArgumentException("Syntax Error");
						}

					}

				}catch(Exception e){
					if (_sieveLogger.isLoggable(Level.WARNING)) {
						_sieveLogger.warning("In model: exception while reading filter data:");
					}
					// Syntax errors reach the caller; any other exception returns, leaving
					// filterList as it was before the call.
					if (e instanceof IllegalArgumentException) {
						throw (IllegalArgumentException)e;
					}
					return;
				}

				// The array is replaced only after every script parsed, so a failure never leaves
				// a partial list.
				filterList = new FilterRecord[fvect.size()];
				filterList = (FilterRecord[])fvect.toArray(filterList);

				if(_sieveLogger.isLoggable(Level.FINE)) {
					_sieveLogger.fine("filterList size = "+filterList.length);
				}
				FilterRecord.sort(filterList);
				// After any conversion the accumulated strings are rebuilt and a save is
				// requested, so the new format can be written back.
				if(is_old_internal) {

					genAccSieve();
					setSaveFlag();
				}

			}
		
    		/**
                 * Returns the (shallow) list of filter records.
                 *
                 * @return  Shallow list of FilterRecord objects( may be null)
                 */
		public  FilterRecord[] getFilterList() {
			return filterList;
		}
		/**
		 * The first record makes a one-element array; later ones are appended and the array is
		 * re-sorted.
		 */
		public void addFilter(FilterRecord f) {
			if(filterList == null) {
				FilterRecord[] fl = new FilterRecord[1];
				fl[0] = f;
				filterList = fl;

			}else{
				FilterRecord[] fl = new FilterRecord[filterList.length + 1];
				System.arraycopy(filterList, 0, fl, 0, filterList.length);
				fl[filterList.length] = f;
				filterList = fl;
				FilterRecord.sort(filterList);

			}
		}

		/**
		 * Overwrites in place without re-sorting, so callers must keep the order values
		 * consistent.
		 */
		public void replaceFilter(int ind, FilterRecord f) {
			filterList[ind] = f;
		}

		public void deleteFilter(int ind) {
			// With one entry left, the list becomes null whatever ind is.
			if(filterList.length == 1) {
				filterList = null; 
				return;
			}
			String  delname = filterList[ind].getName();
			FilterRecord[] fl = new FilterRecord[filterList.length - 1];
			// Copies around ind while keeping the remaining order: length 4 and ind 1 copies entry
			// 0, then entries 2 and 3 into slots 1 and 2.
			System.arraycopy(filterList, 0, fl, 0, ind);
			System.arraycopy(filterList, ind+1, fl, ind,  filterList.length - ind -1);
			filterList =  fl; 
			if(_sieveLogger.isLoggable(Level.FINE)) {
				_sieveLogger.fine("model:deleted filter "+delname+",new list size="+filterList.length);
			}
		}

		public String getNextOrder() {
			int  nxorder = 0;
			if(_sieveLogger.isLoggable(Level.FINE)) {
				_sieveLogger.fine("inside getnxorder");
			}
			try{
				if(_sieveLogger.isLoggable(Level.FINE)) {
					_sieveLogger.fine("getting the highest abs order");
				}
				if((filterList != null) && (filterList.length > 0)) {
					// Uses the last entry's order, relying on the sorted array; its absolute value
					// is taken, so "-5" yields "6".
					nxorder =Math.abs(Integer.parseInt((filterList[filterList.length -1]).getOrder()));
					if(_sieveLogger.isLoggable(Level.FINE)) {
						_sieveLogger.fine("Order of Previous Sieve: "+nxorder);
					}
				}

			}catch(Exception e) {
				// A parse failure leaves nxorder at 0, so the result is "1", as it is for an empty
				// list.
				if(_sieveLogger.isLoggable(Level.WARNING)) {
					_sieveLogger.warning("inside getnxorder");
				}
			}
			nxorder++;
			if(_sieveLogger.isLoggable(Level.FINE)) {
				_sieveLogger.fine("Next Order : "+nxorder);
			}
			return (new Integer(nxorder)).toString();

		}

		/**
		 * Comma-separated orders are assigned by position to the current array entries, then
		 * FilterRecord.sort reorders the array: "2,1" sets the first record to 2 and the second to
		 * 1.
		 */
		public void updateFilterOrder(String rord) {
			StringTokenizer st = new StringTokenizer(rord,",");
			int  ntokens = st.countTokens();
			if(_sieveLogger.isLoggable(Level.FINE)) {
				_sieveLogger.fine("in uford:accum. ord = "+rord+",count="+ntokens);
			}
			String[] acctk = new String[ntokens];
			if((filterList == null) || (filterList.length == 0)) return;
			for(int n = 0; n < ntokens; n++){
				acctk[n] = st.nextToken();
				filterList[n].setOrder(acctk[n]);
				if(_sieveLogger.isLoggable(Level.FINE)) {
					_sieveLogger.fine("new tuple #"+n+":fil="+filterList[n].getName()+", ord="+filterList[n].getOrder());
				}
			}	

			FilterRecord.sort(filterList);
		}

		public void genAccSieve() {
			// An empty list clears the sieve string but leaves accOrder unchanged.
			if((filterList == null) || (filterList.length == 0)) {
				accSieveList = "";
				return;
			}
			// Two records with orders 1 and 2 give "s1::s2" and "1,2", where s1 and s2 are the
			// escaped sieves.
			String fs = UWCUtils.escape_crlf(filterList[0].toSieve());
			String  rnord = filterList[0].getOrder();
			for(int n = 1; n < filterList.length; n++){

				fs += "::"+UWCUtils.escape_crlf(filterList[n].toSieve());
				rnord += ","+filterList[n].getOrder();
			}	
			if(_sieveLogger.isLoggable(Level.FINE)) {
				_sieveLogger.fine("genAccsieve:setting acc. sieve escaped-->"+fs);
				_sieveLogger.fine("genAccsieve:setting acc. order -->"+rnord);
			}
			accSieveList = fs;
			accOrder = rnord;
		}

		public boolean sieveContains(String fname) {

			if((filterList == null) || (filterList.length == 0)) return false;

			for(int n = 0; n < filterList.length; n++){
				// Names must match exactly, case included.
				if(fname.equals(filterList[n].getName())) {
					if(_sieveLogger.isLoggable(Level.FINE)) {
						_sieveLogger.fine("Duplicate filter name detected:"+fname);
					}
					return true;
				}
			}	

			return false;
		}

		/**
		 * sets the request context
		 *
		 * @param reqCtx The context
		 */
		public void setRequestContext(RequestContext reqCtx) {
			_sieveLogger.entering(CLASS_NAME, "setRequestContext()");
			// Records built by later loadFilterList calls receive this context.
			_reqCtx = reqCtx;
			_sieveLogger.exiting(CLASS_NAME, "setRequestContext()");
		}



		
                public void setFilterStateInfo(HashMap filterStateMap) {
                    this.filterStateMap = filterStateMap;
                }

                public HashMap getFilterStateInfo() {
                    return this.filterStateMap;
		}

		public void setDirty(){
			dirtyFlag = true;
		}
		public void resetDirty(){
			dirtyFlag = false;
		}

		public void setSaveFlag() {
			saveFlag = true;
		}
		public void clearSaveFlag() {
			saveFlag = false;
		}

		public boolean isDirty() {
			return dirtyFlag;
		}

		public boolean saveRequested() {
			return saveFlag;
		}

		/**
		 * The index is stored as given and not checked against the list length.
		 */
		public void setCurFilterIndex( int ind ) {
			curFilterIndex = ind;
		}			

		public int getCurFilterIndex() {
			return curFilterIndex;
		}			

		public String  getAccSieve() { 
			return accSieveList;
		}

		public String  getAccOrder() { 
			return accOrder;
		}


		/**
		 * The vector is stored by reference, so later changes by the caller show through the
		 * getter.
		 */
		public void setAdvancedConditions(Vector av) {
			advCond  = av;

		}
		public Vector getAdvancedConditions() {
			return advCond;

		}
		public void setAdvancedActions(Vector av) {
			advAct  = av;

		}
		public Vector getAdvancedActions() {
			return advAct;

		}
		public static void main(String argv[]) {

		}

	}
