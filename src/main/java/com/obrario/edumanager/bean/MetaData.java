/*
 * Holds two boolean flags, exist and expire, each with a plain getter and setter and both false
 * until set.
 */
package com.obrario.edumanager.bean;

public class MetaData {
	private boolean exist;
	
	private boolean expire;

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public boolean isExpire() {
		return expire;
	}

	public void setExpire(boolean expire) {
		this.expire = expire;
	}
	
	
}
