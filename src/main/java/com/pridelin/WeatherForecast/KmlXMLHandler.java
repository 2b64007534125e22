/*
 * Fills one KML object from SAX end tags and keeps only the first occurrence of each of the three
 * name tags, because later matches fail the null test. getKML returns the same instance that is
 * being filled.
 */
package com.pridelin.WeatherForecast;

/**
 * Reads the first AdministrativeAreaName, LocalityName and DependentLocalityName of a KML
 * geocoding answer.
 */
public class KmlXMLHandler extends ElementTextHandler {
	private KML kml = new KML();

	public KML getKML() {
		return kml;
	}

	@Override
	protected void endElement(String qName, String value) {
		if (qName.equals("AdministrativeAreaName") && kml.getAdministrativeAreaName() == null) {
			kml.setAdministrativeAreaName(value);
		} else if (qName.equals("LocalityName") && kml.getLocalityName() == null) {
			kml.setLocalityName(value);
		} else if (qName.equals("DependentLocalityName") && kml.getDependentLocalityName() == null) {
			kml.setDependentLocalityName(value);
		}
	}
}
