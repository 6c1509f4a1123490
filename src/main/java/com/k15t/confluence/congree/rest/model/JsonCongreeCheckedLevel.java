/*
 * Holds one page check's profile id, release level and timestamp, set by the three-argument
 * constructor and read through getters.
 */
package com.k15t.confluence.congree.rest.model;

public class JsonCongreeCheckedLevel {

    private String profileId;
    /**
     * Boxed, so a check against an unknown profile can carry null.
     */
    private Double releaseLevel;
    private long timestamp;

    public JsonCongreeCheckedLevel() {

    }

    public JsonCongreeCheckedLevel(String profileId, Double releaseLevel, long timestamp) {
        this.profileId = profileId;
        this.releaseLevel = releaseLevel;
        this.timestamp = timestamp;
    }

    public String getProfileId() {
        return profileId;
    }

    public Double getReleaseLevel() {
        return releaseLevel;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
