/*
 * An immutable value for one playlist track: its title, description, the URL it plays and caches
 * from, and a type string.
 */
package com.misara.scporiginalvoice.loan;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String url;
    public final String type;

    public AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
