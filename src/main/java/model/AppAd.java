/*
 * Plain data holder for one exit-page app. The name, local icon path and store link can be read
 * back, while the icon link and version number can only be set.
 */
package model;

/** One promoted app of the exit page. */
public class AppAd {
    private String appName;
    private String appIconLink;
    private String localIconPath;
    private String playStoreLink;
    private int versionNumber;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppIconLink(String appIconLink) {
        this.appIconLink = appIconLink;
    }

    public String getLocalIconPath() {
        return localIconPath;
    }

    public void setLocalIconPath(String localIconPath) {
        this.localIconPath = localIconPath;
    }

    public String getPlayStoreLink() {
        return playStoreLink;
    }

    public void setPlayStoreLink(String playStoreLink) {
        this.playStoreLink = playStoreLink;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }
}
