/*
 * Bulk-provisions beacons by writing their identifiers to a CSV file under the app's files
 * directory, then uploading it to the project's bulk provisioning endpoint with an optional config
 * type, location and template. The constructor and setters only store values, and provision reads
 * them through the getters, so changes made before the call take effect. Each identifier, a
 * decimal string, becomes a hex id64Hex column beside a name built from baseName and the
 * identifier's position. The upload runs asynchronously and reports to the BulkCompletion. An
 * exception while building the file or the request is logged and reported to the completion as a
 * failure.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class BulkProvisioner {
    private String baseName;
    private Long projectId;
    /**
     * Decimal digit strings; provision parses each with BigInteger, so any other text aborts the
     * run.
     */
    private ArrayList<String> mBulkIdentifiers;
    private String configType;
    private Long locationId;
    private Long templateId;
    /**
     * Sent as the skipDeviceJob query parameter of the upload.
     */
    private boolean skipDeviceJobs;

    class Request {
        long locationId;
        String configType;
        Long templateId;

        public Request() {

        }

        public long getLocationId() {
            return locationId;
        }

        public String getConfigType() {
            return configType;
        }

        public Long getTemplateId() {
            return templateId;
        }
    }

    public BulkProvisioner(ArrayList<String> identifiers, Long locationId, Long templateId, String configType, String baseName, Long projectId, boolean skipDeviceJobs) {
        mBulkIdentifiers = identifiers;
        this.locationId = locationId;
        this.templateId = templateId;
        this.baseName = baseName;
        this.projectId = projectId;
        this.configType = configType;
        this.skipDeviceJobs = skipDeviceJobs;
    }

    /**
     * Unboxes the stored Long, so a null project id throws NullPointerException here, which
     * provision catches, logs and reports.
     */
    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public ArrayList<String> getBulkIdentifiers() {
        return mBulkIdentifiers;
    }

    public void setBulkIdentifiers(ArrayList<String> mBulkIdentifiers) {
        this.mBulkIdentifiers = mBulkIdentifiers;
    }

    public boolean isSkipDeviceJobs() {
        return skipDeviceJobs;
    }

    public void setSkipDeviceJobs(boolean skipDeviceJobs) {
        this.skipDeviceJobs = skipDeviceJobs;
    }

    public String getConfigType() {
        return configType;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Builds one CSV line at a time for provision. A space given as separator or quote means "use
     * the default".
     */
    private class CSVUtils {
        private static final char DEFAULT_SEPARATOR = ',';

        void writeLine(Writer w, List<String> values) throws IOException
        {
            // The space passed as quote is the marker for unquoted values, which is what provision
            // writes.
            writeLine(w, values, DEFAULT_SEPARATOR, ' ');
        }

        void writeLine(Writer w, List<String> values, char separator) throws IOException
        {
            writeLine(w, values, separator, ' ');
        }

        /**
         * Doubles each embedded quote, so he said "hi" becomes he said ""hi""; text without quotes
         * is returned unchanged.
         */
        String followCSVformat(String value)
        {
            String result;

            if (value.contains("\""))
            {
                result = value.replace("\"", "\"\"");
            }
            else
            {
                result = value;
            }

            return result;

        }

        void writeLine(Writer w, List<String> values, char separator, char customQuote) throws IOException
        {
            boolean first = true;

            // A space cannot serve as a separator; it is replaced by a comma.
            if (separator == ' ')
            {
                separator = DEFAULT_SEPARATOR;
            }

            StringBuilder sb = new StringBuilder();
            for (String value : values)
            {
                if (!first)
                {
                    sb.append(separator);
                }
                // With the space marker, values are written bare; any other quote char wraps each
                // value on both sides.
                if (customQuote == ' ')
                {
                    sb.append(followCSVformat(value));
                }
                else
                {
                    sb.append(customQuote).append(followCSVformat(value)).append(customQuote);
                }

                first = false;
            }
            // Each row ends with a single \n, and the finished row goes to the writer in one
            // append.
            sb.append("\n");
            w.append(sb.toString());

        }

    }

    /**
     * On success, error is null; on failure, success is false and error carries what the callback
     * reported.
     */
    public interface BulkCompletion {
        void onComplete(boolean success, Error error);
    }

    public void  provision(Context context, BulkCompletion completion) {
        CSVUtils utils = new CSVUtils();

        try {
            File csvPath = new File(context.getFilesDir(), "csv");
            // The millisecond timestamp gives each run its own file name, so earlier uploads are
            // not overwritten.
            File csvFile = new File(csvPath, "bulk-" + System.currentTimeMillis() + ".csv");
            int index = 0;

            if (!csvPath.exists()) {
                csvPath.mkdirs();
            }

            // If a file with that name already exists, it is not rewritten, and that existing file
            // is uploaded as it is.
            if (!csvFile.exists()) {
                FileWriter writer = new FileWriter(csvFile);

                try {
                    utils.writeLine(writer, Arrays.asList("id64Hex", "name"));
                    for (String identifier: getBulkIdentifiers()) {
                        // Parses the identifier as decimal, then writes it as lowercase hex without
                        // padding: "255" with baseName "Dock" gives the row ff,Dock 0, and the next
                        // identifier gets Dock 1.
                        BigInteger id64 = new BigInteger(identifier);
                        String name = getBaseName() + " " + index;
                        utils.writeLine(writer, Arrays.asList(id64.toString(16), name));
                        ++index;
                    }

                    // Flush and close must come before the upload so the request reads the
                    // complete file from disk.
                    writer.flush();
                } finally {
                    writer.close();
                }
            }

            RequestBody configTypeBody = null;
            RequestBody templateBody = null;
            RequestBody locationBody = null;

            // Each optional field becomes a text/plain part only when set; a null leaves its body
            // null, so that part is left out of the request.
            if (getConfigType() != null) {
                configTypeBody = RequestBody.create(MediaType.parse("text/plain"), getConfigType());
            }
            if (getTemplateId() != null) {
                templateBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(getTemplateId()));
            }
            if (getLocationId() != null){
                locationBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(getLocationId()));
            }
            // The body reads the file when the request is sent, under the form field files and the
            // file's own name.
            RequestBody requestFile = RequestBody.create(MediaType.parse("text/csv"), csvFile);
            MultipartBody.Part file = MultipartBody.Part.createFormData("files", csvFile.getName(), requestFile);

            // enqueue returns at once; the outcome arrives later through onSuccess or onFail, each
            // of which forwards to completion only if one was given.
            BluzoneClient.getInstance().getBluzoneService().bulkProvision(getProjectId(), configTypeBody, locationBody, templateBody, skipDeviceJobs, file).enqueue(new BluzoneCallback<ResponseBody>() {
                @Override
                void onSuccess(Response<ResponseBody> response) {
                    if (completion != null) {
                        completion.onComplete(true, null);
                    }
                }

                @Override
                void onFail(Error error) {
                    if (completion != null) {
                        completion.onComplete(false, error);
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures from directory and file creation, writing, and identifier parsing,
            // and from building the request; the caller hears of them as of a failed request.
            Log.e("BulkProvsioner", Log.getStackTraceString(e));
            if (completion != null) {
                completion.onComplete(false, new Error(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), BluzoneCallback.NETWORK_ERROR_CODE));
            }
        }

    }
}
