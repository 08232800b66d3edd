/*
 * Fills a grid of guides. Each cell shows the guide name, either the price or an open label, a
 * location count, and a placeholder picture that mPhotoManager replaces asynchronously. getView
 * reuses or inflates the cell and passes it to skinViewForServerSideChapterItem. Any exception
 * from skinning is logged, so one failing cell does not stop the grid. setPhotoManager has to be
 * called before cells are drawn.
 */
package com.garsavex.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.billing.PurchaseDatabase;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerUser;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.ImageFormat;

import java.util.List;

public class GuideGridAdapter extends AbstractListAdapter<TransientGuide> implements PhotoManagerUser {

	public static final ImageFormat	GUIDE_GRID_IMAGE_FORMAT	= ImageFormat.F180;

	private PhotoManager mPhotoManager;
	
	protected void skinViewForServerSideChapterItem(View viewToSkin, TransientGuide item) throws Exception
	{

		ImageView imgView = (ImageView)viewToSkin.findViewById(R.id.GuideGridItemView__BookshelfImageView);
		// The placeholder is set first, so a recycled cell does not keep the previous guide's
		// picture while the new one loads.
		imgView.setImageResource(R.drawable.guide_pic_not_loaded);
		
		if(item instanceof TransientGuide)
		{
			TextView price = (TextView)viewToSkin.findViewById(R.id.GuideGridItemView__PriceText);
			
			TextView title = (TextView)viewToSkin.findViewById(R.id.GuideGridItemView__TitleText);
			
			TextView locations = (TextView)viewToSkin.findViewById(R.id.GuideGridItemView__LocationsCount);
        
			TransientGuide guide = item;
    
			if(title != null)
				title.setText(guide.getName());
			
			// A guide counts as bought when PurchaseDatabase reports its in-app product id as
			// purchased. Bought guides show the open-button label in place of the price.
			if(PurchaseDatabase.getInstance(mContext).isItemPurchased(item.getInAppProductId())){
				price.setText(mContext.getString(R.string.guide_grid_item_open_button));
			} else {
				if(price != null)
					price.setText(guide.getPrice());
			}
		    
			if(locations != null)
			{
				// A guide with zero locations leaves the label empty. When the boolean resource
				// suppress_trip_introduction_chapter_in_poi_list is true, the count shown is one
				// less, so 12 locations display as 11.
				if(item.getNumberOfLocations() == 0)
					locations.setText("");
				else
					if(mContext.getResources().getBoolean(R.bool.suppress_trip_introduction_chapter_in_poi_list))
						locations.setText(mContext.getString(R.string.guide_grid_item_locations, item.getNumberOfLocations() - 1));
					else
						locations.setText(mContext.getString(R.string.guide_grid_item_locations, item.getNumberOfLocations()));
			}
		    
			Log.v("garsavex", " icon for bookshelf image: " + guide.getBookShelfImageURL());
			mPhotoManager.decorateAsync(mContext,  imgView, guide.getBookShelfImageURL(), ImageFormat.F300x200, null);
		}
	}

         
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TransientGuide currGuide = (TransientGuide) getItem(position);

        // The recycled view is reused only when its id is the grid cell container. Otherwise a
        // fresh cell is inflated.
        if(convertView == null || convertView.getId() != R.id.GuideGridItemView__Container)
        {
            convertView = inflate(R.layout.guides_grid_item, null);
        }

        try {
            skinViewForServerSideChapterItem(convertView, currGuide);
        } catch (Exception e) {
            Log.e("garsavex", "skinning view failed", e);
        }

        return convertView;
    }


	@Override
	public void setPhotoManager(PhotoManager photoManager) {
		mPhotoManager = photoManager;
	}

	@Override
	public void setDisplayedDataSource(List<? extends TransientGuide> dataSource) {
		super.setDisplayedDataSource(dataSource);
	}
	
	

}
