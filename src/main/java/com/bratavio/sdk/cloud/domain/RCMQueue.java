/*
 * One data log waiting for upload: which beacon (sid) and project it belongs to, the client that
 * read it, the app-private file holding its packets, and when and for how long the read ran.
 */
package com.bratavio.sdk.cloud.domain;

import com.orm.SugarRecord;

import java.util.Date;

public class RCMQueue extends SugarRecord {
    private Date timestamp;
    private String sid;
    private long projectId;
    private String clientId;
    private String fileName;
    /**
     * Start of the read in seconds since the epoch.
     */
    private long syncDate;
    /**
     * Length of the read in seconds.
     */
    private long syncDuration;

    public RCMQueue() {
    }

    public RCMQueue(Date timestamp, String sid, long projectId, String clientId, String fileName) {
        this.timestamp = timestamp;
        this.sid = sid;
        this.projectId = projectId;
        this.clientId = clientId;
        this.fileName = fileName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getSid() {
        return sid;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }

    public long getSyncDuration() {
        return syncDuration;
    }

    public void setSyncDuration(long syncDuration) {
        this.syncDuration = syncDuration;
    }
}
