/*
 * Models a device job and its log entries as the cloud service returns them, and fetches both
 * through BluzoneClient's service. jobsForBeacon asks for the jobs of one beacon in the current
 * user's project. An instance's logs() then passes its own beaconId and deviceJobId to
 * JobLog.jobLogsForBeacon. Both requests are enqueued, so results arrive later through a callback
 * and never as a return value. On success the callback gets the parsed body and a null Error; on
 * failure it gets a new empty list and the Error.
 */
package com.bratavio.sdk.cloud;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

@SuppressWarnings({"unused"})
public class DeviceJob {

    // Receives the outcome of a log request: either the parsed logs with a null error, or an empty
    // list with the failure.
    public interface DeviceJobLogCallback {
        void onComplete(List<JobLog> logs, Error error);
    }

    public interface DeviceJobCallback {
        void onComplete(List<DeviceJob> jobs, Error error);
    }

    // One log entry of a device job. Its fields are package-private and have no setters, so values
    // come from parsing the response or from code in this package.
    public static class JobLog {
        String deviceJobLogId;
        String deviceJobId;
        String blufiId;
        String state;
        String description;
        String webSocketSessionId;
        Date dateCreated;

        public String getDeviceJobLogId() {
            return deviceJobLogId;
        }

        public String getDeviceJobId() {
            return deviceJobId;
        }

        public String getBlufiId() {
            return blufiId;
        }

        public String getState() {
            return state;
        }

        public String getDescription() {
            return description;
        }

        public String getWebSocketSessionId() {
            return webSocketSessionId;
        }

        public Date getDateCreated() {
            return dateCreated;
        }

        /**
         * The project id is read from User.getCurrentUser() at call time, so the same beaconId and
         * jobId can give different results if the current user's project changes between calls.
         */
        public static void jobLogsForBeacon(String beaconId, String jobId, DeviceJobLogCallback callback) {
            BluzoneClient.getInstance().getBluzoneService().logs(User.getCurrentUser().getProjectId(), beaconId, jobId).enqueue(new BluzoneCallback<List<JobLog>>() {
                @Override
                void onSuccess(Response<List<JobLog>> response) {
                    callback.onComplete(response.body(), null);
                }

                @Override
                void onFail(Error error) {
                    // A fresh empty list instead of null keeps the failure case iterable; callers
                    // tell success from failure by whether the error argument is null.
                    callback.onComplete(new ArrayList<JobLog>(), error);
                }
            });
        }
    }

    String configType;
    long projectId;
    String deviceJobId;
    String beaconId;
    String blufiId;
    // Maps the JSON key currentState onto this field, so getState returns the job's current state
    // as the server sent it.
    @SerializedName("currentState")
    String state;

    public String getConfigType() {
        return configType;
    }

    String notes;
    boolean bulkProvisioning;

    String emailAddresses;
    Date startDate;
    Date dateCreated;
    Date dateUpdated;
    String blufiName;

    public String getNotes() {
        return notes;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public String getState() {
        return state;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public String getDeviceJobId() {
        return deviceJobId;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getBlufiId() {
        return blufiId;
    }

    public String getBlufiName() {
        return blufiName;
    }

    public String getEmailAddresses() {
        return emailAddresses;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isBulkProvisioning() {
        return bulkProvisioning;
    }

    /**
     * Get device jobs for device identified by beaconId <br/>
     * If request succeeds, callback will have the parsed list of jobs, otherwise callback will have an empty list and error description
     *
     * @param beaconId Id of device that we want to get device jobs for
     * @param callback Callback to be executed when server responds
     */
    public static void jobsForBeacon(String beaconId, DeviceJobCallback callback) {
        BluzoneClient.getInstance().getBluzoneService().jobs(User.getCurrentUser().getProjectId(), beaconId).enqueue(new BluzoneCallback<List<DeviceJob>>() {
            @Override
            void onSuccess(Response<List<DeviceJob>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(new ArrayList<DeviceJob>(), error);
            }
        });
    }

    // Forwards this job's beaconId and deviceJobId, so the logs fetched are those of this job on
    // its beacon, within the current user's project.
    public void logs(DeviceJobLogCallback callback) {
        JobLog.jobLogsForBeacon(getBeaconId(), getDeviceJobId(), callback);
    }

}
