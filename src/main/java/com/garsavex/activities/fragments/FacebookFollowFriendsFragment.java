/*
 * Lists the friends passed in the arguments and, on Done, asks the server to follow all of them,
 * then opens the main activity and finishes. The friends list read in onCreateView is shared by
 * the adapter, the info text and followFriends. The follow request is asynchronous, so the main
 * activity opens without waiting for its result.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.activities.AbstractActivityAPIListener;
import com.garsavex.activities.MainActivity;
import com.garsavex.adapters.FacebookFollowFriendsAdapter;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.api.APIManager;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.FacebookFollowFriendsResponse;

import java.util.ArrayList;
import java.util.List;

public class FacebookFollowFriendsFragment extends AbstractFragment {
	
	public static final String INTENT_FRIENDS = "INTENT_FRIENDS_IDS";
	
	ArrayList<FacebookUserInfo> friends;
	FacebookFollowFriendsAdapter mAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setMainContentView(R.layout.facebook_follow_friends_layout);
		
		
		// A missing list leaves the list view without an adapter and the info text unset, and Done
		// then sends no follow request.
		friends = (ArrayList<FacebookUserInfo>)this.getArguments().getSerializable(INTENT_FRIENDS);
		if (friends != null) {
			initAdapter(friends);
			setupInfoText(friends);
		}
		Button doneButton = (Button)this.findViewById(R.id.FacebookFollowFriends__DoneButton);
		doneButton.setOnClickListener(this);
		return mContentView; 
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.FacebookFollowFriends__DoneButton) {
			// Both calls use getActivity(), so they run before finish().
			followFriends();
			openGuideView();
			finish();
		} else {
			super.onClick(v);
		}
	}
	
	private void openGuideView() {
		Intent intent = new Intent();
				
		// When offline, the main activity opens on the MyGuides tab; otherwise it opens on
		// SearchGuides.
		if(NetworkManager.getInstance(getActivity()).getStatus(getActivity()) == NetworkManagerInterface.Status.OFFLINE) {
			intent.setClass(getActivity(), MainActivity.class);
			intent.putExtra("AbstractTabActivityKey_SelectedTabIndex", "MyGuides");
		} else {
			intent.setClass(getActivity(), MainActivity.class);
			intent.putExtra("AbstractTabActivityKey_SelectedTabIndex", "SearchGuides");
		}
		startActivity(intent);
	}

	private void followFriends() {
		if(friends == null || friends.size() == 0) return;
		
		ArrayList<Integer> friendsIds = new ArrayList<Integer>();
		for (FacebookUserInfo fbUserInfo : friends) {
			// Each user id is a numeric string. Integer.parseInt throws NumberFormatException on
			// one that is not numeric, before any request is sent.
			friendsIds.add(Integer.parseInt(fbUserInfo.getGarsavexUserId()));
		}
		
		// The anonymous listener adds no callbacks of its own, so the response is handled entirely
		// by AbstractActivityAPIListener.
		APIManager.getInstance().facebookFollowFriendsASync(getActivity(), new AbstractActivityAPIListener<FacebookFollowFriendsResponse>(this) {
			private static final long serialVersionUID = -983905280057156111L;
		}, friendsIds, getLanguage());
	}
	
	private void setupInfoText(List<FacebookUserInfo> fbList) {
		TextView infoText = (TextView)this.findViewById(R.id.FacebookFollowFriends__InfoTextView);
		// One friend uses the singular string with a fixed 1. Any other count, 0 included, goes to
		// the plural string as its argument; for example, 3 friends formats with 3.
		if (fbList.size() == 1) {
			infoText.setText(getString(R.string.fb_follow_friends_friend_title, 1));
		} else {
			infoText.setText(getString(R.string.fb_follow_friends_friends_title, fbList.size()));
		}
	}
	
    private void initAdapter(List<FacebookUserInfo> fbList) {
		// The data is set before the adapter is attached to the list view, and the adapter then
		// gets a reference to that same list view.
		mAdapter = prepareListAdapter(FacebookFollowFriendsAdapter.class);
		mAdapter.setDataSource(fbList);
		mAdapter.notifyDataSetChanged();
		getListView().setAdapter(mAdapter);
		mAdapter.setListView( getListView() );
	}
    
    private ListView getListView() {
    	return (ListView)this.findViewById(R.id.FacebookFollowFriends__ListView);
    }
}
