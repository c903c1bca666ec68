package com.sun.uwc.calclient.model;

import com.sun.comclient.calendar.VEvent;

/**
 *  Class representing an event that is to be displayed
 *  depending on the time slot
 */

 class DisplayEvent  {
	 private int timeSlotNo;  //time slot number that has this event
	 private int rowSpan; // number of rows that this event spans
	 private int colSpan=1;	// number of columns this event spans
	 private int noOfSlots=50;
	 /**
	  * -1 marks an unused entry; room for 50 slots, doubled by setSlotOccupied when full.
	  */
	 private int[] slotsOccupied= new int[50];
	 private int index=0;
	 
	 VEvent event=null;

	 public DisplayEvent() {
		for(int i=0; i<50; i++)
			slotsOccupied[i] =-1; 
	}

	public DisplayEvent(VEvent event, int timeSlotNo) {
		this.event=event;
		this.timeSlotNo=timeSlotNo;
		for(int i=0; i<50; i++)
			slotsOccupied[i] =-1; 
	}

	public VEvent getEvent() {
		return event;
	}

	public int getTimeSlotNo(){
		return timeSlotNo;
	} 
	
	public void setTimeSlotNo(int no){
		this.timeSlotNo=no;
	}
 
	public int getColSpan(){
		return colSpan;
	}

	public void setColSpan(int no){
		this.colSpan=no;
	}

	public int getRowSpan(){
		return rowSpan;
	}

	public void setRolSpan(int no){
		this.rowSpan=no;
	}

	/**
	 * Also true for -1 while any entry is still unused.
	 */
	public boolean isSlotOccupied(int no) {
		for(int i=0; i<slotsOccupied.length; i++) {
			if (slotsOccupied[i]==no) {
				return true;
			}
		}
		return false;
	}

	public void setNoOfSlots(int no) {
		this.noOfSlots=no;
	}

	/**
	 * Duplicates are stored again and counted by getNoOfSlotsOccupied.
	 */
	public void setSlotOccupied(int no) {
		if (index == slotsOccupied.length) {
			slotsOccupied = java.util.Arrays.copyOf(slotsOccupied, index * 2);
			java.util.Arrays.fill(slotsOccupied, index, index * 2, -1);
		}
		slotsOccupied[index]=no;
		index++;
	}

	public int getNoOfSlotsOccupied() {
		return index;
	}

}
