/*
 * Sends the app's API requests through a lazily created network manager and, on success, mirrors
 * their effect in the local database and in the user data held by the data controller. Each public
 * call builds a request, passes it to executeAsync with an anonymous listener, and returns the
 * connection id; that listener's onFinish then chooses between onDone and onError on the caller's
 * task listener. The like, unlike and add-review calls first ask the task listener whether they
 * may start, passing a redoer that can replay the same call later from another activity. Failed
 * responses of those three calls, and of photo uploads, go through retryIfExpired, which logs in
 * again with the stored credentials and re-sends the same request when the session has expired.
 */
package com.garsavex.api;

import android.content.Context;
import android.util.Log;

import com.garsavex.DataController;
import com.garsavex.activities.IActivity;
import com.garsavex.database.DatabaseManager;
import com.garsavex.database.DatabaseManagerException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.Review;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.APIRequest;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.AddReviewRequest;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.FacebookFollowFriendsRequest;
import com.garsavex.network.api.FacebookFollowFriendsResponse;
import com.garsavex.network.api.FacebookGetNewFriendsRequest;
import com.garsavex.network.api.FacebookGetNewFriendsResponse;
import com.garsavex.network.api.FacebookUserLoginRequest;
import com.garsavex.network.api.FacebookUserLoginResponse;
import com.garsavex.network.api.FollowFriendRequest;
import com.garsavex.network.api.FollowFriendResponse;
import com.garsavex.network.api.ForgotPasswordRequest;
import com.garsavex.network.api.ForgotPasswordResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageUploadRequest;
import com.garsavex.network.api.ImageUploadResponse;
import com.garsavex.network.api.LikeLocationRequest;
import com.garsavex.network.api.LikeLocationResponse;
import com.garsavex.network.api.LoginRequest;
import com.garsavex.network.api.LoginResponse;
import com.garsavex.network.api.NotLikeLocationRequest;
import com.garsavex.network.api.NotLikeLocationResponse;
import com.garsavex.network.api.RegisterDeviceRequest;
import com.garsavex.network.api.RegistrationFacebookUserRequest;
import com.garsavex.network.api.RegistrationFacebookUserResponse;
import com.garsavex.network.api.RegistrationRequest;
import com.garsavex.network.api.RegistrationResponse;
import com.garsavex.network.api.XMLResponse;

import java.io.File;
import java.util.Date;
import java.util.List;

/// API Manager.
/**
 * This class hides the actual network implementation from the code and keeps
 * the local database in step with successful requests.
 */
public class APIManager implements APIManagerInterface
{
    // :::::::::::::::::::::::::::::::::::::::::::: ATTRIBUTES
    private static APIManager instance = null;
    
    /**
     * Created on first use from the application context and reused for every later request,
     * including the re-sends made by retryIfExpired.
     */
    private NetworkManager mNetworkManager = null;
    
    /**
     * Stays null until a connection succeeds, so a failed connect is attempted again on the next
     * call; once set it is reused for all database work here.
     */
    private DatabaseManager mDatabaseManager = null;
    
    // :::::::::::::::::::::::::::::::::::::::::::: INITIALIZERS
    public static APIManager getInstance()
    {
        // Created on the first call and shared afterwards; the redoers reach the manager only
        // through this method, so replays use the same cached network and database managers.
        if (instance == null)
            instance = new APIManager();
        
        return instance;
    }
    
    // :::::::::::::::::::::::::::::::::::::::::::: IMPLEMENTATIONS
    private NetworkManager getNetworkManager(Context context)
    {
        // The application context keeps the cached manager from holding the calling activity; once
        // the manager is set the argument is no longer read at all.
        if (mNetworkManager == null)
            mNetworkManager = NetworkManager.getInstance(context.getApplicationContext());
        return mNetworkManager;
    }
    
    /**
     * Connection failures propagate as DatabaseManagerException; inside the onFinish callbacks
     * they land in the catch blocks and reach the task listener as a DATABASE error.
     */
    private DatabaseManager getDatabaseManager(Context context) throws DatabaseManagerException
    {
        if (mDatabaseManager == null)
            mDatabaseManager = DatabaseManager.connectedInstance(context, null);
        
        return mDatabaseManager;
    }
    
    /**
     * Returns -1 without sending anything when the task listener refuses to start; otherwise
     * returns the network manager's connection id for this request.
     */
    @Override
    public int likeAPlaceAsync(Context context, final Location location, Language language, final APITaskListener<LikeLocationResponse> listener)
    {
        // The redoer captures the same location, language and listener, so the whole call,
        // including this start check, can be replayed later.
        final RedoRunnable redoer = new LikeAPlaceAsyncRedoer(listener, location, language);
        if (listener.isReadyForStart(redoer) == false)
            return -1;
        
        LikeLocationRequest request = new LikeLocationRequest(context, language, location.getLocationId());
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<LikeLocationResponse>(listener, redoer) {
            @Override
            public void onFinish(Request<LikeLocationResponse> request, LikeLocationResponse response)
            {
                // A missing response and a non-OK status take the same path: retryIfExpired either
                // re-sends after a new login or reports a NETWORK error with the redoer.
                if (response == null || response.isStatusOK() == false)
                    retryIfExpired((APIRequest<LikeLocationResponse>) request, response);
                else
                {
                    try
                    {
                        UserData userData = DataController.getInstance().getUserData();
                        // The favourite check keeps a repeated like from counting twice: for a
                        // place already marked as favourite no vote changes, yet onDone still
                        // fires. Missing user data also skips the local update.
                        if (userData != null && !userData.isFavoritePlace(location.getLocationId()))
                        {
                            DatabaseManager dbManager = getDatabaseManager(context);
                            // Takes the first stored row with this location id; if none exists,
                            // next() throws and the catch reports a DATABASE error instead of
                            // onDone.
                            Location dbLocation = dbManager.getResultSet(Location.class).search(new SelectionArguments().add("locationId", location.getLocationId())).iterator().next();
                            // Both counts derive from the in-memory total, not the stored one:
                            // with 10 votes on the object, the stored row and the object both
                            // become 11, whatever the row held before.
                            dbLocation.setVotes(location.getVotes() + 1);
                            location.setVotes(location.getVotes() + 1);
                            // Only the votes column is written back to the row.
                            dbManager.update(dbLocation, "votes");
                            // The favourite is recorded last, so if a database step throws first
                            // the place stays unmarked and a later like runs the update again.
                            userData.addFavoritePlace(location.getLocationId());
                        }
                        mListener.onDone(request.getConnectionId(), response);
                    }
                    catch (Exception e)
                    {
                        // The redoer goes along so the task listener can offer to replay the like.
                        mListener.onError(APITaskListener.ErrorCause.DATABASE, request.getConnectionId(), response, e, redoer);
                    }
                }
            }
        });
        
        return connectionId;
    }
    
    @Override
    public int notLikeAPlaceAsync(Context context, final Location location, Language language, final APITaskListener<NotLikeLocationResponse> listener)
    {
        final RedoRunnable redoer = new NotLikeAPlaceAsyncRedoer(listener, location, language);
        if (listener.isReadyForStart(redoer) == false)
            return -1;
        
        NotLikeLocationRequest request = new NotLikeLocationRequest(context, language, location.getLocationId());
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<NotLikeLocationResponse>(listener, redoer) {
            @Override
            public void onFinish(Request<NotLikeLocationResponse> request, NotLikeLocationResponse response)
            {
                if (response == null || response.isStatusOK() == false)
                    retryIfExpired((APIRequest<NotLikeLocationResponse>) request, response);
                else
                {
                    try
                    {
                        UserData userData = DataController.getInstance().getUserData();
                        // Mirrors the like path: only a place currently marked as favourite loses
                        // a vote, so unliking a place that is not a favourite leaves all counts
                        // untouched.
                        if (userData != null && userData.isFavoritePlace(location.getLocationId()))
                        {
                            DatabaseManager dbManager = getDatabaseManager(context);
                            Location dbLocation = dbManager.getResultSet(Location.class).search(new SelectionArguments().add("locationId", location.getLocationId())).iterator().next();
                            // Again derived from the in-memory total: 11 votes on the object leave
                            // both the stored row and the object at 10.
                            dbLocation.setVotes(location.getVotes() - 1);
                            location.setVotes(location.getVotes() - 1);
                            dbManager.update(dbLocation, "votes");
                            // Removed only after the row update succeeded, matching the order used
                            // when liking.
                            userData.removeFavoritePlace(location.getLocationId());
                        }
                        mListener.onDone(request.getConnectionId(), response);
                    }
                    catch (Exception e)
                    {
                        mListener.onError(APITaskListener.ErrorCause.DATABASE, request.getConnectionId(), response, e, redoer);
                    }
                }
            }
        });
        
        return connectionId;
    }
    
    @Override
    public int addAReviewAsync(Context context, final Location location, Language language, final String reviewText, final APITaskListener<AddReviewResponse> listener)
    {
        final RedoRunnable redoer = new AddAReviewRedoer(location, language, reviewText, listener);
        if (listener.isReadyForStart(redoer) == false)
            return -1;
        
        AddReviewRequest request = new AddReviewRequest(context, language, location.getLocationId(), reviewText);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<AddReviewResponse>(listener, redoer) {
            @Override
            public void onFinish(Request<AddReviewResponse> request, AddReviewResponse response)
            {
                if (response == null || response.isStatusOK() == false)
                    retryIfExpired((APIRequest<AddReviewResponse>) request, response);
                else
                {
                    try
                    {
                        // The new review is built from the logged-in user; without user data the
                        // getId call throws and the catch below reports a DATABASE error.
                        UserData userData = DataController.getInstance().getUserData();
                        
                        Review review = new Review();
                        review.setAuthorId((int) userData.getId());
                        review.setAuthorName(userData.getName());
                        // Creation time is the device clock when the response arrives, formatted
                        // with the Review class's shared format, not a time sent back by the
                        // server.
                        String dateString = Review.CREATION_TIME_FORMAT.format(new Date());
                        review.setCreationTime(dateString);
                        review.setLocationId(location.getLocationId());
                        review.setReviewText(reviewText);
                        // The server-assigned id from the response links the local row to the
                        // stored review.
                        review.setReviewId(response.getReviewId());
                        // Inserted only after an OK response, so a failed or retried request never
                        // leaves a local review behind.
                        getDatabaseManager(context).insert(review);
                        
                        mListener.onDone(request.getConnectionId(), response);
                    }
                    catch (Exception e)
                    {
                        mListener.onError(APITaskListener.ErrorCause.DATABASE, request.getConnectionId(), response, e, redoer);
                    }
                }
            }
        });
        
        return connectionId;
    }
    
    /**
     * No redoer and no start check: a failed login is reported once as OTHER and is never re-sent.
     */
    @Override
    public int loginASync(Context context, Language language, String username, String password, boolean offlineValid, final APITaskListener<LoginResponse> listener)
    {
        LoginRequest request = new LoginRequest(context, language, username, password, offlineValid);
        
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<LoginResponse>(listener, null) {
            
            @Override
            public void onFinish(Request<LoginResponse> request, LoginResponse response)
            {
                // Only an OK response counts as success; for a null response the reported
                // exception is null too.
                if (response != null && response.isStatusOK() == true)
                {
                    UserData userData = response.getUserData();
                    // Storing the user data here is what later lets reLogin, the like and unlike
                    // bookkeeping, addPhoto and new reviews find the current user and credentials.
                    DataController.getInstance().setUserData(userData);
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.OTHER, request.getConnectionId(), response, response != null ? response.getException() : null, null);
            }
        });
        return connectionId;
    }
    
    @Override
    public int loginFacebookUserASync(Context context, Language language, UserData userData, final APITaskListener<FacebookUserLoginResponse> listener)
    {
        FacebookUserLoginRequest request = new FacebookUserLoginRequest(context);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<FacebookUserLoginResponse>(listener, null) {
            @Override
            public void onFinish(Request<FacebookUserLoginResponse> request, FacebookUserLoginResponse response)
            {
                // Any non-null response reaches onDone whatever its status, so the caller must
                // inspect it; only a missing response becomes an OTHER error.
                if (response != null)
                {
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.OTHER, request.getConnectionId(), response, null, null);
                
            }
        });
        return connectionId;
    }
    
    @Override
    public int facebookGetNewUsersASync(Context context, final APITaskListener<FacebookGetNewFriendsResponse> listener)
    {
        FacebookGetNewFriendsRequest request = new FacebookGetNewFriendsRequest(context);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<FacebookGetNewFriendsResponse>(listener, null) {
            @Override
            public void onFinish(Request<FacebookGetNewFriendsResponse> request, FacebookGetNewFriendsResponse response)
            {
                // As with the Facebook login, a non-null response counts as done without a status
                // check.
                if (response != null)
                {
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.OTHER, request.getConnectionId(), response, null, null);
                
            }
        });
        return connectionId;
    }
    
    @Override
    public int followFriendAsync(Context context, Language language, final int userId, final APITaskListener<FollowFriendResponse> listener)
    {
        FollowFriendRequest request = new FollowFriendRequest(context, language, userId);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<FollowFriendResponse>(listener, null) {
            @Override
            public void onFinish(Request<FollowFriendResponse> request, FollowFriendResponse response)
            {
                // A missing response is reported as NETWORK with a null response object, unlike
                // the Facebook calls, which report OTHER.
                if (response != null)
                {
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), null, null, null);
                
            }
        });
        
        return connectionId;
    }
    
    @Override
    public int facebookFollowFriendsASync(Context context, final APITaskListener<FacebookFollowFriendsResponse> listener, List<Integer> friendsIds, Language language)
    {
        FacebookFollowFriendsRequest request = new FacebookFollowFriendsRequest(context, friendsIds, language);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<FacebookFollowFriendsResponse>(listener, null) {
            @Override
            public void onFinish(Request<FacebookFollowFriendsResponse> request, FacebookFollowFriendsResponse response)
            {
                // Status is not checked; the caller reads the outcome from the response itself.
                if (response != null)
                {
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.OTHER, request.getConnectionId(), response, null, null);
                
            }
        });
        
        return connectionId;
    }
    
    @Override
    public int registerFacebookUserAsync(final Context context, final String userName, final String password, final boolean wantsNewsletter, final FacebookUserInfo fbUserInfo, final String facebookAccessToken,
            final APITaskListener<RegistrationFacebookUserResponse> listener)
    {
        
        // Without Facebook user info nothing is sent and the task listener is never called; -1 is
        // the same value a refused start returns elsewhere.
        if (fbUserInfo == null)
            return -1;
        
        RegistrationFacebookUserRequest request = new RegistrationFacebookUserRequest(context, userName, password, wantsNewsletter, fbUserInfo, facebookAccessToken);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<RegistrationFacebookUserResponse>(listener, null) {
            @Override
            public void onFinish(Request<RegistrationFacebookUserResponse> request, RegistrationFacebookUserResponse response)
            {
                if (response != null)
                {
                    // Any non-null response is passed on unchecked; a missing one is a NETWORK
                    // error.
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), null, null, null);
            }
            
        });
        
        return connectionId;
        
    }
    
    @Override
    public int forgotPasswordAsync(Context context, Language language, String email, final APITaskListener<ForgotPasswordResponse> listener)
    {
        
        ForgotPasswordRequest request = new ForgotPasswordRequest(context, language, email);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<ForgotPasswordResponse>(listener, null) {
            @Override
            public void onFinish(Request<ForgotPasswordResponse> request, ForgotPasswordResponse response)
            {
                // The caller decides from the response whether the reset mail was accepted.
                if (response != null)
                {
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), null, null, null);
            }
        });
        return connectionId;
    }
    
    @Override
    public void logoff(Context context)
    {
        // With user data cleared, a later retryIfExpired finds no credentials in reLogin and
        // reports a NETWORK error instead of logging in again.
        DataController.getInstance().setUserData(null);
        // getApplicationContext is called here before the manager lookup, so this path needs a
        // non-null context even when the manager already exists.
        getNetworkManager(context.getApplicationContext()).clearSession();
    }
    
    @Override
    public int registerAsync(Context context, Language language, String username, String mail, String password, boolean wantsNewsletter, final APITaskListener<RegistrationResponse> listener)
    {
        RegistrationRequest request = new RegistrationRequest(context, language, username, password, mail, wantsNewsletter);
        int connectionId = getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<RegistrationResponse>(listener, null) {
            
            @Override
            public void onFinish(Request<RegistrationResponse> request, RegistrationResponse response)
            {
                // Any non-null response reaches onDone, including a refused registration; the
                // caller checks its status.
                if (response != null)
                {
                    mListener.onDone(request.getConnectionId(), response);
                }
                else
                    mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), null, null, null);
            }
        });
        return connectionId;
    }
    
    @Override
    public int reqisterDeviceAsync(final Context context, Language language)
    {
        
        RegisterDeviceRequest request = new RegisterDeviceRequest(context, language);
        // No listener is passed, so the caller gets only the connection id and no completion or
        // error callback from this class.
        int connectionId = getNetworkManager(context).executeAsync(request, null);
        return connectionId;
    }
    
    /**
     * Returns false without uploading when no user is logged in or resizing fails; otherwise the
     * result reflects only the local database update, since the upload runs asynchronously and
     * reports through the listener.
     */
    @Override
    public boolean addPhoto(Context context, Language language, File srcFile, int locationId, APITaskListener<ImageUploadResponse> listener)
    {
        UserData userData = DataController.getInstance().getUserData();
        if (userData == null)
            return false;
        
        PhotoManager processor = PhotoManager.getInstance();
        
        final File fdstCover;
        final File fdstDefault;
        final ImageFormat formatCover = processor.getCoverFlowFormat(context);
        final ImageFormat formatDefault;
        
        try
        {
            // The source is resized twice, first to the default preview format and then to the
            // cover-flow format, each into its own path for this location; the first failing step
            // aborts before any request is sent.
            formatDefault = ImageFormat.getDefaultImagePreviewFormat(context);
            fdstDefault = StorageHelper.preparePhotoPath(context, locationId, formatDefault);
            processor.resize(srcFile, fdstDefault, formatDefault);
            fdstCover = StorageHelper.preparePhotoPath(context, locationId, formatCover);
            processor.resize(srcFile, fdstCover, formatCover);
        }
        catch (Exception e)
        {
            Log.e("garsavex", "Could not resize image", e);
            return false;
        }
        
        // Only the cover-flow file is uploaded, and the redoer replays addPhoto with that file as
        // its new source, so a replay resizes the already resized cover image again.
        final RedoRunnable redoer = new AddPhotoRedoer(listener, language, fdstCover, locationId);
        ImageUploadRequest request = new ImageUploadRequest(context, language, fdstCover, locationId);
        // retryIfExpired hands the redoer to the task listener with an error. The connection id is
        // not returned to the caller.
        getNetworkManager(context).executeAsync(request, new AbstractConnectionListener<ImageUploadResponse>(listener, redoer) {
            @Override
            public void onFinish(Request<ImageUploadResponse> request, ImageUploadResponse response)
            {
                Log.e("garsavex", "DDEBUG - FINISH ON PHOTO READER");
                if (response == null || response.isStatusOK() == false)
                {
                    retryIfExpired((APIRequest<ImageUploadResponse>) request, response);
                }
                else
                {
                    if (mListener != null)
                        mListener.onDone(request.getConnectionId(), response);
                }
            }
            
            // Overrides the base forwarding, so a cancelled upload is only logged and the task
            // listener's onCancel is not called.
            @Override
            public void onCancel(Request<ImageUploadResponse> request)
            {
                Log.e("garsavex", "CANCEL ON PHOTO READER");
                
            }
            
            @Override
            public void onError(Request<ImageUploadResponse> request, Exception e)
            {
                Log.e("garsavex", "ERROR ON PHOTO READER", e);
            }
        });
        
        // The location row is marked as having a user image right after the upload is queued,
        // before its result is known, so the flag stays set even if the upload later fails.
        boolean success = true;
        try
        {
            DatabaseManager dbManager = this.getDatabaseManager(context);
            ResultSet<Location> resultSet = dbManager.getResultSet(Location.class);
            // Only the first matching row is changed, and only the three listed columns are
            // written back; any exception here, including a missing row, turns the result into
            // false.
            Location location = resultSet.search(new SelectionArguments().add("locationId", locationId)).first();
            location.setHasImage(true);
            // The logged-in user's name becomes the media author shown for this location.
            location.setMediaSourceAuthor(userData.getName());
            location.setMediaSourceType("image");
            dbManager.update(location, "hasImage", "mediaSourceAuthor", "mediaSourceType");
        }
        catch (Exception e)
        {
            Log.e("garsavex", "Could not update local database", e);
            success = false;
        }
        
        return success;
    }
    
    /**
     * Returns the response directly, so it waits for the login to complete; it reuses the stored
     * name and password with the offline flag set and returns null when no user is logged in.
     */
    private LoginResponse reLogin(Context context, Language language)
    {
        UserData userData = DataController.getInstance().getUserData();
        if (userData == null)
            return null;
        
        LoginRequest request = new LoginRequest(context, language, userData.getName(), userData.getPassword(), true);
        return getNetworkManager(context).execute(request);
    }
    
    /**
     * Base for the listeners above. It forwards start and cancel to the task listener, which may
     * be null. Transport errors are only logged: onFinish follows them and reports. Subclasses
     * override onFinish; the default reports a finish as a cancel.
     */
    private abstract class AbstractConnectionListener<T extends APIResponse> implements ConnectionListener<T>
    {
        // :::::::::::::::::::::::::::::: ATTRIBUTES
        protected APITaskListener<T> mListener = null;
        
        /**
         * Set only by the four-argument constructor; every listener in this class uses the
         * two-argument one, so this and mLanguage stay null and retryIfExpired takes context and
         * language from the request instead.
         */
        protected Context mContext = null;
        
        protected Language mLanguage = null;
        
        /**
         * Null for login, registration and the other calls without a replay path; passed to
         * onError so the task listener can repeat the original call.
         */
        protected RedoRunnable mRedoer = null;
        
        // :::::::::::::::::::::::::::::: INITIALIZERS
        private AbstractConnectionListener(APITaskListener<T> listener, Context context, Language language, RedoRunnable redoer)
        {
            this.mListener = listener;
            this.mContext = context;
            this.mLanguage = language;
            this.mRedoer = redoer;
        }
        
        private AbstractConnectionListener(APITaskListener<T> listener, RedoRunnable redoer)
        {
            this.mListener = listener;
            this.mRedoer = redoer;
        }
        
        // :::::::::::::::::::::::::::::: IMPLEMENTATIONS
        @Override
        public void onStart(Request<T> request)
        {
            Log.e("garsavex", "DDEBUG: API Abstract Connection Listener - ON START");
            // A null task listener is allowed; start and cancel are then only logged.
            if (mListener != null)
                mListener.onStart(request.getConnectionId());
        }
        
        @Override
        public void onCancel(Request<T> request)
        {
            Log.e("garsavex", "DDEBUG: API Abstract Connection Listener - ON CANCEL");
            if (mListener != null)
                mListener.onCancel(request.getConnectionId());
        }
        
        @Override
        public void onError(Request<T> request, Exception e)
        {
            // onFinish always follows with the failed response and reports the error, so it is
            // only logged here.
            Log.e("garsavex", "DDEBUG: API Abstract Connection Listener - ON ERROR", e);
        }
        
        @Override
        public void onFinish(Request<T> request, T response)
        {
            Log.e("garsavex", "DDEBUG: API Abstract Connection Listener - ON FINISH");
            if (mListener != null)
                mListener.onCancel(request.getConnectionId());
        }
        
        /**
         * Logs in again and re-sends the request once if the session has
         * expired; otherwise reports a network error to the listener.
         */
        @SuppressWarnings("unchecked")
        protected boolean retryIfExpired(APIRequest<T> request, XMLResponse response)
        {
            Log.e("garsavex", "DDEBUG: API Abstract Connection Listener - RETRY");
            // The response's exception, if any, becomes the reported cause in all three failure
            // branches.
            Exception cause = response != null ? response.getException() : null;
            // Bounds the retries by the request's own counter: a retry count of 0 or 1 may go on
            // to a re-login, while 2 or more reports a NETWORK error with the redoer at once.
            if (request.getRetryCount() > 1)
            {
                if (mListener != null)
                    mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), (T) response, cause, mRedoer);
                return false;
            }
            // Only a session-expired response is worth a re-login; any other failure, including no
            // response at all, is reported immediately.
            if (response == null || !response.isExpired())
            {
                if (mListener != null)
                {
                    mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), (T) response, cause, mRedoer);
                }
                return false;
            }
            
            // Uses the request's context and language because the listener's own copies are null;
            // the login runs on whatever thread delivers onFinish.
            LoginResponse loginResponse = reLogin(request.getContext(), request.getLanguage());
            // A null result means no user is logged in; both that and a failed login end the retry
            // with a NETWORK error.
            if (loginResponse == null || loginResponse.requestFailed())
            {
                if (mListener != null)
                    mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), (T) response, cause, mRedoer);
                return false;
                
            }
            
            // The same request and this listener are re-sent, so onFinish runs again on the new
            // result; for example an expired like goes out again and an OK reply then updates the
            // votes as usual. mContext is null, but getNetworkManager does not read it because the
            // manager was cached on the first send.
            getNetworkManager(mContext).executeAsync(request, this);
            return true;
        }
        
    }
    
    private static final class LikeAPlaceAsyncRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = -6705286212123761516L;
        
        private APITaskListener<LikeLocationResponse> listener;
        
        private Location location;
        
        private Language language;
        
        private LikeAPlaceAsyncRedoer(APITaskListener<LikeLocationResponse> listener, Location location, Language language)
        {
            this.listener = listener;
            this.location = location;
            this.language = language;
        }
        
        /**
         * Rebinds the listener to the activity that triggers the replay, then repeats the call
         * through the singleton, which runs the start check again.
         */
        @Override
        public void run(IActivity activity)
        {
            this.listener.setActivity(activity);
            APIManager.getInstance().likeAPlaceAsync(activity.getActivity(), location, language, listener);
        }
        
    }
    
    private static final class NotLikeAPlaceAsyncRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = -7326247303580157480L;
        
        private APITaskListener<NotLikeLocationResponse> listener;
        
        private Location location;
        
        private Language language;
        
        private NotLikeAPlaceAsyncRedoer(APITaskListener<NotLikeLocationResponse> listener, Location location, Language language)
        {
            this.listener = listener;
            this.location = location;
            this.language = language;
        }
        
        /**
         * Same replay pattern as the like redoer, with the unlike call.
         */
        @Override
        public void run(IActivity activity)
        {
            this.listener.setActivity(activity);
            APIManager.getInstance().notLikeAPlaceAsync(activity.getActivity(), location, language, listener);
        }
        
    }
    
    private static final class AddAReviewRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = 87051230374064905L;
        
        private APITaskListener<AddReviewResponse> listener;
        
        private Location location;
        
        private Language language;
        
        private String reviewText;
        
        private AddAReviewRedoer(Location location, Language language, String reviewText, APITaskListener<AddReviewResponse> listener)
        {
            this.listener = listener;
            this.location = location;
            this.language = language;
            this.reviewText = reviewText;
        }
        
        /**
         * Repeats the review with the original text, so a successful replay inserts a new local
         * review row.
         */
        @Override
        public void run(IActivity activity)
        {
            this.listener.setActivity(activity);
            APIManager.getInstance().addAReviewAsync(activity.getActivity(), location, language, reviewText, listener);
        }
        
    }
    
    private static final class AddPhotoRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = -6705286212123761516L;
        
        private APITaskListener<ImageUploadResponse> listener;
        
        private int locationId;
        
        private Language language;
        
        /**
         * Holds the resized cover-flow file, not the caller's original source.
         */
        private File file;
        
        private AddPhotoRedoer(APITaskListener<ImageUploadResponse> listener, Language language, File file, int locationId)
        {
            this.listener = listener;
            this.locationId = locationId;
            this.language = language;
            this.file = file;
        }
        
        @Override
        public void run(IActivity activity)
        {
            this.listener.setActivity(activity);
            // The boolean result of the replayed addPhoto is discarded; upload outcomes arrive
            // only through the listener.
            APIManager.getInstance().addPhoto(activity.getActivity(), language, file, locationId, listener);
        }
        
    }
    
}
