/*
 * Plain bean with four string fields and matching getters and setters, with no checks or defaults,
 * so any field left unset reads as null.
 */
package com.obrario.edumanager.bean;

/**
 * The current region, kept as JSON in preferences.
 */
public class Area {
	private String areaCode;
	private String areaName;
	private String shortName;
	/**
	 * level is kept as text; nothing here checks or converts it.
	 */
	private String level;

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
