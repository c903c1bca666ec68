package com.meltatra.iabs.xmlplug;

import com.meltatra.iabs.dbinterface.PagedSearch;
import com.meltatra.iabs.dbinterface.piDbException;

import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Serves pages from a result list that is already complete and held in memory.
 */
public class XMLPagedSearch  implements PagedSearch
{
	private ArrayList           xml_result_nodes;
	private int                 xml_max_count;
	private Vector				xml_ret_fields;

	XMLPagedSearch(ArrayList result_nodes, int max_count, Vector ret_fields)
	{
		xml_result_nodes = result_nodes;
		xml_max_count = max_count;
		xml_ret_fields = ret_fields;
	}


	/***********************************************************************

	Name:		getResult()

	Purpose:    getResult from a search context

	Input:      firstEntry - index of first returned element
				pages - maximum number of pages to return
				retElement - element to which the search results are appended.

	***********************************************************************/
	public int getResult(int firstEntry, int pages, Element retElement)
			throws piDbException
	{
		// Paging, the max-count limit and field selection are all delegated to
		// XMLPlugin.buildResultDoc.
		return (XMLPlugin.buildResultDoc(xml_result_nodes, firstEntry, xml_max_count,xml_ret_fields, pages, retElement));
	}
	/***********************************************************************

	Name:       stopPagedSearch()

	Purpose:	Stop a paged search.

	***********************************************************************/
	public void stopPagedSearch()
	{
	}

	/**
	 * Counts every stored result, regardless of xml_max_count.
	 */
	public int getTotalEntryCount()
	{
		return(xml_result_nodes.size());
	}
}
