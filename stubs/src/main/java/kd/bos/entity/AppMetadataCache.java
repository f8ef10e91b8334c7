// Stands in for the host platform: applications; an application's id is its number here.
package kd.bos.entity;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** An installed application. */
    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
