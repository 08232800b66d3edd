package com.garsavex.api;

import android.content.Context;

import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.FacebookFollowFriendsResponse;
import com.garsavex.network.api.FacebookGetNewFriendsResponse;
import com.garsavex.network.api.FacebookUserLoginResponse;
import com.garsavex.network.api.FollowFriendResponse;
import com.garsavex.network.api.ForgotPasswordResponse;
import com.garsavex.network.api.ImageUploadResponse;
import com.garsavex.network.api.LikeLocationResponse;
import com.garsavex.network.api.LoginResponse;
import com.garsavex.network.api.NotLikeLocationResponse;
import com.garsavex.network.api.RegistrationFacebookUserResponse;
import com.garsavex.network.api.RegistrationResponse;

import java.io.File;
import java.util.List;

/**
 * Contract for the app's calls to the remote API. Every method except logoff and addPhoto returns
 * an int, and addPhoto returns a boolean. Each result reaches its caller through an
 * APITaskListener typed with that call's own response class, so the compiler rejects a listener
 * for the wrong response. reqisterDeviceAsync takes no listener, so a caller can get nothing back
 * from it except the returned int. Parameter order is not uniform. facebookFollowFriendsASync
 * takes the listener second and the Language last. registerFacebookUserAsync,
 * facebookGetNewUsersASync and logoff take no Language at all. Check each signature when passing
 * arguments by position. Where a listener is passed, the signature uses the response class of that
 * call, and an implementation must deliver that type.
 */
public interface APIManagerInterface {

    /**
     * Registers the device asynchronously.
     */
    public int reqisterDeviceAsync(final Context context, final Language actLanguage);


    /**
     * Logs the user in asynchronously.
     *
     * @param username the user name
     * @param password the password
     */
    int loginASync(final Context context, final Language actLanguage,  final String username, final String password, final boolean save_password, final APITaskListener<LoginResponse> listener);

    /**
     * Logs the current user off.
     */
    void logoff(final Context context);


    /**
     * Likes the given location asynchronously.
     */
    int likeAPlaceAsync(final Context context, final Location location, final Language actLanguage,  final APITaskListener<LikeLocationResponse> listener);

    /**
     * Removes the like of the given location asynchronously.
     */
    int notLikeAPlaceAsync(final Context context, final Location location, final Language actLanguage,  final APITaskListener<NotLikeLocationResponse> listener);



    /**
     * Adds a review to the given location asynchronously.
     *
     * @param comment the review text
     */
    int addAReviewAsync(final Context context, final Location location, final Language actLanguage, final String comment, final APITaskListener<AddReviewResponse> listener);


    /**
     * Uploads a photo for a location asynchronously.
     *
     * @param file_name the image file
     */
    boolean addPhoto(final Context context, final Language actLanguage, final File file_name, final int location_id, final APITaskListener<ImageUploadResponse> listener);

    /**
     * Registers a new user asynchronously.
     *
     * @param username the user name
     * @param email    the email address
     * @param password the password
     */
    int registerAsync(final Context context, final Language actLanguage, final String username, final String email, final String password, final boolean newsletter, final APITaskListener<RegistrationResponse> listener);

    /**
     * Registers a facebook user asynchronously.
     *
     * @param userName            the username
     * @param password            the password
     * @param wantsNewsletter     if the user subscribes to the newsletter
     * @param facebookUserInfo    the facebook user info
     * @param facebookAccessToken access token of the user
     */
    int registerFacebookUserAsync(final Context context, final String userName, final String password, final boolean wantsNewsletter, final FacebookUserInfo facebookUserInfo, final String facebookAccessToken, final APITaskListener<RegistrationFacebookUserResponse> listener);


    /**
     * Requests a password reset asynchronously.
     *
     * @param actLanguage the actual language with which the request is issued
     * @param email       the users email
     * @param listener    the listener used for the response
     */
    int forgotPasswordAsync(final Context context, final Language actLanguage, final String email, final APITaskListener<ForgotPasswordResponse> listener);


    /**
     * Follows the selected facebook friends asynchronously.
     *
     * @param listener                the listener used for the response
     * @param selectedFacebookUserIds the ids of the selected facebook users
     */
    int facebookFollowFriendsASync(final Context context, final APITaskListener<FacebookFollowFriendsResponse> listener, final List<Integer> selectedFacebookUserIds, final Language actLanguage);

    /**
     * Fetches new facebook users asynchronously.
     *
     * @param listener the listener that receives a {@link com.garsavex.network.api.FacebookGetNewFriendsResponse}
     */
    int facebookGetNewUsersASync(final Context context, final APITaskListener<FacebookGetNewFriendsResponse> listener);


    /**
     * asynchronously performs the login of a facebook user.
     *
     * @param userData the user data used for the login
     * @param listener the listener that will retrieve the result
     */
    int loginFacebookUserASync(final Context context, final Language actLanguage, final UserData userData, final APITaskListener<FacebookUserLoginResponse> listener);

    /**
     * Follows the given user asynchronously.
     *
     * @param userId   the id of the user to follow
     * @param listener the listener used for the response
     */
    int followFriendAsync(final Context context, final Language actLanguage, final int userId, final APITaskListener<FollowFriendResponse> listener);

}
