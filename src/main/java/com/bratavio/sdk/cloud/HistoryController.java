/*
 * Fetches a beacon's stored history for a time window from a cloud service, in three shapes:
 * aggregated values for all channels, one metric's aggregated series, and raw high-resolution
 * samples. Each public static method formats the window with a fresh UTC formatter, builds a
 * parameter map, reads the project id from the current user at call time, and enqueues the
 * request. The result comes back later through a completion interface that receives either the
 * list or an error. Nested value classes hold the rows, and two enums turn interval and metric
 * choices into request strings and back. Nothing is stored between calls.
 */
package com.bratavio.sdk.cloud;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import retrofit2.Response;

/**
 * Holds only static members, so no instance is needed; each request method works from its own
 * arguments plus the current user's project.
 */
public class HistoryController {

    /**
     * Requests aggregated values for one beacon between startDate and endDate, grouped by
     * interval. It returns at once, and the completion runs later from the callback with either
     * the list or the failure. Both dates and the interval must be non-null, because they are
     * dereferenced before any request is built.
     */
    public static void beaconHistory(
            String beaconId,
            Date startDate,
            Date endDate,
            HistoryInterval interval,
            final HistoricalAggregateCompletion completion
    ) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and isn't
        // thread-safe, so concurrent callers must not share one.
        SimpleDateFormat dateFormat = dateFormatter();
        // Rendered in UTC with milliseconds: a local 09:30:00 in a zone two hours ahead of UTC
        // goes out as 07:30:00.000 followed by a literal Z.
        String strStart = dateFormat.format(startDate);
        String strEnd = dateFormat.format(endDate);

        // HashMap keeps no insertion order, so nothing may depend on the order in which these keys
        // are put.
        Map<String, Object> params = new HashMap<>();
        params.put("beaconId", beaconId);
        // The short code from HistoryInterval.getValue is sent, not the enum name; for example,
        // HOUR becomes "1H".
        params.put("interval", interval.getValue());
        params.put("startDate", strStart);
        params.put("endDate", strEnd);
        // includeZeros and merge are fixed to true here, and the other two methods don't send them
        // at all; the caller has no parameter to change them.
        params.put("includeZeros", true);
        params.put("format", "json");
        params.put("merge", true);

        // The project id is read now, synchronously, not when the response arrives. The chain has
        // no null checks, so a missing current user or project throws here and the completion is
        // never called.
        BluzoneClient.getInstance().getBluzoneService()
                .getHistory(User.getCurrentUser().getCurrentProject().getProjectId(), params)
                .enqueue(new BluzoneCallback<List<AggregateValue>>() {
            // completion is final so that this anonymous callback can capture it. The callback
            // overrides two hooks, and each forwards to the same onComplete.
            @Override
            void onSuccess(Response<List<AggregateValue>> response) {
                // Success path: values is whatever body() returns, passed on without a null check,
                // and error is null.
                completion.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                // Failure path: values is null and the Error from the callback is forwarded
                // unchanged.
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * Same flow as the aggregate overload, but narrowed to one metric, and the rows arrive as
     * MetricValue. The two overloads differ by the extra HistoricalMetric parameter and the
     * completion type, so a call with a null completion literal would need a cast to choose one.
     */
    public static void beaconHistory(
            String beaconId,
            HistoricalMetric metric,
            Date startDate,
            Date endDate,
            HistoryInterval interval,
            final HistoricalMetricCompletion completion
    ) {
        // Same UTC formatting as the aggregate request, from its own fresh formatter.
        SimpleDateFormat dateFormat = dateFormatter();
        String strStart = dateFormat.format(startDate);
        String strEnd = dateFormat.format(endDate);

        // Unlike the aggregate request, this map carries no includeZeros or merge flags; the only
        // extra key is the metric.
        Map<String, Object> params = new HashMap<>();
        params.put("beaconId", beaconId);
        params.put("startDate", strStart);
        params.put("endDate", strEnd);
        params.put("format", "json");
        params.put("interval", interval.getValue());
        // getValue yields the constant's exact name, so X_ACCEL_HS sends "X_ACCEL_HS". A null
        // metric throws here, before the request.
        params.put("metric", metric.getValue());

        // Uses getMetricHistory rather than getHistory, with the same rule that the project id is
        // resolved at call time.
        BluzoneClient.getInstance().getBluzoneService()
                .getMetricHistory(User.getCurrentUser().getCurrentProject().getProjectId(), params)
                .enqueue(new BluzoneCallback<List<MetricValue>>() {
            @Override
            void onSuccess(Response<List<MetricValue>> response) {
                // values is handed over unchanged; each element's metric string is converted only
                // when getMetric is called.
                completion.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * Fetches unaggregated samples, so it takes no interval. The data type, storage type and
     * filter are fixed here, and results arrive as RawValue rows. Both dates must be non-null.
     */
    public static void rawHighSpeedBeaconHistory(
            String beaconId,
            Date startDate,
            Date endDate,
            final HistoricalRawCompletion completion
    ) {
        SimpleDateFormat dateFormat = dateFormatter();
        String strStart = dateFormat.format(startDate);
        String strEnd = dateFormat.format(endDate);

        // Only beaconId and the two dates come from the caller; all other entries are constants.
        Map<String, Object> params = new HashMap<>();
        params.put("beaconId", beaconId);
        params.put("startDate", strStart);
        params.put("endDate", strEnd);
        params.put("format", "json");
        // These three values are sent verbatim, and no parameter of this method affects them.
        params.put("dataType", "ssnssummary");
        params.put("storageType", "ALL");
        params.put("filters", "HIGH_RES");

        // Uses getRawHistory; the project id is read now, with no null checks along the chain.
        BluzoneClient.getInstance().getBluzoneService()
                .getRawHistory(User.getCurrentUser().getCurrentProject().getProjectId(), params)
                .enqueue(new BluzoneCallback<List<RawValue>>() {
            @Override
            void onSuccess(Response<List<RawValue>> response) {
                // As in the other requests, error is null here and the body is passed through
                // unchecked.
                completion.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }


    /**
     * One element of the list given to HistoricalAggregateCompletion. Its fields have getters
     * only, with no setters and no constructor logic, so any field never assigned stays at Java's
     * default of 0.0, 0 or null. A reported zero therefore can't be told apart from an absent
     * value.
     */
    public static class AggregateValue {
        String id;
        String keyAsString;
        long key;
        double tempCount;
        double tempAvg;
        double tempSum;
        double rssiCount;
        double rssiAvg;
        double rssiSum;
        double lumsCount;
        double lumsAvg;
        double lumsSum;
        double magStateCount;
        double magStateAvg;
        double batteryCount;
        double batteryAvg;
        double batterySum;
        double tempPeak;
        double rssiPeak;
        double lumsPeak;
        double batteryPeak;
        double magstateSum;
        double magStatePeak;
        /**
         * The fields aren't grouped by channel, and toString prints them in this declaration
         * order, so reordering the declarations changes its output.
         */
        double xhsPeakToPeak;
        double yhsCount;
        double yhsRmsAvg;
        double yhsRmsSum;
        double yaccelPeakToPeak;
        double zaccelCount;
        double zaccelAvg;
        double zaccelRms;
        double zaccelSum;
        double zaccelSqSum;
        double yhsPeakToPeak;
        double zhsCount;
        double yhsPeak;
        double yaccelPeak;
        double zaccelPeak;
        double xmagPeak;
        double xaccelPeak;
        double zaccelPeakToPeak;
        double xaccelCount;
        double xaccelAvg;
        double xaccelMin;
        double xaccelRms;
        double xaccelSum;
        double yaccelMin;
        double xaccelPeakToPeak;
        double xaccelSqSum;
        double yaccelSum;
        double yaccelSqSum;
        double yaccelCount;
        double yaccelAvg;
        double yaccelRms;
        double xhsRmsAvg;
        double xhsRmsSum;
        double zaccelMin;
        double xhsCount;
        double zhsRmsSum;
        double zhsPeak;
        double zhsRmsAvg;
        double xhsPeak;
        double ymagCount;
        double zmagCount;
        double zmagAvg;
        double zmagSum;
        double zmagPeak;
        double ymagSum;
        double ymagPeak;
        double ymagAvg;
        double xmagCount;
        double xmagAvg;
        double xmagSum;
        double zhsPeakToPeak;
        double xhsRmsPeak;
        double yhsRmsPeak;
        double zhsRmsPeak;
        double xvpeak;
        double xvpeakToPeak;
        double xvrmsAvg;
        double xvrmsCount;
        double xvrmsPeak;
        double xvrmsSum;
        double yvpeak;
        double yvpeakToPeak;
        double yvrmsAvg;
        double yvrmsCount;
        double yvrmsPeak;
        double yvrmsSum;
        double zvpeak;
        double zvpeakToPeak;
        double zvrmsAvg;
        double zvrmsCount;
        double zvrmsPeak;
        double zvrmsSum;

        public String getId() {
            return id;
        }

        public String getKeyAsString() {
            return keyAsString;
        }

        public long getKey() {
            return key;
        }

        public double getTempCount() {
            return tempCount;
        }

        public double getTempAvg() {
            return tempAvg;
        }

        public double getTempSum() {
            return tempSum;
        }

        public double getRssiCount() {
            return rssiCount;
        }

        public double getRssiAvg() {
            return rssiAvg;
        }

        public double getRssiSum() {
            return rssiSum;
        }

        public double getLumsCount() {
            return lumsCount;
        }

        public double getLumsAvg() {
            return lumsAvg;
        }

        public double getLumsSum() {
            return lumsSum;
        }

        public double getMagStateCount() {
            return magStateCount;
        }

        public double getMagStateAvg() {
            return magStateAvg;
        }

        public double getBatteryCount() {
            return batteryCount;
        }

        public double getBatteryAvg() {
            return batteryAvg;
        }

        public double getBatterySum() {
            return batterySum;
        }

        public double getTempPeak() {
            return tempPeak;
        }

        public double getRssiPeak() {
            return rssiPeak;
        }

        public double getLumsPeak() {
            return lumsPeak;
        }

        public double getBatteryPeak() {
            return batteryPeak;
        }

        public double getMagstateSum() {
            return magstateSum;
        }

        public double getMagStatePeak() {
            return magStatePeak;
        }

        public double getXhsPeakToPeak() {
            return xhsPeakToPeak;
        }

        public double getYhsCount() {
            return yhsCount;
        }

        public double getYhsRmsAvg() {
            return yhsRmsAvg;
        }

        public double getYhsRmsSum() {
            return yhsRmsSum;
        }

        public double getYaccelPeakToPeak() {
            return yaccelPeakToPeak;
        }

        public double getZaccelCount() {
            return zaccelCount;
        }

        public double getZaccelAvg() {
            return zaccelAvg;
        }

        public double getZaccelRms() {
            return zaccelRms;
        }

        public double getZaccelSum() {
            return zaccelSum;
        }

        public double getZaccelSqSum() {
            return zaccelSqSum;
        }

        public double getYhsPeakToPeak() {
            return yhsPeakToPeak;
        }

        public double getZhsCount() {
            return zhsCount;
        }

        public double getYhsPeak() {
            return yhsPeak;
        }

        public double getYaccelPeak() {
            return yaccelPeak;
        }

        public double getZaccelPeak() {
            return zaccelPeak;
        }

        public double getXmagPeak() {
            return xmagPeak;
        }

        public double getXaccelPeak() {
            return xaccelPeak;
        }

        public double getZaccelPeakToPeak() {
            return zaccelPeakToPeak;
        }

        public double getXaccelCount() {
            return xaccelCount;
        }

        public double getXaccelAvg() {
            return xaccelAvg;
        }

        public double getXaccelMin() {
            return xaccelMin;
        }

        public double getXaccelRms() {
            return xaccelRms;
        }

        public double getXaccelSum() {
            return xaccelSum;
        }

        public double getYaccelMin() {
            return yaccelMin;
        }

        public double getXaccelPeakToPeak() {
            return xaccelPeakToPeak;
        }

        public double getXaccelSqSum() {
            return xaccelSqSum;
        }

        public double getYaccelSum() {
            return yaccelSum;
        }

        public double getYaccelSqSum() {
            return yaccelSqSum;
        }

        public double getYaccelCount() {
            return yaccelCount;
        }

        public double getYaccelAvg() {
            return yaccelAvg;
        }

        public double getYaccelRms() {
            return yaccelRms;
        }

        public double getXhsRmsAvg() {
            return xhsRmsAvg;
        }

        public double getXhsRmsSum() {
            return xhsRmsSum;
        }

        public double getZaccelMin() {
            return zaccelMin;
        }

        public double getXhsCount() {
            return xhsCount;
        }

        public double getZhsRmsSum() {
            return zhsRmsSum;
        }

        public double getZhsPeak() {
            return zhsPeak;
        }

        public double getZhsRmsAvg() {
            return zhsRmsAvg;
        }

        public double getXhsPeak() {
            return xhsPeak;
        }

        public double getYmagCount() {
            return ymagCount;
        }

        public double getZmagCount() {
            return zmagCount;
        }

        public double getZmagAvg() {
            return zmagAvg;
        }

        public double getZmagSum() {
            return zmagSum;
        }

        public double getZmagPeak() {
            return zmagPeak;
        }

        public double getYmagSum() {
            return ymagSum;
        }

        public double getYmagPeak() {
            return ymagPeak;
        }

        public double getYmagAvg() {
            return ymagAvg;
        }

        public double getXmagCount() {
            return xmagCount;
        }

        public double getXmagAvg() {
            return xmagAvg;
        }

        public double getXmagSum() {
            return xmagSum;
        }

        public double getZhsPeakToPeak() {
            return zhsPeakToPeak;
        }

        public double getXhsRmsPeak() {
            return xhsRmsPeak;
        }

        public double getYhsRmsPeak() {
            return yhsRmsPeak;
        }

        public double getZhsRmsPeak() {
            return zhsRmsPeak;
        }

        /**
         * This velocity getter and the ones after it use longer names than their fields (xvpeak
         * here), while the earlier getters mirror their fields; toString prints the short field
         * names.
         */
        public double getXVelocityPeak() {
            return xvpeak;
        }

        public double getXVelocityPeakToPeak() {
            return xvpeakToPeak;
        }

        public double getXVelocityRmsAvg() {
            return xvrmsAvg;
        }

        public double getXVelocityRmsCount() {
            return xvrmsCount;
        }

        public double getXVelocityRmsPeak() {
            return xvrmsPeak;
        }

        public double getXVelocityRmsSum() {
            return xvrmsSum;
        }

        public double getYVelocityPeak() {
            return yvpeak;
        }

        public double getYVelocityPeakToPeak() {
            return yvpeakToPeak;
        }

        public double getYVelocityRmsAvg() {
            return yvrmsAvg;
        }

        public double getYVelocityRmsCount() {
            return yvrmsCount;
        }

        public double getYVelocityRmsPeak() {
            return yvrmsPeak;
        }

        public double getYVelocityRmsSum() {
            return yvrmsSum;
        }

        public double getZVelocityPeak() {
            return zvpeak;
        }

        public double getZVelocityPeakToPeak() {
            return zvpeakToPeak;
        }

        public double getZVelocityRmsAvg() {
            return zvrmsAvg;
        }

        public double getZVelocityRmsCount() {
            return zvrmsCount;
        }

        public double getZvrmsPeak() {
            return zvrmsPeak;
        }

        public double getZVelocityRmsSum() {
            return zvrmsSum;
        }

        /**
         * Concatenates every field in declaration order. Strings are wrapped in single quotes and
         * appear as null when unset; doubles print through Double.toString, such as 0.0.
         */
        @Override
        public String toString() {
            return "AggregateValue{" +
                    "id='" + id + '\'' +
                    ", keyAsString='" + keyAsString + '\'' +
                    ", key=" + key +
                    ", tempCount=" + tempCount +
                    ", tempAvg=" + tempAvg +
                    ", tempSum=" + tempSum +
                    ", rssiCount=" + rssiCount +
                    ", rssiAvg=" + rssiAvg +
                    ", rssiSum=" + rssiSum +
                    ", lumsCount=" + lumsCount +
                    ", lumsAvg=" + lumsAvg +
                    ", lumsSum=" + lumsSum +
                    ", magStateCount=" + magStateCount +
                    ", magStateAvg=" + magStateAvg +
                    ", batteryCount=" + batteryCount +
                    ", batteryAvg=" + batteryAvg +
                    ", batterySum=" + batterySum +
                    ", tempPeak=" + tempPeak +
                    ", rssiPeak=" + rssiPeak +
                    ", lumsPeak=" + lumsPeak +
                    ", batteryPeak=" + batteryPeak +
                    ", magstateSum=" + magstateSum +
                    ", magStatePeak=" + magStatePeak +
                    ", xhsPeakToPeak=" + xhsPeakToPeak +
                    ", yhsCount=" + yhsCount +
                    ", yhsRmsAvg=" + yhsRmsAvg +
                    ", yhsRmsSum=" + yhsRmsSum +
                    ", yaccelPeakToPeak=" + yaccelPeakToPeak +
                    ", zaccelCount=" + zaccelCount +
                    ", zaccelAvg=" + zaccelAvg +
                    ", zaccelRms=" + zaccelRms +
                    ", zaccelSum=" + zaccelSum +
                    ", zaccelSqSum=" + zaccelSqSum +
                    ", yhsPeakToPeak=" + yhsPeakToPeak +
                    ", zhsCount=" + zhsCount +
                    ", yhsPeak=" + yhsPeak +
                    ", yaccelPeak=" + yaccelPeak +
                    ", zaccelPeak=" + zaccelPeak +
                    ", xmagPeak=" + xmagPeak +
                    ", xaccelPeak=" + xaccelPeak +
                    ", zaccelPeakToPeak=" + zaccelPeakToPeak +
                    ", xaccelCount=" + xaccelCount +
                    ", xaccelAvg=" + xaccelAvg +
                    ", xaccelMin=" + xaccelMin +
                    ", xaccelRms=" + xaccelRms +
                    ", xaccelSum=" + xaccelSum +
                    ", yaccelMin=" + yaccelMin +
                    ", xaccelPeakToPeak=" + xaccelPeakToPeak +
                    ", xaccelSqSum=" + xaccelSqSum +
                    ", yaccelSum=" + yaccelSum +
                    ", yaccelSqSum=" + yaccelSqSum +
                    ", yaccelCount=" + yaccelCount +
                    ", yaccelAvg=" + yaccelAvg +
                    ", yaccelRms=" + yaccelRms +
                    ", xhsRmsAvg=" + xhsRmsAvg +
                    ", xhsRmsSum=" + xhsRmsSum +
                    ", zaccelMin=" + zaccelMin +
                    ", xhsCount=" + xhsCount +
                    ", zhsRmsSum=" + zhsRmsSum +
                    ", zhsPeak=" + zhsPeak +
                    ", zhsRmsAvg=" + zhsRmsAvg +
                    ", xhsPeak=" + xhsPeak +
                    ", ymagCount=" + ymagCount +
                    ", zmagCount=" + zmagCount +
                    ", zmagAvg=" + zmagAvg +
                    ", zmagSum=" + zmagSum +
                    ", zmagPeak=" + zmagPeak +
                    ", ymagSum=" + ymagSum +
                    ", ymagPeak=" + ymagPeak +
                    ", ymagAvg=" + ymagAvg +
                    ", xmagCount=" + xmagCount +
                    ", xmagAvg=" + xmagAvg +
                    ", xmagSum=" + xmagSum +
                    ", zhsPeakToPeak=" + zhsPeakToPeak +
                    ", xhsRmsPeak=" + xhsRmsPeak +
                    ", yhsRmsPeak=" + yhsRmsPeak +
                    ", zhsRmsPeak=" + zhsRmsPeak +
                    ", xvpeak=" + xvpeak +
                    ", xvpeakToPeak=" + xvpeakToPeak +
                    ", xvrmsAvg=" + xvrmsAvg +
                    ", xvrmsCount=" + xvrmsCount +
                    ", xvrmsPeak=" + xvrmsPeak +
                    ", xvrmsSum=" + xvrmsSum +
                    ", yvpeak=" + yvpeak +
                    ", yvpeakToPeak=" + yvpeakToPeak +
                    ", yvrmsAvg=" + yvrmsAvg +
                    ", yvrmsCount=" + yvrmsCount +
                    ", yvrmsPeak=" + yvrmsPeak +
                    ", yvrmsSum=" + yvrmsSum +
                    ", zvpeak=" + zvpeak +
                    ", zvpeakToPeak=" + zvpeakToPeak +
                    ", zvrmsAvg=" + zvrmsAvg +
                    ", zvrmsCount=" + zvrmsCount +
                    ", zvrmsPeak=" + zvrmsPeak +
                    ", zvrmsSum=" + zvrmsSum +
                    '}';
        }
    }

    /**
     * One element of the list given to HistoricalRawCompletion. Booleans default to false and
     * numbers to 0 when never assigned. Getters keep the field's lowercase axis letter, as in
     * getxPeak for xPeak.
     */
    public static class RawValue {

        long projectId;
        String beaconId;
        String blufiId;
        long dateKey;
        String dateStringKey;
        long sourceTime;
        /**
         * isHighRes and isAdv read these flags; false is also the default when the response leaves
         * them unset.
         */
        boolean highRes;
        boolean adv;
        double xPeak;
        double yPeak;
        double zPeak;
        double xPeakToPeak;
        double yPeakToPeak;
        double zPeakToPeak;
        double xRms;
        double yRms;
        double zRms;
        long started;

        public long getProjectId() {
            return projectId;
        }

        public String getBeaconId() {
            return beaconId;
        }

        public String getBlufiId() {
            return blufiId;
        }

        public long getDateKey() {
            return dateKey;
        }

        public String getDateStringKey() {
            return dateStringKey;
        }

        public long getSourceTime() {
            return sourceTime;
        }

        public boolean isHighRes() {
            return highRes;
        }

        public boolean isAdv() {
            return adv;
        }

        public double getxPeak() {
            return xPeak;
        }

        public double getyPeak() {
            return yPeak;
        }

        public double getzPeak() {
            return zPeak;
        }

        public double getxPeakToPeak() {
            return xPeakToPeak;
        }

        public double getyPeakToPeak() {
            return yPeakToPeak;
        }

        public double getzPeakToPeak() {
            return zPeakToPeak;
        }

        public double getxRms() {
            return xRms;
        }

        public double getyRms() {
            return yRms;
        }

        public double getzRms() {
            return zRms;
        }

        public long getStarted() {
            return started;
        }

        /**
         * Prints every field in declaration order, quoting only the three String fields.
         */
        @Override
        public String toString() {
            return "RawValue{" +
                    "projectId=" + projectId +
                    ", beaconId='" + beaconId + '\'' +
                    ", blufiId='" + blufiId + '\'' +
                    ", dateKey=" + dateKey +
                    ", dateStringKey='" + dateStringKey + '\'' +
                    ", sourceTime=" + sourceTime +
                    ", highRes=" + highRes +
                    ", adv=" + adv +
                    ", xPeak=" + xPeak +
                    ", yPeak=" + yPeak +
                    ", zPeak=" + zPeak +
                    ", xPeakToPeak=" + xPeakToPeak +
                    ", yPeakToPeak=" + yPeakToPeak +
                    ", zPeakToPeak=" + zPeakToPeak +
                    ", xRms=" + xRms +
                    ", yRms=" + yRms +
                    ", zRms=" + zRms +
                    ", started=" + started +
                    '}';
        }
    }

    /**
     * One element of a single-metric result. Unlike the other two value classes, its fields are
     * private, and the metric is held as the raw string and converted only on read.
     */
    public static class MetricValue {
        private double avg;
        private double count;
        private String id;
        private long key;
        private String keyAsString;
        private String metric;
        private double peak;
        private double sum;
        private double rms;
        private double min;
        private double sqSum;
        private double peakToPeak;
        private double rmsPeak;

        public double getAvg() {
            return avg;
        }

        public double getCount() {
            return count;
        }

        public String getId() {
            return id;
        }

        public long getKey() {
            return key;
        }

        public String getKeyAsString() {
            return keyAsString;
        }

        /**
         * Converts on every call through fromValue, so an unrecognised string yields null rather
         * than an exception. A null metric field throws a NullPointerException instead, because
         * fromValue calls equalsIgnoreCase on it.
         */
        public HistoricalMetric getMetric() {
            return HistoricalMetric.fromValue(metric);
        }

        public double getPeak() {
            return peak;
        }

        public double getSum() {
            return sum;
        }

        public double getRms() {
            return rms;
        }

        public double getMin() {
            return min;
        }

        public double getSqSum() {
            return sqSum;
        }

        public double getPeakToPeak() {
            return peakToPeak;
        }

        public double getRmsPeak() {
            return rmsPeak;
        }

        /**
         * Prints the raw metric string, not the enum constant, so it still shows values that
         * getMetric would map to null.
         */
        @Override
        public String toString() {
            return "MetricValue{" +
                    "avg=" + avg +
                    ", count=" + count +
                    ", id='" + id + '\'' +
                    ", key=" + key +
                    ", keyAsString='" + keyAsString + '\'' +
                    ", metric='" + metric + '\'' +
                    ", peak=" + peak +
                    ", sum=" + sum +
                    ", rms=" + rms +
                    ", min=" + min +
                    ", sqSum=" + sqSum +
                    ", peakToPeak=" + peakToPeak +
                    ", rmsPeak=" + rmsPeak +
                    '}';
        }
    }

    // ISO-8601 timestamps in UTC, as the history endpoints expect
    private static SimpleDateFormat dateFormatter() {
        // The Z in the pattern is quoted, so it is printed as literal text rather than derived
        // from the zone; that is why the zone must be set to UTC on the next line, or local times
        // would carry a misleading Z. Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // A raw offset of zero with no daylight-saving rules, so no conversion shifts by an hour
        // at any time of year.
        dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return dateFormat;
    }

    /**
     * The only granularities a caller can ask for; getValue is the single place that maps them to
     * request strings.
     */
    public enum HistoryInterval {
        MINUTE, HOUR, DAY, WEEK;

        /**
         * MINUTE, HOUR and DAY each have their own case. Every other constant, currently only
         * WEEK, falls through to "1w", so a constant added later without a case would also be sent
         * as "1w". The unit letters differ in case ("1m" against "1H"), so each string must be
         * kept exactly.
         */
        String getValue() {
            switch (this) {
                case MINUTE:
                    return "1m";
                case HOUR:
                    return "1H";
                case DAY:
                    return "1d";
            }

            return "1w";
        }
    }

    /**
     * Channel names accepted by the single-metric request and reported back in MetricValue;
     * getValue and fromValue convert between a constant and its string.
     */
    public enum HistoricalMetric {
        TEMP,
        RSSI,
        LUMS,
        X_ACCEL,
        Y_ACCEL,
        Z_ACCEL,
        X_MAG,
        Y_MAG,
        Z_MAG,
        MAG_STATE,
        BATTERY,
        X_ACCEL_HS,
        Y_ACCEL_HS,
        Z_ACCEL_HS,
        PER_RSSI_BLUFI,
        X_VELOCITY,
        Y_VELOCITY,
        Z_VELOCITY;

        /**
         * Compares the string with each constant's getValue in declaration order, ignoring case,
         * and returns the first match. For example, "x_accel_hs" fails against "X_ACCEL" because
         * the lengths differ, then matches X_ACCEL_HS. A string that matches nothing returns null,
         * and a null argument throws because equalsIgnoreCase is called on it.
         */
        static HistoricalMetric fromValue(String value) {
            if (value.equalsIgnoreCase(TEMP.getValue())) {
                return TEMP;
            } else if (value.equalsIgnoreCase(RSSI.getValue())) {
                return RSSI;
            } else if (value.equalsIgnoreCase(LUMS.getValue())) {
                return LUMS;
            } else if (value.equalsIgnoreCase(X_ACCEL.getValue())) {
                return X_ACCEL;
            } else if (value.equalsIgnoreCase(Y_ACCEL.getValue())) {
                return Y_ACCEL;
            } else if (value.equalsIgnoreCase(Z_ACCEL.getValue())) {
                return Z_ACCEL;
            } else if (value.equalsIgnoreCase(X_MAG.getValue())) {
                return X_MAG;
            } else if (value.equalsIgnoreCase(Y_MAG.getValue())) {
                return Y_MAG;
            } else if (value.equalsIgnoreCase(Z_MAG.getValue())) {
                return Z_MAG;
            } else if (value.equalsIgnoreCase(MAG_STATE.getValue())) {
                return MAG_STATE;
            } else if (value.equalsIgnoreCase(BATTERY.getValue())) {
                return BATTERY;
            } else if (value.equalsIgnoreCase(X_ACCEL_HS.getValue())) {
                return X_ACCEL_HS;
            } else if (value.equalsIgnoreCase(Y_ACCEL_HS.getValue())) {
                return Y_ACCEL_HS;
            } else if (value.equalsIgnoreCase(Z_ACCEL_HS.getValue())) {
                return Z_ACCEL_HS;
            } else if (value.equalsIgnoreCase(PER_RSSI_BLUFI.getValue())) {
                return PER_RSSI_BLUFI;
            } else if (value.equalsIgnoreCase(X_VELOCITY.getValue())) {
                return X_VELOCITY;
            } else if (value.equalsIgnoreCase(Y_VELOCITY.getValue())) {
                return Y_VELOCITY;
            } else if (value.equalsIgnoreCase(Z_VELOCITY.getValue())) {
                return Z_VELOCITY;
            }

            // No constant matched, so callers such as MetricValue.getMetric have to handle null.
            return null;
        }

        /**
         * Each of the 18 cases returns exactly the constant's own name, so for every current
         * constant the result equals name().
         */
        String getValue() {
            switch (this) {
                case TEMP:
                    return "TEMP";

                case RSSI:
                    return "RSSI";

                case LUMS:
                    return "LUMS";

                case X_ACCEL:
                    return "X_ACCEL";

                case Y_ACCEL:
                    return "Y_ACCEL";

                case Z_ACCEL:
                    return "Z_ACCEL";

                case X_MAG:
                    return "X_MAG";

                case Y_MAG:
                    return "Y_MAG";

                case Z_MAG:
                    return "Z_MAG";

                case MAG_STATE:
                    return "MAG_STATE";

                case BATTERY:
                    return "BATTERY";

                case X_ACCEL_HS:
                    return "X_ACCEL_HS";

                case Y_ACCEL_HS:
                    return "Y_ACCEL_HS";

                case Z_ACCEL_HS:
                    return "Z_ACCEL_HS";

                case PER_RSSI_BLUFI:
                    return "PER_RSSI_BLUFI";

                case X_VELOCITY:
                    return "X_VELOCITY";

                case Y_VELOCITY:
                    return "Y_VELOCITY";

                case Z_VELOCITY:
                    return "Z_VELOCITY";
            }

            // Reached only by a constant without a case; fromValue would then compare against
            // null, which equalsIgnoreCase treats as no match.
            return null;
        }
    }

    /**
     * Receives the aggregate result. In the shown callers, error is null on the success path and
     * values is null on the failure path.
     */
    public interface HistoricalAggregateCompletion {
        void onComplete(List<AggregateValue> values, Error error);
    }

    /**
     * Receives the single-metric result, with the same split as the aggregate completion: values
     * on success, error on failure.
     */
    public interface HistoricalMetricCompletion {
        void onComplete(List<MetricValue> values, Error error);
    }

    /**
     * Receives the raw sample list, or null values together with the forwarded Error.
     */
    public interface HistoricalRawCompletion {
        void onComplete(List<RawValue> values, Error error);
    }
}
