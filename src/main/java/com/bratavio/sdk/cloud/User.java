/*
 * Holds the signed-in account and drives each way of establishing it: password sign-in, an API
 * token or an OAuth token, plus sign-up, sign-out and a separate cooler-user registration kept in
 * a local Sugar ORM table. A successful login is stored in the static mCurrentUser, which other
 * classes read through getCurrentUser, so one user is current per process. Token and OAuth logins
 * chain asynchronously. GetAccount fetches the user, then getProjects loads the project list and
 * picks the current project by matching projectId, and only then does the caller's completion run.
 * Password sign-in instead stores the returned user directly through userSignedIn.
 */
package com.bratavio.sdk.cloud;

import android.content.Context;

import com.bratavio.sdk.cloud.callbacks.Callback;
import com.bratavio.sdk.cloud.callbacks.CoolerUserCallback;
import com.bratavio.sdk.cloud.callbacks.UserCallback;
import com.bratavio.sdk.cloud.domain.CoolerUser;
import com.orm.SugarContext;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class User {
    private String projectName;
    private String username;
    private String email; //not actually assigned here
    /**
     * The project id the server reports for this account; it selects mCurrentProject from
     * availableProjects.
     */
    private int projectId;
    private String authToken;

    /**
     * Process-wide current user, replaced on each successful login and cleared by signOut.
     */
    private static User mCurrentUser;
    private Project mCurrentProject;
    /**
     * Set only on the instance that becomes mCurrentUser during login.
     */
    private Context mContext;
    private List<Project> availableProjects;

    /**
     * Request credentials for user and proceeds to handle them
     * @param username Username
     * @param password Password
     * @param context Android context
     * @param completion Callback called on completion of requesting server for credentials
     */
    public static void SignIn(String username, String password, final Context context, final UserCallback completion) {
        // The request body carries the raw username and password.
        SignInRequest signInRequest = new SignInRequest(username, password);

        BluzoneClient.getInstance().getBluzoneService().signIn(signInRequest).enqueue(new BluzoneCallback<User>() {
            @Override
            void onSuccess(Response<User> response) {
                // The returned user becomes current and its auth token is handed to the client
                // before the completion runs.
                userSignedIn(response.body(), context, completion);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * Proceeds to handle API token of user
     * @param APIToken String of API token
     * @param context Android context
     * @param completion Callback called on handling the API token
     */
    public static void AuthenticateWithAPIToken(String APIToken, final Context context, final UserCallback completion) {

        // The token is stored on the client first, and GetAccount follows at once with no response
        // to wait for.
        BluzoneClient.getInstance().setBZId(APIToken);
        GetAccount(context, completion);
    }

    /**
     * On requesting OAuth authentication from server, call GetAccount to proceed to process
     * @param authToken Authorization token
     * @param provider String of OAuth provider
     * @param context Android context
     * @param completion Callback called after OAuth authentication
     */
    public static void AuthenticateWithOAuthToken(String authToken, String provider, final Context context, final UserCallback completion) {
        OAuthSignInRequest oAuthSignInRequest = new OAuthSignInRequest(authToken, provider);

        // The OAuth response body is not used; success only triggers GetAccount, which fetches the
        // user afresh.
        BluzoneClient.getInstance().getBluzoneService().oauthSignIn(oAuthSignInRequest).enqueue(new BluzoneCallback<User>() {
            @Override
            void onSuccess(Response<User> response) {
                GetAccount(context, completion);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * After collating data in logins, call upon cloud server for get request
     * @param context Android context
     * @param completion Callback called after requesting from cloud server
     */
    private static void GetAccount(final Context context, final UserCallback completion) {

        BluzoneClient.getInstance().getBluzoneService().getContext().enqueue(new BluzoneCallback<User>() {
            @Override
            void onSuccess(Response<User> response) {
                // The body replaces mCurrentUser before projects load, so getCurrentUser already
                // returns the new user while the project list is still pending.
                mCurrentUser = response.body();
                mCurrentUser.mContext = context;
                getProjects(completion);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(null, error);
            }
        });
    }

    /**
     * Retrieve projects that are applicable to current user
     * @param completion Callback called after server requests for projects
     */
    private static void getProjects(final UserCallback completion) {
        Project.GetProjects(new Project.ProjectListCallback() {
            @Override
            public void onComplete(List<Project> projects, Error error) {
                // A project-list failure ends the login with a null user even though mCurrentUser
                // is already set.
                if (error != null) {
                    completion.onComplete(null, error);
                    return;
                }

                // Keeps the full list, then scans it for the project whose id equals the user's
                // projectId; with several matches the last one wins, and with none no current
                // project is set here.
                mCurrentUser.availableProjects = projects;
                for (Project proj : projects) {
                    if (proj.getProjectId() == mCurrentUser.getProjectId()) {
                        mCurrentUser.setCurrentProject(proj);
                    }
                }

                // The completion receives the static instance itself, not a copy.
                completion.onComplete(mCurrentUser, null);
            }
        });
    }

    /**
     * Sign up for the bluzone cloud.
     * @param username Username for the new user
     * @param email Email for the new user
     * @param password Password for the new user
     * @param completion Callback which is called after the sign up operation with a boolean for completion and error to provide feedback
     */
    public static void SignUp(String username, String email, String password, final Context context, final Callback completion) {
        // Sign-up reports only true or false; it does not sign the user in or change mCurrentUser.
        SignUpRequest request = new SignUpRequest(username, email, password);
        BluzoneClient.getInstance().getBluzoneService().signUp(request).enqueue(new BluzoneCallback<ResponseBody>() {
            @Override
            void onSuccess(Response<ResponseBody> response) {
                completion.onComplete(true, null);
            }

            @Override
            void onFail(Error error) {
                completion.onComplete(false, error);
            }
        });
    }


    public static void registerCoolerUser(Context context, String rcmToken, final CoolerUserCallback completion) {
        final List<CoolerUser> users;
        try {
            // Sugar ORM is initialised with the given context whenever the context lookup throws,
            // so the table reads below have a database to use.
            SugarContext.getSugarContext();
        } catch (Exception ex) {
            SugarContext.init(context);
        }

        // Reads every stored CoolerUser; only the first row is compared against rcmToken.
        users = CoolerUser.listAll(CoolerUser.class);

        // A stored user with the same token is returned at once without a network call; otherwise
        // the token is registered with the server.
        if (users.size() > 0 && users.get(0).getToken().equals(rcmToken)) {
            completion.onComplete(users.get(0), null);
        } else {
            BluzoneClient.getInstance().getBluzoneService().cokeRcmRegister(rcmToken).enqueue(new BluzoneCallback<CoolerUser>() {
                @Override
                void onSuccess(Response<CoolerUser> response) {
                    // Stored rows are deleted before the new user is saved, so the table ends with
                    // the one user just returned; users is the list read before the request.
                    if (users.size() > 0) {
                        CoolerUser.deleteAll(CoolerUser.class);
                    }
                    CoolerUser curUser = response.body();
                    curUser.save();

                    completion.onComplete(curUser, null);
                }

                @Override
                void onFail(Error error) {
                    completion.onComplete(null, error);
                }
            });
        }
    }

    /**
     * Post-login, set the user and update their environment accordingly
     * @param user User in question
     * @param context Android context
     * @param completion Callback which is called upon completion of the server request
     */
    static void userSignedIn(User user, Context context, UserCallback completion) {
        // Order matters: the client gets the auth token before mCurrentUser is set, and
        // setCurrentProject scans availableProjects as delivered in the sign-in response.
        BluzoneClient.getInstance().setAuthToken(user.getAuthToken());
        mCurrentUser = user;
        mCurrentUser.setCurrentProject();
        mCurrentUser.mContext = context;

        // completion may be null here, unlike the public entry points.
        if (completion != null) {
            completion.onComplete(user, null);
        }
    }

    /**
     * Picks the project whose id equals projectId, keeping the last match when several share it.
     */
    private void setCurrentProject() {
        for (Project proj : this.availableProjects) {
            if (proj.getProjectId() == this.projectId) {
                mCurrentProject = proj;
            }
        }
    }

    void setCurrentProject(Project proj) {
        mCurrentProject = proj;
    }

    public void signOut() {
        // The current user is cleared before the logout request is queued, and that request's
        // outcome is ignored.
        mCurrentUser = null;

        BluzoneClient.getInstance().getBluzoneService().logout().enqueue(new BluzoneCallback<ResponseBody>() {
            @Override
            void onSuccess(Response<ResponseBody> response) { }
            @Override
            void onFail(Error error) { }
        });

        // Both credentials are cleared on the client right after the logout call is queued,
        // whatever its result.
        BluzoneClient.getInstance().setBZId(null);
        BluzoneClient.getInstance().setAuthToken(null);
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public int getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    String getAuthToken() {
        return authToken;
    }

    public static User getCurrentUser() {
        return mCurrentUser;
    }

    public Context getContext() {
        return mContext;
    }

    public List<Project> getAvailableProjects() {
        return availableProjects;
    }

    public Project getCurrentProject() {
        return mCurrentProject;
    }

    @Override
    public String toString() {
        return "User{" +
                "projectName='" + projectName + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", projectId=" + projectId +
                '}';
    }

    /**
     * Plain holder for the sign-in request body.
     */
    static class SignInRequest {
        String username;
        String password;

        SignInRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Sign-up reuses the sign-in fields and adds the email.
     */
    static class SignUpRequest extends SignInRequest {
        String email;

        public SignUpRequest(String username, String email, String password) {
            super(username, password);
            this.email = email;
        }
    }

    /**
     * Holds the provider's access token and the provider name for the OAuth sign-in body.
     */
    static class OAuthSignInRequest {
        String accessToken;
        String providerName;

        public OAuthSignInRequest(String accessToken, String providerName) {
            this.accessToken = accessToken;
            this.providerName = providerName;
        }
    }
}
