/*
 * Shows either a username/password login form or a logged-in panel, and runs both direct login
 * through APIManager and Facebook login through the Facebook Session. onCreateView reads the usage
 * type and prefill arguments, sets up the active Facebook session and its UiLifecycleHelper, and
 * routes the buttons to onClick. onResume picks which of the two panels to show from
 * DataController's user data. A successful direct login saves the credentials in SharedPreferences
 * named after LoginActivity, and showLoggedOffView reads them back to fill an empty form. Facebook
 * login goes through session state callbacks into onSessionStateChange and then a "me" request;
 * after either login, the usage type decides whether the fragment opens the home screen, returns a
 * result or switches tabs.
 */
package com.garsavex.activities.fragments.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.garsavex.DataController;
import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.FacebookRegistrationActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.LoginActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RegistrationActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.api.APITaskListener;
import com.garsavex.api.RedoRunnable;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FlurryHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.TitleBarDecoration;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.api.LoginResponse;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends AbstractFragment {

  /**
   * Keys of the fragment's argument Bundle, read in onCreateView and, for the result runnable,
   * again after a successful login.
   */
  public static final String   KEY_SHOW_NO_THANKS_BUTTON = "LoginAndRegistrationActivity__KEY_SHOW_NO_THANKS_BUTTON";
  public static final String   KEY_RESULT_RUNNABLE = "ResultCallable";
  public static final String   KEY_USAGE_TYPE = "KEY_USAGE_TYPE";
  public static final String KEY_PREFILL_USERNAME = "prefill_username";
  public static final String KEY_PREFILL_PASSWORD = "prefill_password";

  /**
   * Read permissions requested whenever loginWithFacebook has to open a session that is not yet
   * open.
   */
  public static final String[] FACEBOOK_PERMISSIONS = new String[] {
      "user_about_me", "email" };

  /**
   * Chooses what happens after a successful direct login and on back press: FirstDisplayedActivity
   * goes to the home screen, LoginForApiCall returns a result to the caller, and CommonLogin makes
   * a MainActivity host show its previous tab. FirstDisplayedActivity also skips all view setup in
   * onResume.
   */
  public static enum UsageType { FirstDisplayedActivity, CommonLogin, LoginForApiCall }

  public static enum AuthenticationMethod { DIRECT, FACEBOOK }

  /**
   * Null until onCreateView runs, where it falls back to CommonLogin when the argument is missing.
   */
  private UsageType mUsageType = null;

  /**
   * Looked up at the end of onCreateView and cleared in onDestroyView; the show methods toggle
   * them so that one is VISIBLE and the other GONE.
   */
  private View                   mLoggedOffView                   = null;
  private View                   mLoggedInView                    = null;

  private UiLifecycleHelper uiHelper;
  /**
   * Keeps a second tap on the Facebook button from starting another login while one is running;
   * set in loginWithFacebook and cleared on CLOSED_LOGIN_FAILED or in onResume for non-first usage
   * types.
   */
  private boolean           isLoginWithFacebookPressed;

  /**
   * Only activity results with this request code are forwarded to uiHelper; every result still
   * reaches the active session.
   */
  private static final int  REAUTH_ACTIVITY_CODE = 100;

  /**
   * The same callback is given to session restore, session open and the UiLifecycleHelper, so
   * session state changes from any of them end in onSessionStateChange.
   */
  private Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      onSessionStateChange(session, state, exception);
    }
  };

  /**
   * Set in facebookGetNewUsers, so showLoggedInView requests new Facebook users once per fragment
   * instance and on later calls only dismisses the wait dialog.
   */
  private boolean           askedForFollowingFacebookFriends = false;

  /**
   * True only for LoginForApiCall when the use_custom_navigation_bob resource flag is set; then
   * the navigation bar stays visible here and in onResume.
   */
  private boolean calledOutsideOfTabControl = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);

    Bundle args = getArguments();

    // Arguments are required: a null Bundle would throw a NullPointerException on this line.
    mUsageType = (UsageType) args.getSerializable(KEY_USAGE_TYPE);
    if (mUsageType == null) {
      mUsageType = UsageType.CommonLogin;
    }

    setMainContentView(R.layout.login_layout);

    // Runs only when no session is active yet: it restores one from saved state if possible,
    // otherwise creates a new one. A session holding a cached token (CREATED_TOKEN_LOADED) is
    // opened right away, so the status callback can carry on the login without a tap.
    Session session = Session.getActiveSession();
    if (session == null) {
      if (savedInstanceState != null) {
        session = Session.restoreSession(getActivity(), null, facebookStatusCallback, savedInstanceState);
      }
      if (session == null) {
        session = new Session(getActivity());
      }
      Session.setActiveSession(session);
      if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
        session.openForRead(new Session.OpenRequest(this).setCallback(facebookStatusCallback));
      }
    }

    // Created after the active session is set; the lifecycle overrides below forward onResume,
    // onPause, onDestroy and onSaveInstanceState to it.
    uiHelper = new UiLifecycleHelper(getActivity(), facebookStatusCallback);
    uiHelper.onCreate(savedInstanceState);

    getLoginButton().setOnClickListener(this);
    getLogoffButton().setOnClickListener(this);
    getRegistrationButton().setOnClickListener(this);
    getForgotPasswordButton().setOnClickListener(this);

    // With the resource flag off, the Facebook button and the separator between the login buttons
    // are hidden and the button gets no click listener.
    if (getResources().getBoolean(R.bool.enable_facebook_sso)) {
      getFacebookLoginButton().setOnClickListener(this);
    }
    else {
      getFacebookLoginButton().setVisibility(View.GONE);
      mContentView.findViewById(R.id.LoginAndRegistration__LoginButtonIntermezzo).setVisibility(View.GONE);
    }

    Log.d("Usage type: ", mUsageType.name());

    if (mUsageType == LoginFragment.UsageType.LoginForApiCall && getResources().getBoolean(R.bool.use_custom_navigation_bob)) {
      calledOutsideOfTabControl = true;
    }

    hideNavigationBar(!calledOutsideOfTabControl);

    hideLowerExtraContainer(true);
    TitleBarDecoration dec = new TitleBarDecoration();
    dec.setLowerText(getString(R.string.login_title));
    decorateTitleBar(dec);
    hideTitleBar(false);

    // Prefilled values beat stored credentials: showLoggedOffView fills from storage only when
    // both fields are empty, so a prefilled username alone stops the stored pair from being
    // applied.
    String prefill_username = args.getString(KEY_PREFILL_USERNAME);
    if (prefill_username != null) {
      getLoginUsernameTextField().setText(prefill_username);
    }

    String prefill_password = args.getString(KEY_PREFILL_PASSWORD);
    if (prefill_password != null) {
      getLoginPasswordTextField().setText(prefill_password);
    }

    // The No-thanks button stays GONE unless the argument is true; its click listener is set
    // either way.
    int visibilityOfNoThanksButton = View.GONE;
    boolean showNoThanksButton = args.getBoolean(KEY_SHOW_NO_THANKS_BUTTON, false);
    if (showNoThanksButton) {
      visibilityOfNoThanksButton = View.VISIBLE;
    }
    getNoThanksButton().setOnClickListener(this);
    getNoThanksButton().setVisibility(visibilityOfNoThanksButton);

    mLoggedInView = mContentView.findViewById(R.id.LoginAndRegistration_LoggedInView);
    mLoggedOffView = mContentView.findViewById(R.id.LoginAndRegistration_LoggedOffView);

    return mContentView;
  }

  @Override
  public void onDestroyView() {

    super.onDestroyView();

    mLoggedOffView = null; // possible hint for garbage collector
    mLoggedInView = null; // possible hint for garbage collector
  }

  @Override
  public void onStart() {

    super.onStart();

    // Reports the host activity's class name, not the fragment's, as the current view.
    FlurryHelper.onViewChange(getActivity(), getActivity().getClass().getName(), null, null);

  }

  private void makeFacebookMeRequest(final Session session) {

    // The wait dialog is shown only if it is not already up, and it is posted through
    // runOnUiThread so this method can be called from the session callback as well as from a
    // click.
    if (!isWaitinDialogActive()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {

          ((IActivity) getActivity()).showDialog(AbstractFragmentActivity.DIALOG_WAIT);
        }
      });
    }

    // Runs asynchronously; FacebookUserInfoRequestListener receives the activity, this fragment,
    // the language and the session to handle the user info.
    Request request = Request.newMeRequest(session, new FacebookUserInfoRequestListener(getActivity(), this, getLanguage(), session));
    request.executeAsync();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes to the active session first, so a Facebook login dialog can finish; this
    // needs the session that onCreateView made active.
    Session session = Session.getActiveSession();
    session.onActivityResult(getActivity(), requestCode, resultCode, data);

    if (requestCode == REAUTH_ACTIVITY_CODE) {
      uiHelper.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onResume() {

    super.onResume();

    hideLowerExtraContainer(true);
    hideNavigationBar(!calledOutsideOfTabControl);
    hideDayPlannerButton(true);
    hideUpperExtraContainer(true);

    // For non-first usage types, this dismisses any wait dialog left from a Facebook login and
    // re-enables the Facebook button. It then shows the logged-in panel only when the user data
    // has a non-null name, and the login form otherwise.
    if (mUsageType != UsageType.FirstDisplayedActivity) {
      safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);

      if(isLoginWithFacebookPressed){
        isLoginWithFacebookPressed = false;
      }

      uiHelper.onResume();
      UserData userdata = DataController.getInstance().getUserData();
      if (userdata != null && userdata.getName() != null) {
        showLoggedInView(userdata.getName());
      }
      else {
        showLoggedOffView();
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    uiHelper.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    uiHelper.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    uiHelper.onSaveInstanceState(outState);
  }

  void showLoggedInView(final String userName) {

    // Posted to the UI thread so it can be called from API listeners; it hides the keyboard, swaps
    // the panels and fills the ^1 placeholder of the status template with userName.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getLoginPasswordTextField().getWindowToken(), 0);

        mLoggedInView.setVisibility(View.VISIBLE);
        mLoggedOffView.setVisibility(View.GONE);

        TextView state_info = (TextView) mContentView.findViewById(R.id.Login__Status_info);

        state_info.setText(TextUtils.expandTemplate(getString(R.string.login_status_info), userName));

        // The first call after a login starts the new-users request; later calls only close the
        // wait dialog.
        if (!askedForFollowingFacebookFriends) {
          facebookGetNewUsers();
        }
        else {
          safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);
        }
      }
    });
  }

  private void showLoggedOffView() {
    // Touches views directly, so it must run on the UI thread; the API listener callbacks below
    // wrap it in runOnUiThread.
    mLoggedInView.setVisibility(View.GONE);
    mLoggedOffView.setVisibility(View.VISIBLE);

    SharedPreferences userdata = getActivity().getSharedPreferences(LoginActivity.class.getName(), Activity.MODE_PRIVATE);

    String storedUsername = userdata.getString("USERNAME", "");
    String storedPassword = userdata.getString("PASSWORD", "");
    EditText loginNameTextField = getLoginUsernameTextField();
    EditText passwordTextField = getLoginPasswordTextField();
    // Example: stored "user1"/"pw" with both fields empty fills both fields; if either stored
    // value is empty, or either field already holds text, nothing is changed.
    boolean emptyPasswordOrUsername = TextUtils.isEmpty(storedUsername) || TextUtils.isEmpty(storedPassword);
    boolean emptyFields = TextUtils.isEmpty(loginNameTextField.getText()) && TextUtils.isEmpty(passwordTextField.getText());
    if (!emptyPasswordOrUsername && emptyFields) {
      loginNameTextField.setText(storedUsername);
      passwordTextField.setText(storedPassword);
    }
  }

  private void facebookGetNewUsers() {

    // Set before the request is sent, so a repeated showLoggedInView does not send it again, even
    // if this request fails.
    askedForFollowingFacebookFriends = true;
    IActivity activity = (IActivity) getActivity();

    APIManager.getInstance()
        .facebookGetNewUsersASync(getActivity(), new FacebookGetNewUsersRequestListener(activity, this));
  }

  /**
   * Barebone getters, e/g/ button, etc.
   */

  @Override
  protected Button getLoginButton() {

    // Each getter looks its view up by id on every call and works only while mContentView is
    // inflated.
    return (Button) mContentView.findViewById(R.id.LoginAndRegistration__LoginButton);
  }

  protected Button getForgotPasswordButton(){

    return (Button) mContentView.findViewById(R.id.LoginAndRegistration__ForgetPassword);
  }

  protected Button getFacebookLoginButton() {

    return (Button) mContentView.findViewById(R.id.LoginAndRegistration__FacebookLoginButton);
  }

  protected Button getLogoffButton() {

    return (Button) mContentView.findViewById(R.id.LoginAndRegistration__LogoffButton);
  }

  protected Button getNoThanksButton() {

    return (Button) mContentView.findViewById(R.id.LoginAndRegistration__NoThanksButton);
  }

  protected Button getRegistrationButton() {

    return (Button) mContentView.findViewById(R.id.LoginAndRegistration__RegisterButton);
  }

  protected EditText getLoginUsernameTextField() {

    return (EditText) mContentView.findViewById(R.id.LoginAndRegistration__LoginUserNameEditText);
  }

  protected EditText getLoginPasswordTextField() {

    return (EditText) mContentView.findViewById(R.id.LoginAndRegistration__PWDEditText);
  }

  /**
   * Logon handling.
   *
   * @param username user name for logon
   * @param password password for logon
   */

  private void loginWithUserNameAndPassword(final String username, final String password, final boolean silent) {

    IActivity activity = (IActivity) getActivity();

    // Trimmed values go to the server, but the untrimmed ones are the ones saved and shown on
    // success. Task id 1 and the silent flag go to the listener; silent also decides its error
    // path.
    APIManager.getInstance()
        .loginASync(
            getActivity(), getLanguage(), username.trim(), password.trim(), silent,
            new AbstractActivityAPIListener<LoginResponse>(activity, 1, silent) {

              private static final long serialVersionUID = 924058932550030917L;

              @Override
              protected void doOnDone(int taskId, LoginResponse response) {

                // A response without OK status just brings back the login form, with no further
                // message from this code.
                if (!response.isStatusOK()) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      showLoggedOffView();
                    }
                  });
                }
                else {
                  // commit() writes synchronously, so showLoggedOffView can read these values back
                  // at once.
                  SharedPreferences userdata = getSharedPreferences(LoginActivity.class.getName(), Activity.MODE_PRIVATE);

                  SharedPreferences.Editor editor = userdata.edit();
                  editor.putString("USERNAME", username);
                  editor.putString("PASSWORD", password);

                  // Commit the edits!
                  editor.commit();

                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // Nothing happens on screen unless DataController now holds user data, even
                      // after an OK response.
                      if (DataController.getInstance().hasUserData()) {
                        showLoggedInView(username);
                        FlurryHelper.logUserLogin(LoginFragment.this);
                        // The first screen is replaced by the home screen and closed; an API-call
                        // login returns RESULT_OK and closes; a common login inside MainActivity
                        // goes back to the previous tab and stays open otherwise.
                        if (UsageType.FirstDisplayedActivity == mUsageType) {
                          gotoHomeScreen();
                          finish();
                        }
                        else if (UsageType.LoginForApiCall == mUsageType) {
                          Intent intent = new Intent();
                          // The runnable passed in by the caller is handed back unchanged, so the
                          // caller can run its pending API call again.
                          intent.putExtra(KEY_RESULT_RUNNABLE, getArguments().getSerializable(KEY_RESULT_RUNNABLE));
                          getActivity().setResult(Activity.RESULT_OK, intent);
                          finish();
                        }
                        else {
                          Activity pActivity = getActivity();
                          if (pActivity != null && pActivity instanceof MainActivity) {
                            MainActivity pMainActivity = MainActivity.class.cast(pActivity);
                            pMainActivity.showPreviousTab();
                          }
                        }
                      }
                    }
                  });
                }
              }

              @Override
              public void onError(APITaskListener.ErrorCause cause, int taskId, LoginResponse networkResponse, Exception exception,
                  RedoRunnable redoRunnable) {

                // Non-silent logins use the base class's error handling; silent ones only dismiss
                // this listener's dialog and go straight to doOnError.
                if (!mSilent) {
                  super.onError(cause, taskId, networkResponse, exception, redoRunnable);
                }
                else {
                  LoginFragment.this.safeDismissDialog(mDialogId);
                  doOnError(cause, taskId, networkResponse, exception);
                }
              }

              @Override
              protected void doOnError(APITaskListener.ErrorCause cause, int taskId, LoginResponse networkResponse, Exception exception) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {

                    showLoggedOffView();
                  }
                });
              }
            }
    );
  }

  /**
   * Login with current element values, just as the name says.
   */

  protected void loginWithCurrentControlValues() {

    // Needs a connection, which is checked with a login-specific offline message, and both fields
    // must be non-empty by StringUtils.isEmptyString; this login is never silent.
    if (isInternetConnectionAvailable(getActivity().getString(R.string.offline_request_msg_login))) {
      String userName = getLoginUsernameTextField().getText().toString();
      String pwd = getLoginPasswordTextField().getText().toString();

      if (!StringUtils.isEmptyString(userName) && !StringUtils.isEmptyString(pwd)) {
        loginWithUserNameAndPassword(userName, pwd, false);
      }
      else {
        showError(getResources().getString(R.string.registration__fill_in_all_required_fields));
      }
    }
  }

  void showFacebookRegistrationActivity() {

    // Opens the Facebook registration screen only when a connection is available.
    if (isInternetConnectionAvailable(getString(R.string.offline_request_msg_login))) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), FacebookRegistrationActivity.class);

      startActivity(intent);
    }
  }

  void showFacebookFollowFriendsActivity(ArrayList<FacebookUserInfo> fbFriends) {
    Log.d("garsavex", "want to show facebook friends activity");

    // A null or empty friend list starts nothing.
    if (fbFriends != null && fbFriends.size() > 0) {
      Log.d("garsavex", "want to showing number of friends " + fbFriends.size());
      startActivity(ActivityHelper.createFacebookFollowFriendsIntent(getActivity(), fbFriends));
    }
  }

  protected final void showRegistrationActivity() {
    if (isInternetConnectionAvailable(getActivity().getString(R.string.offline_request_msg_login))) {
      Intent intent = new Intent();
      intent.setClass(getActivity(), RegistrationActivity.class);
      startActivity(intent);
    }
  }

  @Override
  public final void onClick(View view) {

    // Dispatches by view id; ids not handled here, such as title bar controls, fall through to the
    // superclass.
    if (view.getId() == R.id.LoginAndRegistration__NoThanksButton) {
      gotoHomeScreen();
      finish();
    }
    else if (view.getId() == R.id.LoginAndRegistration__LoginButton) {
      loginWithCurrentControlValues();
    }
    else if (view.getId() == R.id.LoginAndRegistration__LogoffButton) {
      logoff();
    }
    else if (view.getId() == R.id.LoginAndRegistration__FacebookLoginButton) {
      loginWithFacebook();
    }
    else if (view.getId() == R.id.LoginAndRegistration__RegisterButton) {
      showRegistrationActivity();
    }
    else if (view.getId() == R.id.LoginAndRegistration__ForgetPassword) {
      if (isInternetConnectionAvailable(getActivity().getString(R.string.offline_request_msg_login))) {
        startActivity(ActivityHelper.createForgotPasswordIntent(getActivity()));
      }
    }
    else {
      super.onClick(view);
    }
  }

  private void loginWithFacebook() {

    if (isInternetConnectionAvailable(getString(R.string.offline_request_msg_login))) {
      // While a Facebook login is pending, further taps are ignored.
      if(isLoginWithFacebookPressed == false){
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ((IActivity) getActivity()).showDialog(AbstractFragmentActivity.DIALOG_WAIT);
          }
        });

        isLoginWithFacebookPressed = true;

        Session session = Session.getActiveSession();
        // A missing or closed session is replaced by a new one built with the app id from
        // resources and made active.
        if (session == null || session.getState().isClosed()) {
          session = new Session.Builder(getActivity()).setApplicationId(getString(R.string.facebook_app_id)).build();
          Session.setActiveSession(session);
        }

        // An unopened session is opened with the read permissions and SUPPRESS_SSO, so login uses
        // the web dialog rather than an installed Facebook app. The outcome arrives through
        // onActivityResult and the status callback; an already open session goes straight to the
        // "me" request.
        if (!session.isOpened()) {
          Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());

          if (openRequest != null) {
            List<String> permissions = new ArrayList<String>();
            for (String facebookPermission : FACEBOOK_PERMISSIONS) {
              permissions.add(facebookPermission);
            }
            openRequest.setPermissions(permissions);
            openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
            session.openForRead(openRequest);
          }

        }
        else {
          makeFacebookMeRequest(session);
        }
      }
    }
  }

  public void onSessionStateChange(Session session, SessionState state, Exception exception) {

    // An opened session starts the "me" request only while the fragment is visible; otherwise only
    // the waiting dialog is dismissed.
    if (session != null) {
      if (session.isOpened()) {
        if (isVisible()) {
          makeFacebookMeRequest(session);
        }
        else {
          dismissWaitingDialog();
        }
      }

      // A failed login clears the pressed flag, so the button works again, and shows the common
      // error.
      if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
        Log.e("garsavex", "DDEBUG: facebook login failed");
        isLoginWithFacebookPressed = false;
        safeDismissDialog(AbstractFragmentActivity.DIALOG_WAIT);
        showError(getString(R.string.common_error));
      }
    }
  }


  @Override
  public boolean onBackPressed() {

    boolean isBackActionHandled = false;

    // Only LoginForApiCall consumes Back, reporting RESULT_CANCELED to the caller; other usage
    // types return false so the host handles the key.
    if (mUsageType == UsageType.LoginForApiCall) {
      getActivity().setResult(Activity.RESULT_CANCELED);
      finish();
      isBackActionHandled = true;
    }

    return isBackActionHandled;
  }

  protected void logoff() {

    // Logs off on the server side, then closes the Facebook session and clears its token, so the
    // next Facebook login starts from scratch. It needs a non-null active session, and the form
    // shown afterwards is refilled from stored credentials when both fields are empty.
    APIManager.getInstance().logoff(getActivity());

    Session session = Session.getActiveSession();
    session.closeAndClearTokenInformation();

    showLoggedOffView();
  }
}
