/*
 * Holds the three place-name levels from a reverse-geocoding answer, each null until set;
 * KmlXMLHandler fills it, and its null checks on the getters decide which values are still taken.
 */
package com.pridelin.WeatherForecast;

/**
 * The place names of a reverse-geocoding answer.
 */
public class KML {
	private String administrativeAreaName;
	private String localityName;
	private String dependentLocalityName;

	public void setAdministrativeAreaName(String name) {
		administrativeAreaName = name;
	}

	public String getAdministrativeAreaName() {
		return administrativeAreaName;
	}

	public void setLocalityName(String name) {
		localityName = name;
	}

	public String getLocalityName() {
		return localityName;
	}

	public void setDependentLocalityName(String name) {
		dependentLocalityName = name;
	}

	public String getDependentLocalityName() {
		return dependentLocalityName;
	}
}
