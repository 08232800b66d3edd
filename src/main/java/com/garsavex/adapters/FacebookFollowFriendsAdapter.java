/*
 * Fills the rows of a list of Facebook friends with each friend's name. When the friend has a
 * profile picture URL, PhotoManager loads that picture into the row asynchronously. setListView
 * stores the ListView that is passed along with every image load.
 */
package com.garsavex.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.userdata.FacebookUserInfo;
import com.garsavex.network.api.ImageFormat;

public class FacebookFollowFriendsAdapter extends AbstractListAdapter<FacebookUserInfo>{

	private ListView mListView;

	@Override
	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FacebookUserInfo user = getItem(position);
		
		// The recycled view is reused only when its id is the friend row container. Otherwise a
		// new row is inflated.
		if(convertView == null || convertView.getId() != R.id.FacebookFriendListItemView__Container) {
			convertView = inflate(R.layout.facebook_friend_list_item, null);
		}

		
		Log.d("garsavex", " user image url "+user.getProfilePictureUrl() );
		ImageView userImage;
		
		
		TextView fbUserName;
		
		
		// Image-loading errors are printed and skipped, so the name is still set.
		try {
			if(user.getProfilePictureUrl()!=null){
				userImage=(ImageView) convertView.findViewById(R.id.FacebookFriendListItemView__IconView);
				PhotoManager.getInstance().decorateAsync(mContext, userImage,  user.getProfilePictureUrl(), ImageFormat.F180,  mListView);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		fbUserName=(TextView) convertView.findViewById(R.id.FacebookFriendListItemView__NameTextView);
		// First and last names are joined with nothing between them, so "Ann" and "Lee" show as
		// "AnnLee".
		fbUserName.setText(user.getFirstName()+user.getLastName());
		return convertView;
	}
}
