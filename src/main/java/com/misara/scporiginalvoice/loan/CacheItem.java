package com.misara.scporiginalvoice.loan;

/**
 * One entry of an audio cache: the file that a URL is downloaded to, and the state of that download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.progress = progress;
        item.status = status;
        return item;
    }
}
