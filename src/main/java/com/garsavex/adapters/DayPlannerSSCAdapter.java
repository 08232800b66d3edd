/*
 * Fills the rows of a day planner list of server-side chapters. getView draws category,
 * gallery-parent and essentials-question rows itself with the day planner row layout, and it hands
 * all other rows to the parent adapter. The overrides of skinViewForServerSideChapterItem and
 * getListItemViewId use isSSCLocationItemType to give location items their own layout and a plus
 * or minus button. That button shows whether the location is already in mPoiList. setPoiList has
 * to be called before location rows are skinned, because the button state is looked up by that
 * list's id.
 */
package com.garsavex.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.helpers.ClickAction;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.PoiList;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

public class DayPlannerSSCAdapter extends ServerSideChapterAdapter {

	/**
	 * This list decides each location row's plus or minus icon. It stays null until setPoiList is
	 * called.
	 */
	PoiList mPoiList = null;
	/**
	 * Calls the parent's skinning directly, so the override below is not entered again. It then
	 * attaches mOnClickListener to the right-hand container and tags it with a
	 * CLICK_RIGHT_CONTAINER action that carries this item. Finally it shows a minus icon if the
	 * location is already in mPoiList and a plus icon otherwise.
	 */
	private View skinViewForLocationListItem(View viewToSkin,
			ServerSideChapter item, int position) {
		View view = super.skinViewForServerSideChapterItem(viewToSkin, item, position);
		// setup action
		View rightImageContainer = viewToSkin.findViewById(R.id.day_planner_list_right_button_container);
		        rightImageContainer.setOnClickListener(mOnClickListener);
		        rightImageContainer.setTag(new ClickAction(item, ClickAction.Action.CLICK_RIGHT_CONTAINER));
		        
		 ImageView rightButton = (ImageView)viewToSkin.findViewById(R.id.day_planner_list_right_button_image);
		  boolean isPoiInList = DataController.getInstance()
			.getDayPlannerManager(mContext.getApplicationContext())
			.isPoiInList(mPoiList.getPoiListId(), item.getLocationId());
		  if(isPoiInList){
			  rightButton.setImageResource(R.drawable.day_planner_icon_minus);
		  }
		  else{
			  rightButton.setImageResource(R.drawable.day_planner_icon_plus);
		  }
		        
		 return view;
    }

	
	/**
	 * An item counts as a location item only when its own type is LocationListItem and its first
	 * child, if it has one, is not a web view, POI detail or essentials text item. For example, a
	 * LocationListItem with no children gives true, but one whose first child is a POIDetailItem
	 * gives false. Only the first child is checked.
	 */
	private boolean isSSCLocationItemType(ServerSideChapter item){
		boolean isLocationItemType = false;
		List<? extends ServerSideChapter> children = null;
		 boolean childNonPoiLocationListItem = false;
		// A failure to load the children is ignored, so children stays null and the item is judged
		// by its own type alone.
		try {
			children = item.getChildChapters();
		} catch (OrMapperException e) {
		}
		if(children != null && children.size() > 0){
			ServerSideChapter child = children.get(0);
			if(child.getItemType() == ServerSideChapter.ListItemType.WebViewItem
					|| child.getItemType() == ServerSideChapter.ListItemType.POIDetailItem
					||child.getItemType() == ServerSideChapter.ListItemType.EssentialsTextItem){
				childNonPoiLocationListItem = true;
			}
		}
		
		if(item.getItemType() == ServerSideChapter.ListItemType.LocationListItem &&childNonPoiLocationListItem == false){
			isLocationItemType = true;
		}
		
		return isLocationItemType;
	}
	
	/**
	 * Location items get the day planner skin with the add or remove button, and every other item
	 * uses the parent's skinning.
	 */
	@Override
	protected View skinViewForServerSideChapterItem(View viewToSkin, ServerSideChapter item, int position) {
		View view = viewToSkin;
		 if(isSSCLocationItemType(item)){
			 view = skinViewForLocationListItem(viewToSkin, item, position);
		 }
		 else{
			 view = super.skinViewForServerSideChapterItem(viewToSkin,
					item, position);
		 }
		 
		 return view;
	}
	 
	
	 @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
		 Log.i("garsavex", DayPlannerSSCAdapter.class.getSimpleName() + ": getView(position: " + position);
		 ServerSideChapter currChapter = getItem(position);
      
         View view;
         // These three types are drawn here as a day planner row with a title and the chapter's
         // icon, instead of the parent's layout.
         if(currChapter.getItemType().equals(ServerSideChapter.ListItemType.CategoryListItem)
          || currChapter.getItemType().equals(ServerSideChapter.ListItemType.GalleryParentItem)
          || currChapter.getItemType().equals(ServerSideChapter.ListItemType.EssentialsQuestionsItem)){
         	if (convertView == null){
         		convertView = inflate(R.layout.day_planner_list_item, null);
         	}
         	
         	else
			{
				// A recycled view is kept only if its id marks it as a day planner row. Otherwise,
				// with id -1 or any other id, a new row is inflated and given the layout id, so a
				// later recycle can recognise it.
				int viewId = convertView.getId();
				if (viewId == -1 || viewId != R.layout.day_planner_list_item) {
					convertView = inflate(R.layout.day_planner_list_item, null);
					convertView.setId(R.layout.day_planner_list_item);
				}
			}
         	TextView titleView = (TextView)convertView.findViewById(R.id.day_planner_list__text);
         	if(titleView != null){
         		titleView.setText(currChapter.getTitle());
         	}
         	
         	ImageView imgView = (ImageView) convertView.findViewById(R.id.ServerSideChapterContentView__IconView);  
         	imgView.setImageResource(ViewHelper.imageForServerSideChapter(currChapter));
         	view = convertView;
         }
         else{
        	 view = super.getView(position, convertView, parent);
         }
         return view;
    	 
		}


		/**
		 * @param poiList the mPoiList to set
		 */
		public void setPoiList(PoiList poiList) {
			this.mPoiList = poiList;
		}
		
		 
		 
		 
		@Override
		protected boolean shouldShowVotes() {
			 return false;
			
		}

		/**
		 * Returns the day planner location layout for items that isSSCLocationItemType accepts,
		 * and the general location layout for all others.
		 */
		@Override
		protected int getListItemViewId(ServerSideChapter item) {
			 if (isSSCLocationItemType(item)) {
				 return R.layout.day_planner_location_item;
		        }
			return R.layout.ssc_location_item;
		}
 		
		 
}
