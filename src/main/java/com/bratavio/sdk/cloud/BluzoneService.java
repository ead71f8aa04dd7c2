/*
 * Declares the Retrofit endpoints for the cloud portal: sign-in and sessions, projects,
 * provisioning transactions, templates, device lists, metadata, locations, history and uploads.
 * Each method only builds a Call, and nothing is sent until the caller runs execute or enqueue on
 * it, as BulkProvisioner does through BluzoneClient.getInstance().getBluzoneService(). Paths
 * without a leading slash resolve under the client's base URL. Paths with a leading slash resolve
 * from the host root, and the one absolute URL ignores the base URL altogether. Path values are
 * URL-encoded before substitution, and templates such as {deviceType}s append a literal s, so
 * passing beacon produces a beacons segment.
 */
package com.bratavio.sdk.cloud;

import com.bratavio.sdk.cloud.domain.Beacon;
import com.bratavio.sdk.cloud.domain.CoolerUser;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Package-private, so only code in this package can reach it, and Retrofit generates the
 * implementation at runtime.
 */
interface BluzoneService {
	/**
	 * The annotation holds a full absolute URL, so this request goes to that host instead of the
	 * base URL, with the token as the final path segment.
	 */
	@POST("https://cooler.example/cooler/api/auth.json/{token}")
	Call<CoolerUser> cokeRcmRegister(@Path("token") String token);

	@GET("portal/papis/v1/context")
	Call<User> getContext();

	@GET("portal/papis/v1/projects")
	Call<List<Project>> getProjects();

	@POST("portal/auth/slogin")
	Call<User> signIn(@Body User.SignInRequest request);

	/**
	 * The leading slash makes this path resolve from the host root, unlike signIn just above,
	 * which resolves under the base URL path.
	 */
	@POST("/portal/auth/soauthlogin")
	Call<User> oauthSignIn(@Body User.OAuthSignInRequest request);

	@GET("/portal/auth/slogout")
	Call<ResponseBody> logout();

	/**
	 * Returns the raw ResponseBody, which the caller must read or close to release the connection;
	 * the same holds for every ResponseBody method here.
	 */
	@POST("portal/pub/v1/_registerAccount")
	Call<ResponseBody> signUp(@Body User.SignUpRequest request);

	@PUT("portal/papis/v1/projects/{projectId}/rcmraw")
	Call<ResponseBody> uploadRCM(@Path("projectId") long projectId, @Body RemoteConditionMonitor.RCMRequest request);

	@GET
	Call<ResponseBody> getImage(@Url String url);

	/**
	 * With type "beacon" and deviceId "abc" the path becomes .../selfies/beacons/abc; the
	 * SelfieRequest is serialized as the body.
	 */
	@PUT("portal/papis/v1/projects/{projectId}/selfies/{type}s/{deviceId}")
	Call<ResponseBody> uploadSelfie(@Path("projectId") long projectId, @Path("type") String type, @Path("deviceId") String deviceId, @Body Device.SelfieRequest selfie);

	/**
	 * Multipart version of uploadSelfie: the file part brings its own form name and filename, and
	 * the selfieInfo part is sent with a text Content-Transfer-Encoding header.
	 */
	@Multipart
	@POST("portal/papis/v1/projects/{projectId}/selfies/{type}s/stream/{deviceId}")
	Call<ResponseBody> streamUploadSelfie(@Path("projectId") long projectId, @Path("type") String type, @Path("deviceId") String deviceId, @Part MultipartBody.Part file, @Part(encoding="text", value="selfieInfo") RequestBody info);

	/**
	 * Every map entry becomes one query parameter, so one filter map can feed the aggregate,
	 * metric and raw variants, which differ only in path and element type.
	 */
	@GET("portal/papis/v1/history/metric/aggregate/{projectId}")
	Call<List<HistoryController.AggregateValue>> getHistory(@Path("projectId") long projectId, @QueryMap Map<String, Object> query);

	@GET("portal/papis/v1/history/metric/{projectId}")
	Call<List<HistoryController.MetricValue>> getMetricHistory(@Path("projectId") long projectId, @QueryMap Map<String, Object> query);

	@GET("portal/papis/v1/history/metric/raw/{projectId}")
	Call<List<HistoryController.RawValue>> getRawHistory(@Path("projectId") long projectId, @QueryMap Map<String, Object> query);

	/**
	 * The search text travels as the query parameter named value, so getTags("therm") requests
	 * tags?value=therm.
	 */
	@GET("portal/papis/v1/tags")
	Call<List<Tag>> getTags(@Query("value") String value);

	@POST("portal/papis/v1/tags")
	Call<ResponseBody> createTag(@Body Map<String, String> tags);

	/**
	 * getDevice, registerDevice and updateDevice share the pluralized {deviceType}s segment, so
	 * one type string selects the device collection for all three.
	 */
	@GET("portal/sapis/v1/provisioning/{deviceType}s/{macAddress}")
	Call<Device> getDevice(@Path("deviceType") String type, @Path("macAddress") String macAddress);

	@POST("portal/sapis/v1/provisioning/{deviceType}s")
	Call<Device> registerDevice(@Path("deviceType") String type, @Body Provisioner.ProvisioningRequest request);

	@PUT("portal/sapis/v1/provisioning/{deviceType}s/{deviceId}")
	Call<Device> updateDevice(@Path("deviceType") String type, @Path("deviceId") String deviceId, @Body Provisioner.ProvisioningRequest request);

	@PUT("portal/sapis/v1/provisioning/beacons/{beaconId}")
	Call<Beacon> updateBeacon(@Path("beaconId") String beaconId, @Body Device device);

	@PUT("portal/sapis/v1/provisioning/blufis/{blufiId}")
	Call<Blufi> updateBlufi(@Path("blufiId") String blufiId, @Body Device device);

	/**
	 * provision and the four methods after it work on a provisioning transaction; everything after
	 * provision addresses it through the transactionId path segment.
	 */
	@POST("portal/sapis/v1/provisioning/transactions")
	Call<Provisioner.ProvisioningResponse> provision(@Body Provisioner.ProvisioningRequest request);

	@POST("portal/sapis/v1/provisioning/transactions/{transactionId}/setup")
	Call<Provisioner.ProvisioningCommandsResponse> newProvisioningCommands(@Path("transactionId") String transactionId, @Body Provisioner.ProvisioningCommandsRequest request);

	/**
	 * commandIndexes fills a single encoded path segment as given, so the caller formats the index
	 * list itself.
	 */
	@POST("portal/sapis/v1/provisioning/transactions/{transactionId}/ack/{commandIndexes}")
	Call<ResponseBody> ackCommandIndexes(@Path("transactionId") String transactionId, @Path("commandIndexes") String commandIndexes, @Body Provisioner.AckRequest request);

	@GET("portal/sapis/v1/provisioning/transactions/{transactionId}/status")
	Call<Provisioner.ProvisioningStatusResponse> getMonitoringStatus(@Path("transactionId") String transactionId);

	@PUT("portal/sapis/v1/provisioning/transactions/{transactionId}/cancel")
	Call<ResponseBody> cancelProvisioning(@Path("transactionId") String transactionId);

	/**
	 * Sends no body; the project id in the path is the entire request.
	 */
	@PUT("portal/papis/v1/projects/{projectId}/_set")
	Call<ResponseBody> setProject(@Path("projectId") long id);

	@GET("portal/papis/v1/projects/{projectId}/deviceTemplates")
	Call<List<Template>> getTemplates(@Path("projectId") long projectId);

	@GET("portal/sapis/v1/provisioning/beacons/{beaconId}/templates")
	Call<List<Template>> getBeaconTemplates(@Path("beaconId") String beaconId);

	@GET("portal/sapis/v1/provisioning/blufiTemplates")
	Call<List<BlufiTemplate>> getBlufiTemplates();

	@POST("portal/papis/v1/projects/{projectId}/blufiTemplates")
	Call<BlufiTemplate> createBlufiTemplate(@Path("projectId") long projectId, @Body BlufiTemplate bt);

	@PUT("portal/papis/v1/projects/{projectId}/blufiTemplates/{templateId}")
	Call<ResponseBody> saveBlufiTemplate(@Path("projectId") long projectId, @Path("templateId") int templateId, @Body BlufiTemplate bt);

	/**
	 * Deletion here is a PUT of the id list to the collection path itself, while beacon templates
	 * and devices use a separate _delete path.
	 */
	@PUT("portal/papis/v1/projects/{projectId}/blufiTemplates")
	Call<ResponseBody> deleteBlufiTemplate(@Path("projectId") long projectId, @Body ArrayList<String> ids);

	@PUT("portal/papis/v1/projects/{projectId}/beaconTemplates/_delete")
	Call<ResponseBody> deleteBeaconTemplate(@Path("projectId") long projectId, @Body ArrayList<String> ids);

	/**
	 * configType, locationId and templateId are multipart parts, and Retrofit omits a part whose
	 * value is null; skipDeviceJob is a query parameter, so it is always sent.
	 */
	@Multipart
	@POST("portal/papis/v1/projects/{projectId}/beacons/_bulkProvision")
	Call<ResponseBody> bulkProvision(@Path("projectId") long projectId, @Part("configType") RequestBody configType, @Part("locationId") RequestBody locationId, @Part("templateId") RequestBody templateId, @Query("skipDeviceJob") boolean skipJobs, @Part MultipartBody.Part file);

	@GET("portal/papis/v1/projects/{projectId}/dashboard/beaconViews")
	Call<Dashboard> getDashboard(@Path("projectId") long id);

	/**
	 * The sid64 argument fills the blufiId segment, and the leading slash resolves the path from
	 * the host root.
	 */
	@GET("/portal/sapis/v1/provisioning/blufis/{blufiId}")
	Call<Blufi> getProvisionedBlufi(@Path("blufiId") String sid64);

	@GET("portal/papis/v1/projects/{projectId}/devices/beacons/_view")
	Call<List<Beacon>> getBeacons(@Path("projectId") long id);

	/**
	 * Overload that narrows the beacon list to one location through a different path rather than a
	 * query filter.
	 */
	@GET("portal/papis/v1/projects/{projectId}/locations/{locationId}/beacons")
	Call<List<Beacon>> getBeacons(@Path("projectId") long id, @Path("locationId") int locationId);

	@GET("portal/papis/v1/projects/{projectId}/devices/beacons/{deviceId}")
	Call<Beacon> getBeacon(@Path("projectId") long id, @Path("deviceId") String deviceId);

	@GET("portal/papis/v1/projects/{projectId}/devices/blufis")
	Call<List<Blufi>> getBlufis(@Path("projectId") long id);

	@GET("portal/papis/v1/projects/{projectId}/locations/{locationId}/blufis")
	Call<List<Blufi>> getBlufis(@Path("projectId") long id, @Path("locationId") int locationId);

	@GET("portal/papis/v1/projects/{projectId}/devices/blufis/{deviceId}")
	Call<Blufi> getBlufi(@Path("projectId") long id, @Path("deviceId") String deviceId);

	/**
	 * Metadata travels as an untyped JsonObject in both directions, so any field layout passes
	 * through unchanged.
	 */
	@GET("portal/papis/v1/projects/{projectId}/devices/{deviceType}s/{identifier}/metaData")
	Call<JsonObject> getMetadata(@Path("projectId") long id, @Path("deviceType") String type, @Path("identifier") String identifier);

	@PUT("portal/papis/v1/projects/{projectId}/devices/{deviceType}s/{identifier}/metaData")
	Call<JsonObject> updateMetadata(@Path("projectId") long id, @Path("deviceType") String type, @Path("identifier") String identifier, @Body JsonObject json);

	@PUT("portal/papis/v1/projects/{projectId}/devices/{deviceType}s/_delete")
	Call<ResponseBody> deleteDevices(@Path("projectId") long id, @Path("deviceType") String type, @Body ArrayList<String> ids);

	@GET("portal/papis/v1/projects/{projectId}/violations")
	Call<List<Violation>> getViolations(@Path("projectId") long id);

	@GET("portal/papis/v1/search/locations/map/{projectId}/{beaconId}")
	Call<Location.RealTimeLocation> getRealTimeLocation(@Path("projectId") long id, @Path("beaconId") String beaconId);

	@GET("portal/papis/v1/projects/{projectId}/locations")
	Call<List<Location>> getLocations(@Path("projectId") long id);

	@POST("portal/papis/v1/projects/{projectId}/locations")
	Call<Location> createLocation(@Path("projectId") long id, @Body Location location);

	@POST("portal/sapis/v1/provisioning/beacons/signal")
	Call<Device.SignalResponse> getSignal(@Body Device.SignalRequest request);

	@GET("/portal/papis/v1/projects/{projectId}/devices/beacons/{beaconId}/jobs")
	Call<List<DeviceJob>> jobs(@Path("projectId") long projectId, @Path("beaconId") String beaconId);

	@GET("/portal/papis/v1/projects/{projectId}/devices/beacons/{beaconId}/jobs/{jobId}/logs")
	Call<List<DeviceJob.JobLog>> logs(@Path("projectId") long projectId, @Path("beaconId") String beaconId, @Path("jobId") String jobId);

	/**
	 * Paging and filter options go in as string query parameters, and the response wraps one page
	 * of blufis or beacons.
	 */
	@GET("/portal/papis/v1/projects/{projectId}/devices/blufis/_view/server")
	Call<Paging.BlufiPagingResponse> getPagableBlufis(@Path("projectId") long id , @QueryMap Map<String, String> query);

	@GET("/portal/papis/v1/projects/{projectId}/devices/beacons/_view/server")
	Call<Paging.BeaconPagingResponse> getPagableBeacons(@Path("projectId") long id , @QueryMap Map<String, String> query);

	@GET("/portal/papis/v1/projects/{projectId}/devices/{deviceType}s/{deviceId}/scanData")
	Call<Device.ScanDataResponse> scanData(@Path("projectId") long projectId, @Path("deviceType") String type, @Path("deviceId") String id);
}
