/*
 * Holds a row number with two lists of display events: those that start in the row and those the
 * row only contains. The getters return the lists themselves, so callers adding to them change the
 * row.
 */
package com.sun.uwc.calclient.model;

import java.util.ArrayList;

/**
 *  Class representing each row that is to be displayed
 *  depending on the time slot
 */

 class DisplayRow  {
	
	
	private int rowNumber;
	private ArrayList startEventsList=null;;
	private ArrayList containEventsList=null;;
	
	
	public DisplayRow() {
		startEventsList = new ArrayList();
		containEventsList = new ArrayList();
	}
	
	public DisplayRow(int rowno) {
		this.rowNumber = rowno;
		startEventsList = new ArrayList();
		containEventsList = new ArrayList();
	}

	public void setRowNum(int rowno) {
		this.rowNumber=rowno;
	}

	/**
	 * Replaces the start list without copying; a null list makes isEmpty true.
	 */
	public void setEventsList(ArrayList eventList) {
		this.startEventsList=eventList;
	}

	public void addContainedEvent(DisplayEvent displayEvent){
		containEventsList.add(displayEvent);
	}

	public void addStartEvent(DisplayEvent displayEvent){
		startEventsList.add(displayEvent);
	}
	
	public ArrayList getStartEventsList() {
		return startEventsList;
	}
	
	public ArrayList getContainEventsList() {
		return containEventsList;
	}

	
	

	/**
	 * Only start events count, so a row that merely contains events still reports empty.
	 */
	public boolean isEmpty() {
        if(null == startEventsList) 
            return true;

		if(startEventsList.size() <= 0) 
				return true;
		
		
		return false;
	}
	

}
