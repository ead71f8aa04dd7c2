/*
 * Describes one policy violation: the policy, project, event, Blufi and beacon involved, the
 * metric that triggered it, a value, a selfie URL and the creation time. getType turns the
 * metricType string into one of the VIOLATION_TYPE codes by case-insensitive comparison, so
 * callers can switch on an int instead of a string. Fields have only getters, so instances are
 * only read here. equals and hashCode cover every field, so two violations match only when all of
 * them agree.
 */
package com.bratavio.sdk.cloud;

import java.util.Date;

public class Violation  {
    /**
     * Codes returned by getType; -1 marks a metric string that matched none of the known names,
     * and the others run from 0 to 19.
     */
    public static final int VIOLATION_TYPE_UNKNOWN = -1;
    public static final int VIOLATION_TYPE_PRESENCE = 0;
    public static final int VIOLATION_TYPE_BATTERY = 1;
    public static final int VIOLATION_TYPE_ACCELEROMETER = 2;
    public static final int VIOLATION_TYPE_TEMPERATURE = 3;
    public static final int VIOLATION_TYPE_LIGHT = 4;
    public static final int VIOLATION_TYPE_DISPLACEMENT = 5;
    public static final int VIOLATION_TYPE_GEOFENCE = 6;
    public static final int VIOLATION_TYPE_SIGNAL = 7;
    public static final int VIOLATION_TYPE_DISTANCE = 8;
    public static final int VIOLATION_TYPE_ROGUE = 9;
    public static final int VIOLATION_TYPE_MOTION = 10;
    public static final int VIOLATION_TYPE_DWELL_TIME = 11;
    public static final int VIOLATION_TYPE_PROXIMITY_ALERT = 12;
    public static final int VIOLATION_TYPE_AMBIENT_TEMP = 13;
    public static final int VIOLATION_TYPE_ENTER_EXIT = 14;
    public static final int VIOLATION_TYPE_LOCATION_CHANGE = 15;
    public static final int VIOLATION_TYPE_TAMPER = 16;
    public static final int VIOLATION_TYPE_PARKING = 17;
    public static final int VIOLATION_TYPE_MOTION_CONDITION = 18;
    public static final int VIOLATION_TYPE_MAG = 19;

    private int policyViolationId;
    private long projectId;
    private int policyId;
    private String policyName;
    private String namespace;
    /**
     * Raw metric name as received; getType derives its code from this string.
     */
    private String metricType;
    private String blufiId;
    private String blufiName;
    private String beaconName;
    private String beaconId;
    private int policyEventId;
    private String value;
    private String selfieUrl;
    private Date dateCreated;

    public int getPolicyViolationId() {
        return policyViolationId;
    }

    public long getProjectId() {
        return projectId;
    }

    public int getPolicyId() {
        return policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getMetricType() {
        return metricType;
    }

    /**
     * Computed from metricType on every call rather than stored, so it always follows the current
     * string.
     */
    public int getType() {
        return typeForMetricType(metricType);
    }

    public String getBlufiId() {
        return blufiId;
    }

    public String getBlufiName() {
        return blufiName;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public int getPolicyEventId() {
        return policyEventId;
    }

    public String getValue() {
        return value;
    }

    public String getSelfieUrl() {
        return selfieUrl;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Compares the name with each known metric in turn using equalsIgnoreCase and returns the
     * first match. "Battery" and "BATTERY" both give 1, but underscores must match, so
     * "dwell_time" gives 11 while "dwell time" gives -1.
     */
    private int typeForMetricType(String metric) {
        if (metric.equalsIgnoreCase("presence")) {
            return VIOLATION_TYPE_PRESENCE;
        } else if (metric.equalsIgnoreCase("battery")) {
            return VIOLATION_TYPE_BATTERY;
        } else if (metric.equalsIgnoreCase("accelerometer")) {
            return VIOLATION_TYPE_ACCELEROMETER;
        } else if (metric.equalsIgnoreCase("temperature")) {
            return VIOLATION_TYPE_TEMPERATURE;
        } else if (metric.equalsIgnoreCase("light")) {
            return VIOLATION_TYPE_LIGHT;
        } else if (metric.equalsIgnoreCase("displacement")) {
            return VIOLATION_TYPE_DISPLACEMENT;
        } else if (metric.equalsIgnoreCase("geofence")) {
            return VIOLATION_TYPE_GEOFENCE;
        } else if (metric.equalsIgnoreCase("signal")) {
            return VIOLATION_TYPE_SIGNAL;
        } else if (metric.equalsIgnoreCase("distance")) {
            return VIOLATION_TYPE_DISTANCE;
        } else if (metric.equalsIgnoreCase("rogue")) {
            return VIOLATION_TYPE_ROGUE;
        } else if (metric.equalsIgnoreCase("motion")) {
            return VIOLATION_TYPE_MOTION;
        } else if (metric.equalsIgnoreCase("dwell_time")) {
            return VIOLATION_TYPE_DWELL_TIME;
        } else if (metric.equalsIgnoreCase("proximity_alert")) {
            return VIOLATION_TYPE_PROXIMITY_ALERT;
        } else if (metric.equalsIgnoreCase("AMBIENT_TEMPERATURE")) {
            return VIOLATION_TYPE_AMBIENT_TEMP;
        } else if (metric.equalsIgnoreCase("ENTER_EXIT")) {
            return VIOLATION_TYPE_ENTER_EXIT;
        } else if (metric.equalsIgnoreCase("LOCATION_CHANGE")) {
            return VIOLATION_TYPE_LOCATION_CHANGE;
        } else if (metric.equalsIgnoreCase("TAMPER")) {
            return VIOLATION_TYPE_TAMPER;
        } else if (metric.equalsIgnoreCase("PARKING")) {
            return VIOLATION_TYPE_PARKING;
        } else if (metric.equalsIgnoreCase("MOTION_CONDITION")) {
            return VIOLATION_TYPE_MOTION_CONDITION;
        } else if (metric.equalsIgnoreCase("MAGNETOMETER")) {
            // Reached only for the full word magnetometer, in any letter case.
            return VIOLATION_TYPE_MAG;
        }
        // Any string not listed above falls through to the unknown code, -1.
        return VIOLATION_TYPE_UNKNOWN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Violation)) return false;

        Violation violation = (Violation) o;

        // The four primitive ids are checked first as quick exits. policyName, namespace,
        // metricType and dateCreated are then compared directly with equals, so both objects are
        // expected to have them set, while the other strings use the null-aware form where two
        // nulls match.
        if (getPolicyViolationId() != violation.getPolicyViolationId()) return false;
        if (getProjectId() != violation.getProjectId()) return false;
        if (getPolicyId() != violation.getPolicyId()) return false;
        if (getPolicyEventId() != violation.getPolicyEventId()) return false;
        if (!getPolicyName().equals(violation.getPolicyName())) return false;
        if (!getNamespace().equals(violation.getNamespace())) return false;
        if (getBeaconName() != null ? !getBeaconName().equals(violation.getBeaconName()) : violation.getBeaconName() != null)
            return false;
        if (!getMetricType().equals(violation.getMetricType())) return false;
        if (getBlufiId() != null ? !getBlufiId().equals(violation.getBlufiId()) : violation.getBlufiId() != null)
            return false;
        if (getBlufiName() != null ? !getBlufiName().equals(violation.getBlufiName()) : violation.getBlufiName() != null)
            return false;
        if (getBeaconId() != null ? !getBeaconId().equals(violation.getBeaconId()) : violation.getBeaconId() != null)
            return false;
        if (getValue() != null ? !getValue().equals(violation.getValue()) : violation.getValue() != null)
            return false;
        if (getSelfieUrl() != null ? !getSelfieUrl().equals(violation.getSelfieUrl()) : violation.getSelfieUrl() != null)
            return false;
        return getDateCreated().equals(violation.getDateCreated());

    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares, so equal violations hash equally; each step
        // multiplies the running value by 31 and adds the next field's hash, with 0 for a null
        // optional field.
        int result = getPolicyViolationId();
        // XOR-folds the 64-bit project id into an int as Tag does; an id of 7 keeps the value 7,
        // since its high half is zero.
        result = 31 * result + (int) (getProjectId() ^ (getProjectId() >>> 32));
        result = 31 * result + getPolicyId();
        result = 31 * result + getPolicyName().hashCode();
        result = 31 * result + getNamespace().hashCode();
        result = 31 * result + getMetricType().hashCode();
        result = 31 * result + (getBlufiId() != null ? getBlufiId().hashCode() : 0);
        result = 31 * result + (getBlufiName() != null ? getBlufiName().hashCode() : 0);
        result = 31 * result + (getBeaconId() != null ? getBeaconId().hashCode() : 0);
        result = 31 * result + getPolicyEventId();
        result = 31 * result + (getValue() != null ? getValue().hashCode() : 0);
        result = 31 * result + (getSelfieUrl() != null ? getSelfieUrl().hashCode() : 0);
        // Date.hashCode depends only on the millisecond time, matching how Date.equals compares
        // the creation dates above.
        result = 31 * result + getDateCreated().hashCode();
        result = 31 * result + (getBeaconName() != null ? getBeaconName().hashCode() : 0);
        return result;
    }
}
