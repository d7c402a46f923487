/*
 * Serializable settings and state for one local upload path. It holds creation and last-update
 * dates, the clouds it targets, its list of UploadHistory runs, several flags, a counter and two
 * string-to-string maps. The constructor sets every field, and each can then be read or replaced
 * through a getter and setter. Collections are stored and returned as the same objects and never
 * copied here, so callers share them.
 */
package com.alrobex.syncapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UploadPathObj implements Serializable{

	/**
	 * Keeps the serialized form readable across recompiles. The whole object graph, including each
	 * UploadHistory in the list, must stay Serializable for an instance to be written.
	 */
	private static final long serialVersionUID = -2739924015402228706L;
	private String path;
	private Date dateOfCreated;
	private Date dateOfLastUpdate;
	private ArrayList<String> selectedClouds;
	private ArrayList<UploadHistory> uploadHistory;
	private boolean isDeletableDirectory;
	private boolean isActive;
	private int noOfTimes;
	/**
	 * Declared without an access modifier, unlike the other fields, so code in the same package
	 * can read and replace both maps directly as well as through the accessors.
	 */
	HashMap<String,String> mapOfFileIdsWithFileName;
	HashMap<String,String> mapOfFileRevWithFileNameForDrop;
	private boolean isAutoSync; 
	
	
	/**
	 * isAutoSync comes second in the parameter list but is assigned last, so callers must pass
	 * arguments in this parameter order, not in the field order.
	 */
	public UploadPathObj(String path, boolean isAutoSync,
			Date dateOfCreated, Date dateOfLastUpdate,
			ArrayList<String> selectedClouds,
			ArrayList<UploadHistory> uploadHistory, boolean isDeletableDirectory,
			boolean isActive, int noOfTimes, HashMap<String,String> mapOfFileIdsWithFileName, HashMap<String,String> mapOfFileRevWithFileNameForDrop) {
		super();
		this.path = path;
		this.dateOfCreated = dateOfCreated;
		this.dateOfLastUpdate = dateOfLastUpdate;
		this.selectedClouds = selectedClouds;
		this.uploadHistory = uploadHistory;
		this.isDeletableDirectory = isDeletableDirectory;
		this.isActive = isActive;
		this.noOfTimes = noOfTimes;
		this.mapOfFileIdsWithFileName = mapOfFileIdsWithFileName;
		this.mapOfFileRevWithFileNameForDrop = mapOfFileRevWithFileNameForDrop;
		this.isAutoSync = isAutoSync;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * The accessor names drop the "is" prefix of the boolean fields for the setters, as in
	 * setDeletableDirectory and setActive.
	 */
	public boolean isDeletableDirectory() {
		return isDeletableDirectory;
	}
	public void setDeletableDirectory(boolean isDeletableDirectory) {
		this.isDeletableDirectory = isDeletableDirectory;
	}
	public Date getDateOfCreated() {
		return dateOfCreated;
	}
	public void setDateOfCreated(Date dateOfCreated) {
		this.dateOfCreated = dateOfCreated;
	}
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	public int getNoOfTimes() {
		return noOfTimes;
	}
	public void setNoOfTimes(int noOfTimes) {
		this.noOfTimes = noOfTimes;
	}
	public Date getDateOfLastUpdate() {
		return dateOfLastUpdate;
	}
	public void setDateOfLastUpdate(Date dateOfLastUpdate) {
		this.dateOfLastUpdate = dateOfLastUpdate;
	}
	public ArrayList<UploadHistory> getUploadHistory() {
		return uploadHistory;
	}
	public void setUploadHistory(ArrayList<UploadHistory> uploadHistory) {
		this.uploadHistory = uploadHistory;
	}
	public ArrayList<String> getSelectedClouds() {
		return selectedClouds;
	}
	public void setSelectedClouds(ArrayList<String> selectedClouds) {
		this.selectedClouds = selectedClouds;
	}
	public HashMap<String,String> getMapOfFileIdsWithFileName() {
		return mapOfFileIdsWithFileName;
	}
	public void setMapOfFileIdsWithFileName(HashMap<String,String> mapOfFileIdsWithFileName) {
		this.mapOfFileIdsWithFileName = mapOfFileIdsWithFileName;
	}
	public HashMap<String,String> getMapOfFileRevWithFileNameForDrop() {
		return mapOfFileRevWithFileNameForDrop;
	}
	public void setMapOfFileRevWithFileNameForDrop(
			HashMap<String,String> mapOfFileRevWithFileNameForDrop) {
		this.mapOfFileRevWithFileNameForDrop = mapOfFileRevWithFileNameForDrop;
	}
	public boolean isAutoSync() {
		return isAutoSync;
	}
	public void setAutoSync(boolean isAutoSync) {
		this.isAutoSync = isAutoSync;
	}
	
}
