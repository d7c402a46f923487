/*
 * Serializable record of one upload run: a path, a date, a map from string key to flag, and a file
 * total, each reached through a plain getter and setter.
 */
package com.alrobex.syncapp;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class UploadHistory implements Serializable{

	/**
	 * Fixed so that instances serialized earlier still deserialize after the class is recompiled;
	 * changing it makes them unreadable.
	 */
	private static final long serialVersionUID = -4926388917921450552L;
	private String path;
	private Date historyDate;
	private HashMap<String, Boolean> history;
	private int totalFiles;
	
	
	public UploadHistory(String path, Date historyDate,
			HashMap<String, Boolean> history, int totalFiles) {
		super();
		this.path = path;
		this.historyDate = historyDate;
		this.history = history;
		this.totalFiles = totalFiles;
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Date getHistoryDate() {
		return historyDate;
	}
	public void setHistoryDate(Date historyDate) {
		this.historyDate = historyDate;
	}
	/**
	 * Returns the stored map itself, so changes made by the caller alter this record.
	 */
	public HashMap<String, Boolean> getHistory() {
		return history;
	}
	public void setHistory(HashMap<String, Boolean> history) {
		this.history = history;
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
}
