/*
 * Holds a Facebook profile linked to a Garsavex user id. The five identity strings are set only by
 * the constructor and exposed read-only, while the picture URL and gender can be filled in later
 * through setters. Any field left unset stays null, including gender after either constructor.
 */
package com.garsavex.models.userdata;

import com.garsavex.models.BaseModel;

public class FacebookUserInfo extends BaseModel{	
	private static final long serialVersionUID = 7724689274750341831L;
	public static enum Gender {Male, Female};
	
	private Gender mGender;
	private String mProfilePictureUrl = null;
	private String mGarsavexUserId = null;
	private String mFacebookId = null;
	private String mFirstName = null;
	private String mLastName = null;
	private String mEmail = null;
	
	/**
	 * Leaves every field null, and no setter exists for the ids, names or email, so such an
	 * instance can only gain a picture URL and a gender.
	 */
	public FacebookUserInfo() {
	}
	
	public FacebookUserInfo (String garsavexId, String facebookId, String firstname, String lastname, String email) {
		mGarsavexUserId = garsavexId;
		mFacebookId = facebookId;
		mFirstName = firstname;
		mLastName = lastname;
		mEmail = email;
	}
	
	public String getFacebookId() {
		return mFacebookId;
	}
	public String getGarsavexUserId() {
		return mGarsavexUserId;
	}
	public String getFirstName() {
		return mFirstName;
	}
	public String getLastName() {
		return mLastName;
	}
	public String getEmail() {
		return mEmail;
	}
	public String getProfilePictureUrl() {
		return mProfilePictureUrl;
	}
	
	public void setProfilePictureUrl(String profilePictureUrl) {
		mProfilePictureUrl = profilePictureUrl;
	}
	
	public void setGender(Gender gender) {
		mGender = gender;
	}
	
	public Gender getGender() {
		return mGender;
	}
}
