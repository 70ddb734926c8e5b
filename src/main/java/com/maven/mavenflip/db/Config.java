package com.maven.mavenflip.db;

/**
 * The user's settings (SettingsActivity), kept in the config table: ONLY_WIFI (read editions
 * online only over Wi-Fi) and SINGLE_PAGE_LANDSCAPE (one page at a time in landscape), "TRUE"/"FALSE".
 */
public class Config {

    private final Repository repository;

    public Config(Repository repository) {
        this.repository = repository;
    }

    public boolean isOnlyWifi() {
        return "TRUE".equals(repository.getConfig("ONLY_WIFI"));
    }

    public void setOnlyWifi(boolean onlyWifi) {
        repository.setConfig("ONLY_WIFI", onlyWifi ? "TRUE" : "FALSE");
    }

    public boolean isSinglePageLandscape() {
        return "TRUE".equals(repository.getConfig("SINGLE_PAGE_LANDSCAPE"));
    }

    public void setSinglePageLandscape(boolean singlePageLandscape) {
        repository.setConfig("SINGLE_PAGE_LANDSCAPE", singlePageLandscape ? "TRUE" : "FALSE");
    }
}
