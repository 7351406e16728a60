/*
 * Bean of place names plus coordinates; Serializable lets it travel in an Intent with no extra
 * code. Three fields, address, lat and lon, have setters but no getters here.
 */
package com.obrario.edumanager.bean;

import java.io.Serializable;

/**
 * A location fix, sent to LocationActivity as an Intent extra.
 */
public class Location implements Serializable {
	private String province;
	private String city;
	private String district;
	private String address;
	/**
	 * lat and lon are primitives, so an unset coordinate reads as 0.0 rather than null.
	 */
	private double lat;
	private double lon;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
