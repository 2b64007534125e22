/*
 * Holds the result of an update check: the download URL, the version name and whether an update is
 * offered; the tag constants name the matching XML elements.
 */
package com.pridelin.WeatherForecast;

public class Version {

    public static final String UPDATE = "Update";
    public static final String APK_URL_TAG = "Url";
    public static final String VERSION_NAME_TAG = "VersionName";

    private String apkUrl;
    private String versionName;
    private boolean update = false;

    public void setAPKUrl(String url) {
        apkUrl = url;
    }

    public String getAPKUrl() {
        return apkUrl;
    }

    public void setVersionName(String version) {
        this.versionName = version;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Only "1" or "0" change the flag, which starts false; any other text leaves it as it was, and
     * null throws.
     */
    public void setUpdate(String update) {
        if (update.equalsIgnoreCase("1")) {
            this.update = true;
        } else if (update.equalsIgnoreCase("0")) {
            this.update = false;
        }
    }

    public boolean getUpdate() {
        return update;
    }

}
