/*
 * Represents one cloud project and issues the service requests scoped to it. Each request method
 * takes the shared BluzoneClient's service, builds a Retrofit call with this object's projectId
 * and enqueues it. The method returns at once, and the caller's callback is invoked later from a
 * BluzoneCallback. Success passes the response body with a null error, and failure passes null (or
 * false, or a zero total) with the Error. setAsProject also records this object as the current
 * user's project on success, and createBlufiTemplate checks the template locally before any
 * request is sent.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;

import com.bratavio.sdk.beacons.SBeacon;
import com.bratavio.sdk.cloud.callbacks.Callback;
import com.bratavio.sdk.cloud.callbacks.DashboardCallback;
import com.bratavio.sdk.cloud.callbacks.LocationCallback;
import com.bratavio.sdk.cloud.callbacks.LocationListCallback;
import com.bratavio.sdk.cloud.domain.Beacon;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class Project {
    private long projectId;
    private String name;
    private String description;
    private String status;
    private String defaultUuidValue;

    public Project(long id, String name, String description, String status, String defaultUuidValue) {
        this.projectId = id;
        this.name = name;
        this.description = description;
        this.status = status;
        this.defaultUuidValue = defaultUuidValue;
    }

    /**
     * Lists projects without any project id, so it is static and needs no Project instance.
     */
    public static void GetProjects(ProjectListCallback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<List<Project>> projCall = service.getProjects();
        // enqueue runs the request asynchronously, and the result arrives through the overrides
        // below rather than as a return value.
        projCall.enqueue(new BluzoneCallback<List<Project>>() {
            @Override
            void onSuccess(Response<List<Project>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null , error);
            }
        });

    }


    public interface ProjectListCallback {
        void onComplete(List<Project> projects, Error error);
    }


    public void getDashboard(DashboardCallback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        // The project id is read when the call is built, so a later setProjectId does not affect a
        // request already enqueued.
        Call<Dashboard> dashCall = service.getDashboard(getProjectId());
        dashCall.enqueue(new BluzoneCallback<Dashboard>() {
            @Override
            void onSuccess(Response<Dashboard> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    public void getLocations(LocationListCallback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<List<Location>> locCall = service.getLocations(getProjectId());
        locCall.enqueue(new BluzoneCallback<List<Location>>() {
            @Override
            void onSuccess(Response<List<Location>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    public void createLocation(Location location , LocationCallback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        // The location goes out as the request body under this project, and the caller receives
        // the location from the response body, not the argument.
        Call<Location> locCall = service.createLocation(getProjectId() , location);
        locCall.enqueue(new BluzoneCallback<Location>() {
            @Override
            void onSuccess(Response<Location> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    /**
     * Creates a new monitor on every call, bound to the beacon and this project's id; nothing is
     * sent here.
     */
    public RemoteConditionMonitor remoteConditionMonitorForBeacon(SBeacon beacon) {
        return new RemoteConditionMonitor(beacon, getProjectId());
    }

    public void getBeacons(BeaconListCallback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<List<Beacon>> beaconsCall = service.getBeacons(getProjectId());
        beaconsCall.enqueue(new BluzoneCallback<List<Beacon>>() {
            @Override
            void onSuccess(Response<List<Beacon>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }

    public void getBlufis(BlufiListCallback callback) {
        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<List<Blufi>> blufiCall = service.getBlufis(getProjectId());
        blufiCall.enqueue(new BluzoneCallback<List<Blufi>>() {
            @Override
            void onSuccess(Response<List<Blufi>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });
    }


    /**
     * Sends the paging's page number, size and filters as query parameters and reports the page of
     * Blufis together with the response's total; a failure reports a total of 0.
     */
    public void getBlufis(Paging paging, DeviceListCallback callback) {
        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<Paging.BlufiPagingResponse> pagingBlufiCall = service.getPagableBlufis(getProjectId(), paging.getQueryMap());
        pagingBlufiCall.enqueue(new BluzoneCallback<Paging.BlufiPagingResponse>() {
            @Override
            void onSuccess(Response<Paging.BlufiPagingResponse> response) {
                // Reads body() twice, so the body must be non-null whenever onSuccess runs.
                callback.onComplete(response.body().data,response.body().total,null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null,0,error);
            }
        });
    }

    /**
     * Works like the paged getBlufis but for beacons, with the results delivered as Beacon through
     * DeviceListCallback's wildcard list.
     */
    public void getBeacons(Paging paging, DeviceListCallback callback) {
        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<Paging.BeaconPagingResponse> pagingBeaconsCall = service.getPagableBeacons(getProjectId(),paging.getQueryMap());
        pagingBeaconsCall.enqueue(new BluzoneCallback<Paging.BeaconPagingResponse>() {
            @Override
            void onSuccess(Response<Paging.BeaconPagingResponse> response) {
                callback.onComplete(response.body().data, response.body().total, null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, 0, error);
            }
        });
    }

    public void setAsProject(Callback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<ResponseBody> projCall = service.setProject(getProjectId());
        projCall.enqueue(new BluzoneCallback<ResponseBody>() {
            @Override
            void onSuccess(Response<ResponseBody> response) {
                // The current user's project is switched only after the request succeeds, and it
                // holds this very instance, so later edits to this object are seen through the
                // user.
                User user = User.getCurrentUser();
                user.setCurrentProject(Project.this);
                // The user is updated before the callback runs, so code inside the callback
                // already sees this project as current.
                callback.onComplete(true, null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(false, error);
            }

        });
    }

    public void getViolations(ViolationsCallback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<List<Violation>> violationsCall = service.getViolations(getProjectId());
        violationsCall.enqueue(new BluzoneCallback<List<Violation>>() {
            @Override
            void onSuccess(Response<List<Violation>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });

    }

    public void getTemplates(Template.TemplateListCallback callback) {

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        Call<List<Template>> templateCall = service.getTemplates(getProjectId());
        templateCall.enqueue(new BluzoneCallback<List<Template>>() {
            @Override
            void onSuccess(Response<List<Template>> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });

    }

    public void createBlufiTemplate(BlufiTemplate blufiTemplate , Template.TemplateCallback callback) {
        // The current user and its context are needed even when validation fails, because the
        // error messages are localized strings taken from that context.
        Context context = User.getCurrentUser().getContext();

        // Checks run in the order name, SSID, security type, and the first failure is reported at
        // once through the callback with no request sent; null and empty count alike. For example,
        // a template with an empty name and no SSID gets only the name error, code 480.
        if (blufiTemplate.getName() == null || blufiTemplate.getName().isEmpty()) {
            callback.onComplete(null, new Error(context.getString(R.string.bzc_template_error_name), 480));
            return;
        }
        if (blufiTemplate.getSsid() == null || blufiTemplate.getSsid().isEmpty()) {
            callback.onComplete(null, new Error(context.getString(R.string.bzc_template_error_ssid), 480));
            return;
        }

        // enterprise security is not supported
        if (blufiTemplate.getSecurityType() == null || blufiTemplate.getSecurityType().getBlufiTemplateSecurityType() == Template.BLUFI_TEMPLATE_SECURITY_ENTERPRISE) {
            // A missing security type is rejected with the same message and code as enterprise.
            callback.onComplete(null, new Error(context.getString(R.string.bzc_template_error_enterprise), -504));
            return;
        }

        BluzoneClient client = BluzoneClient.getInstance();
        BluzoneService service = client.getBluzoneService();

        // Reached only after all three checks pass, and the created template from the response
        // body is passed back.
        Call<BlufiTemplate> createTemplate = service.createBlufiTemplate(getProjectId(), blufiTemplate);
        createTemplate.enqueue(new BluzoneCallback<BlufiTemplate>() {
            @Override
            void onSuccess(Response<BlufiTemplate> response) {
                callback.onComplete(response.body(), null);
            }

            @Override
            void onFail(Error error) {
                callback.onComplete(null, error);
            }
        });


    }

    public interface BeaconListCallback {
        void onComplete(List<Beacon> beacons, Error error);
    }

    public interface BlufiListCallback {
        void onComplete(List<Blufi> blufis, Error error);
    }

    /**
     * The wildcard list lets one callback type carry either a beacon page or a Blufi page; total
     * is the count from the response, or 0 on failure.
     */
    public interface DeviceListCallback {
        void onComplete(List<? extends Device> devices,int total,Error error);
    }

    public interface ViolationsCallback {
        void onComplete(List<Violation> violations, Error error);
    }

    public long getProjectId() {
        return projectId;
    }

    /**
     * Every project-scoped request reads this id when it is made, so changing it redirects later
     * requests made through this object.
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDefaultUuidValue() {
        return defaultUuidValue;
    }

    public void setDefaultUuidValue(String defaultUuidValue) {
        this.defaultUuidValue = defaultUuidValue;
    }


}
