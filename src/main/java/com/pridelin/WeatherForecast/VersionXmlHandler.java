package com.pridelin.WeatherForecast;

/**
 * Reads the version file: VersionName, Update (0 or 1) and the Url of the new package.
 */
public class VersionXmlHandler extends ElementTextHandler {
	private Version version = new Version();

	public Version getVersion() {
		return version;
	}

	@Override
	protected void endElement(String qName, String value) {
		if (qName.equals(Version.VERSION_NAME_TAG)) {
			version.setVersionName(value);
		} else if (qName.equals(Version.UPDATE)) {
			version.setUpdate(value);
		} else if (qName.equals(Version.APK_URL_TAG)) {
			version.setAPKUrl(value);
		}
	}
}
