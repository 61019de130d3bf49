package com.garrobex.iscanbrowser.wizard;

// page UI ctrl with the field name assigned to it for autofill
public class PageCtrlWithAssignedName {
	private String ctrlID;
	/**
	 * Null means no field is assigned. Saved maps use the string None for the same case.
	 */
	private String firldName;


	PageCtrlWithAssignedName(String ctrlID){
		this.ctrlID = ctrlID;
	}
	PageCtrlWithAssignedName(String ctrlID, String firldName){
		this.ctrlID = ctrlID;
		this.firldName = firldName;
	}
	public String getCtrlID() {
		return ctrlID;
	}
	public void setCtrlID(String ctrlID) {
		this.ctrlID = ctrlID;
	}

	public String getFirldName() {
		return firldName;
	}


	public void setFirldName(String firldName) {
		this.firldName = firldName;
	}

}
