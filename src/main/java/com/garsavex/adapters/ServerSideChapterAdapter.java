package com.garsavex.adapters;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.android.bestofberlin.R;
import com.garsavex.database.or.OrMapperException;
import com.garsavex.database.or.ResultSet;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.ModelHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerUser;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapter.ListItemType;
import com.garsavex.models.Texts;
import com.garsavex.models.userdata.UserData;
import com.garsavex.network.api.ImageFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The server side chapter adapter provides a view for display in the list view.
 * The available data source is a (server-side) result set.
 *
 * From Android documentation
 * When the ListView is updated with a new set of Views, the adapter is asked for a View for each entry in the
 * list (by calling getView(int, View, ViewGroup)). When the View for a particular entry is returned, the adapter
 * is asked for the type of View it just created by calling getItemViewType(int). The ListView recycles all the
 * Views of the same type, so it can later reuse the View by calling getView(int, View, ViewGroup) with the
 * recycled View. If you only have one type of View, this method can be ignored, and the default implementation
 * can be used, which always returns 0. Otherwise, you must handle this method yourself (or better, use getItemTypeId(int)
 * if the ids are stable).
 *
 */
public class ServerSideChapterAdapter extends AbstractReorderingListAdapter<ServerSideChapter> implements PhotoManagerUser, OnScrollListener
{
	
	private PhotoManager mPhotoManager = null;
	
	private ListView mListView = null;		
	
	protected OnClickListener mOnClickListener = null;

	private boolean mBusy;

	protected boolean mForceImageDecorationOnTopLevel = false;

	private int mListItemLayoutId;

	private ImageView mImageViewHolder;
	
	private static final int NEWPIC_COUNT_THRESHOLD = 5;

	private static final int LISTITEM_COUNT = 6;
	private int mNewPicCounter = 0;

	private boolean mDisplayParentsName = false;
	
	boolean mIsInCityGuide;


	public void setOnClickListener(OnClickListener onClickListener)
	{
		mOnClickListener = onClickListener;
	}


	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}


	/**
	 * Essentials text items are not clickable, so not every row is enabled; this must stay false
	 * while isEnabled varies by item.
	 */
	@Override
	public boolean isEnabled(int position) {
		// A row is disabled only for EssentialsTextItem; every other item type can be clicked.
		ServerSideChapter item = getItem(position);
		return !item.getItemType().equals(ListItemType.EssentialsTextItem);
    }

	
	protected boolean shouldShowVotes() {
		return true;
	}	
	
    /**
     * Gets additional info (type name, cuisine or neighborhood) for a single item
     * @param item
     * @return
     */
    private String getAdditionalInfoForSSCItem(ServerSideChapter item){

    	// Only one value is returned, in priority order: type name, then cuisine, then
    	// neighborhood. Several facts of the same type are joined with ", ", e.g. two type-name
    	// facts "Bar" and "Cafe" give "Bar, Cafe".
    	String typeName = null;
    	String cuisine = null;
    	String neighborhood = null;


    	try {

			ResultSet<Fact> facts = item.getFacts(item.getLanguage());

			// retrieveAll closes its cursor, also for an item without facts
			for (Fact fact: facts.retrieveAll())
    		{
				if(fact.getTypeId()==FactType.TYPE_NAME)
				{
					if(typeName==null)
						typeName = fact.getValue();
					else
						typeName = typeName+", "+fact.getValue();
				}

				if(fact.getTypeId()==FactType.CUISINE)
				{
					if(cuisine==null)
						cuisine = fact.getValue();
					else
						cuisine = cuisine+", "+fact.getValue();
				}

				if(fact.getTypeId()==FactType.NEIGHBORHOOD)
				{
					if(neighborhood==null)
						neighborhood = fact.getValue();
					else
						neighborhood = neighborhood+", "+fact.getValue();
				}
    		}


    	} catch (OrMapperException e) {
			// A failed fetch keeps whatever was collected so far, so the result may be partial or
			// "".
			Log.e("garsavex", "Fetching hardfacts failed for " + item, e);
		}

    	if(typeName!=null)
    		return typeName;
    	if(cuisine!=null)
    		return cuisine;
    	if(neighborhood!=null)
    		return neighborhood;

    	// Returns "" rather than null when no matching fact exists, so the caller can set it
    	// directly as text.
    	return "";

    } //method


    /**
	 * Decorates a view with server side chapter item
	 * @param viewToSkin Please note that the view itself is not created with the inflate method but comes from the outside world.
	 * @param item
	 * @return Decorated view
	 */
	protected View skinViewForServerSideChapterItem(View viewToSkin, ServerSideChapter item, int position)
	{

		if( item.getChildViewId() == FavoritePlacesChapter.CHAPTER_ID ){//favorite menu

	        // The possible child count becomes the number of favorite places, or 0 when there is
	        // no user data or no favorites. A failed fetch is ignored and leaves the previous
	        // count unchanged.
	        UserData userData = DataController.getInstance().getUserData();

			try {
					List<FavoritePlacesChapter> favPlaces = null;
					if(userData!=null && userData.getFavoritePlacesRS()!=null)
						favPlaces = userData.getFavoritePlaces(item, item.getLanguage());

					if( (favPlaces!=null && favPlaces.size()!=0) || (item.getChildChapters()!=null && item.getChildChapters().size()>0)){
						item.setPossibleChildCount( (favPlaces!=null ? favPlaces.size() : 0) );
					}//if
					else{
						item.setPossibleChildCount( 0 );
					}
			} catch (OrMapperException e) {}
		}

		// (Re-)set the title leaving no garbage behind
		TextView titleView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__TitleView);
		titleView.setText(null);

		// Use the serif typeface for the title if configured
		if (mContext.getResources().getBoolean(R.bool.use_serif_typeface_for_running_text)) {
			titleView.setTypeface( Typeface.SERIF);
		}		

		// (Re-)set the icon view leaving no garbage behind
		ImageView imgView = (ImageView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__IconView);
		imgView.setImageBitmap(null);

		View iconViewContainer = viewToSkin.findViewById (R.id.ServerSideChapterContentView__IconViewContainer);
		iconViewContainer.setVisibility (View.GONE);
		// The container starts hidden on every bind, and each item-type branch below makes it
		// visible again. Without this, a recycled row would keep the icon of its previous item.
		iconViewContainer.setOnClickListener(mFragment);

		// (Re-)set the icon image view
		ImageView nextIndicatorView = (ImageView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__GotoNextActivityImageView);
		nextIndicatorView.setImageBitmap(null);

		// (Re-)set the child count text view
		TextView lowerRightTextView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__ChildCountTextView);
		lowerRightTextView.setText(null);

		// (Re-)set the upper left text view
		TextView upperLeftTextView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__UpperLeftTextView);
		upperLeftTextView.setText(null);
		
		final TextView votesView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__VotesTextView);
		ImageView votesImageView = (ImageView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__VotesImageView);
		
		final TextView addedToTripCountView = (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__AddedToTripCountTextView);
		ImageView addedToTripCountImageView = (ImageView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__AddedToTripCountImageView);		
	
		// Skin the view depending on the actual item type
		ListItemType type = item.getItemType();

		if (type.equals(ListItemType.CategoryListItem) || type.equals(ListItemType.EssentialsQuestionsItem) || type.equals(ListItemType.GalleryParentItem))
		{
			String title = item.getTitle();
			titleView.setText(title);
			upperLeftTextView.setVisibility(View.GONE);

			String extImageUrl = null;
			ImageFormat imagePreviewFormat = ImageFormat.getDefaultImagePreviewFormat(mContext);

			try {
				ResultSet<Fact> rs = item.getFacts(item.getLanguage());
				List<Fact> facts = rs.retrieveAll();

				for (Fact fact: facts)
			    {
			       	FactType factType = fact.getTypeId();

			       	if (factType == FactType.EXT_IMAGE_URL) {
			       		// If several facts match, the last EXT_IMAGE_URL and the last TYPE_NAME
			       		// win.
			       		extImageUrl = fact.getValue();
			       	}
			       	else if( factType==FactType.TYPE_NAME) {
			       		upperLeftTextView.setText(fact.getValue());
			       		upperLeftTextView.setVisibility(View.VISIBLE);
			       	}
			    } //for

			} catch (Exception e) {
				Log.e("garsavex", "Fetching hardfacts failed for " + item, e);
			}

			if(extImageUrl!=null){
				
				// Decorate from hardfacts
				if(mPhotoManager.decorate(mContext, imgView, extImageUrl, imagePreviewFormat)){
					imgView.setScaleType(ScaleType.CENTER_CROP);
					iconViewContainer.setVisibility (View.VISIBLE);
				}
				else{
					try {
						mPhotoManager.decorateAsync(mContext, imgView, extImageUrl, imagePreviewFormat, mListView );
					} catch (Exception e) {
						e.printStackTrace();
					}
		
				}//else
				
			}else{
	
				//decorate from image cache
				if (mPhotoManager.decorateChapter(mContext, imgView, DataController.getInstance().getCurrentGuide().getLanguage(), DataController.getInstance().getCurrentGuide().getLocationId(), item.getChildViewId(), imagePreviewFormat)) {
					imgView.setScaleType(ScaleType.CENTER_INSIDE);
					iconViewContainer.setVisibility (View.VISIBLE);
				}
				else
				{
					imgView.setImageResource(ViewHelper.imageForServerSideChapter(mContext, item));
					imgView.setScaleType(ScaleType.CENTER_INSIDE);
					iconViewContainer.setVisibility (View.VISIBLE);
				}
			
			}//else

			nextIndicatorView.setImageResource(R.drawable.nextactivitylistindicator);

			int possChildCount = item.getPossibleChildCount();
			String possChildCountAsString = null;

			// The count is shown only for category items with at least one possible child. Setting
			// null clears text left over from a recycled row.
			if( type.equals(ListItemType.CategoryListItem) && possChildCount>0)
				possChildCountAsString = ""+item.getPossibleChildCount();

			lowerRightTextView.setText(possChildCountAsString);
			lowerRightTextView.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		}
		else if (type.equals(ListItemType.LocationListItem))
		{
			// Fetch the language specific texts to decide whether to display the parent name

			Texts texts = null;

			try {
				texts = item.getTexts(item.getLanguage());
			} catch (OrMapperException e) {
				Log.e("garsavex", "Could not fetch texts for location" + item.getTitle());
			}

			// The parent name is shown only outside the city guide and not for category sub IDs 6 and 7
			if ( texts==null || StringUtils.isEmptyString(texts.getParentsName()) ||  mIsInCityGuide || item.getCategorySubId()==7 || item.getCategorySubId()==6) {
				mDisplayParentsName = false;
			} else {
				mDisplayParentsName = true;
			}

			String title = item.getTitle();
			titleView.setText(title);

			upperLeftTextView.setVisibility(View.VISIBLE);
			
			if (shouldShowVotes()) {
				int numberOfVotes = item.getVotes();
				ViewHelper.setVisibility(votesView, (numberOfVotes > 0));
				ViewHelper.setVisibility(votesImageView, (numberOfVotes > 0));
				if (numberOfVotes > 0) {
					// A count of exactly 1 uses the singular string, e.g. "1 vote" but "3 votes".
					votesView.setText("" + numberOfVotes + " " + mContext.getString((numberOfVotes == 1) ? R.string.ssc_vote : R.string.ssc_votes));
				}
			}	
			
			int addedToTripCount = item.getAddedToTripCount();
			ViewHelper.setVisibility(addedToTripCountView, (addedToTripCount > 0));
			ViewHelper.setVisibility(addedToTripCountImageView, (addedToTripCount > 0));
			if (addedToTripCount > 0) {
				addedToTripCountView.setText("" + addedToTripCount + " " + mContext.getString((addedToTripCount == 1) ? R.string.ssc_wants_to_go : R.string.ssc_want_to_go));
			}			

			//set price level
			decorateListItem(viewToSkin, item);

			// Set upper left text: category sub name, followed by the parent's name if displayed
			String upperLeftText = item.getCategorySubName();
			// The first letter is uppercased only when the parent's name is appended, e.g. a sub
			// name "museum" with parent "Mitte" becomes "Museum" followed by the localized
			// preposition text.
			if(mDisplayParentsName){
				upperLeftText = ViewHelper.uppercaseFirstCharacter (upperLeftText);
				upperLeftText = upperLeftText+" "+mContext.getString (R.string.location_list_parentsName_preposition, texts.getParentsName());
				Log.d("garsavex", "Parents name: " + texts.getParentsName());
			}

			upperLeftTextView.setText(upperLeftText);
					
			// Set icon
			// Following code evaluates the building variant. It helps to config differences between building flavors with 1 single build file
			if (! mContext.getResources().getBoolean(R.bool.use_single_default_placeholder_for_unavailable_POI_icons)) {
	            imgView.setImageResource(ViewHelper.imageForServerSideChapter(item));
			} else {
				imgView.setImageResource(R.drawable.guide_pic_not_loaded);
			}

			nextIndicatorView.setImageResource(R.drawable.nextactivitylistindicator);
			imgView.setScaleType(ScaleType.CENTER_INSIDE);
			iconViewContainer.setVisibility (View.VISIBLE);

			TextView lowerInfoTextView =  (TextView) viewToSkin.findViewById(R.id.ServerSideChapterContentView__LowerLeftTextView);
			
			// The lower info line is filled only if the layout shows it, so the fact lookup is
			// skipped otherwise.
			if(lowerInfoTextView.getVisibility() == View.VISIBLE){

				lowerInfoTextView.setText (getAdditionalInfoForSSCItem(item));
			}

		}

        // Runs for every item type after skinning and may replace the icon just set with a photo.
        decorateImage(item, imgView, position);

		return viewToSkin;
	}


    protected void decorateImage(ServerSideChapter item, ImageView imageView, int position) {

		boolean showImage = true;

		// Ignores images for root level items

		if( mForceImageDecorationOnTopLevel == false) {
			// Root-level items (parent id 0) get no photo unless decoration on the top level is
			// forced.
			if ( item.getParentViewId() == 0) {
				showImage =  false;
			}
		}

        // Ignores items with IDs outside the Location range
		ImageFormat imagePreviewFormat = ImageFormat.getDefaultImagePreviewFormat(mContext);

		imageView.setTag(null);
		if (  ( item.getLocationId() < ServerSideChapter.SSC_LOCATION_OFFSET) &&  (showImage)  ) {
			imageView.setBackgroundColor(mContext.getResources().getColor(R.color.BackgroundSSCIcon));

			if (item.getHasImage()) {
				//decorate from hardcoded cache
				if(mPhotoManager.decorate(mContext, imageView, item.getLocationId(), imagePreviewFormat)){
					imageView.setScaleType(ScaleType.CENTER_CROP);
				}else{

					//defer URL loading - load immediately only first 6 pics, the latter
					// on scrolling
					if (position<LISTITEM_COUNT) {
						mPhotoManager.decorateAsync(mContext, imageView, item.getLocationId(), imagePreviewFormat, mListView);

					}
					else {
						imageView.setTag(item);
					}
				}
			}
		}
	}

    
	/**
	 * Decorates the list item view with additional information, i.e. quality symbols, price level and more
	 * @param viewToSkin
	 * @param item
	 */
	private void decorateListItem(View viewToSkin, ServerSideChapter item)
	{

			ImageView viewClassification = (ImageView) viewToSkin.findViewById( R.id.ServerSideChapterContentView__UpperLeftImageView );
		    TextView textOverlay = (TextView) viewToSkin.findViewById( R.id.ServerSideChapterContentView__IconView_LowerOverlayText );
		    TextView lowerRightTextView = (TextView) viewToSkin.findViewById( R.id.ServerSideChapterContentView__ChildCountTextView );
		    TextView upperRightTextView = (TextView) viewToSkin.findViewById( R.id.ServerSideChapterContentView__UpperRightInformationTextView );
		    TextView additionalTextOverlay = (TextView) viewToSkin.findViewById( R.id.ServerSideChapterContentView__IconView_AdditionalOverlaytext );
		    List<String> lowerRightText = new ArrayList<String>();
		    
		    // Distance
		    float distance = LocationManager.calculateDistance( item );
		    double latitudeOfItem = item.getLatitude();
		    double longitudeOfItem = item.getLongitude();

			// A latitude or longitude of exactly 0, or a zero distance, is treated as unknown, and
			// no distance is shown.
			if (!(latitudeOfItem == 0 || longitudeOfItem == 0 || distance == 0) ) {
				lowerRightText.add( ViewHelper.distanceStringRepresentation(distance));
			}

			// Treat icon containers
			viewClassification.setVisibility(View.GONE);
			textOverlay.setVisibility(View.GONE);
			additionalTextOverlay.setVisibility(View.GONE);

			// Stays null if getFacts throws, so the close below is skipped in that case.
			ResultSet<Fact> rs = null;
			List<String> cousineType = new ArrayList<String>();


			try {

				rs = item.getFacts(item.getLanguage());
				List<Fact> facts = rs.retrieveAll();

				for (Fact fact: facts)
				{
					int factTypeId = fact.getTypeId().getId();
					FactType factType = fact.getTypeId();

					if( factType==FactType.CLASSIFICATION) {
						DecorationHelper.decorateClassification(viewClassification, fact.getValue());
						viewClassification.setVisibility(View.VISIBLE);
					}
					else if( factType==FactType.INTERESTED) {
						additionalTextOverlay.setVisibility(View.VISIBLE);
						additionalTextOverlay.setText(fact.getValue());
					}
					else if( factType==FactType.PRICE_LEVEL) {
						DecorationHelper.decoratePriceSegment(textOverlay, fact.getValue());
					}
					else if( factType==FactType.TOUR_DURATION) {
						DecorationHelper.decorateTourLength (mContext, textOverlay, fact.getValue());
					}
					else if( factType==FactType.TYPE_NAME) {
						if (!mContext.getResources().getBoolean (R.bool.poi_list_show_only_distance_info_in_lower_info)) {
							lowerRightText.add(fact.getValue());
						}
					}

					else if( factTypeId>=44 && factTypeId<=98) //cousine type
					{
						cousineType.add (fact.getType());
					}

				}

				if(!cousineType.isEmpty())
				{
					String cousineTypes = StringUtils.joinList(cousineType, ", ");

					// Long lists are cut to 19 characters plus "...". For example, a 25-character
					// string becomes 22 characters, and a string of exactly 20 characters also
					// becomes 22.
					if(cousineTypes.length() >= 20 )
					{
						cousineTypes = cousineTypes.substring(0,19);
						cousineTypes = cousineTypes+"...";
					}

					upperRightTextView.setText(cousineTypes);
					upperRightTextView.setVisibility( View.VISIBLE);
				}


			} catch (OrMapperException e) {
				Log.e("garsavex", "Retrieving item facts failed for " + item, e);
			} catch (Exception e) {
				Log.e("garsavex", "Decorating item facts failed for " + item, e);
			}

			// Closed after both success and a caught failure, since both catch blocks fall through
			// to here.
			if(rs!=null)
				rs.close();

			if (lowerRightText.isEmpty ())
				lowerRightTextView.setVisibility( View.GONE);
			else {
				
				// Distance comes first, then any type names, each on its own line.
				lowerRightTextView.setText(StringUtils.joinList (lowerRightText, "\n"));
				lowerRightTextView.setVisibility( View.VISIBLE);
			}
	
	}
    

	
	/**
	 * used to get views for this kind of list item:
	 *  ssc_essentials_item
	 *
	 * Decorates a view with server side chapter item
	 * @param view Please note that the view itself is not created with the inflate method but comes from the outside world.
	 * @param item
	 * @return
	 */
	 public View skinViewForEssentialsTextView(View view, ServerSideChapter item)
	 {
		 Location location = item.getLocation();
		 String text = "";
		 
		 try {
		 	Texts texts = location.getTexts(item.getLanguage());
			 text = texts.getDescription();
		 } catch (Exception e) {
			 Log.e("garsavex", "Could not fetch texts for location" + location);
		 }

		 // With no description, the passed view is replaced by a freshly inflated placeholder. Its
		 // id is not set to a layout id here, so when it comes back for reuse, getView compares
		 // ids and inflates anew unless they match.
		 if(text!=null && text.length() > 0) {
			 
			 TextView descriptiontextView = (TextView) view.findViewById(R.id.EssentialsView__DescriptionTextView);
			 descriptiontextView.setText( Html.fromHtml( StringUtils.htmlReplaceLineBreaks(text) ) );

			 if ( mContext.getResources().getBoolean(R.bool.suppress_author_image)) {
				LinearLayout authorLayout = (LinearLayout) view.findViewById(R.id.EssentialsView__AuthorImageLayout);
				 authorLayout.setVisibility(View.GONE);
			}
			 else
			 {
				 ImageView authorImageView = (ImageView) view.findViewById(R.id.EssentialsView__AuthorImageView);
				 int imageResource = ModelHelper.authorImageResourceForAuthorId(item.getContentSourceId());

				 if(imageResource!=0) {
					 authorImageView.setImageResource(imageResource);
				 }
				 else{
					 LinearLayout authorLayout = (LinearLayout) view.findViewById(R.id.EssentialsView__AuthorImageLayout);
					 authorLayout.setVisibility(View.GONE);
				 }
			 }
			 
			 
		 }else{
			 view = inflate(R.layout.ssc_gone_list_item, null);
		 } //else


		 return view;
	 }


	@Override 
	public View getView (int position, View reusableView, ViewGroup parentView)
	{
		Log.i("garsavex", ServerSideChapterAdapter.class.getSimpleName() + ": getView(position: " + position);

		// Retrieve item
		ServerSideChapter currChapter = this.getItem(position);

		// Retrieve appropriate view layout to inflate GUI components from
		int listItemLayoutId = this.getListItemViewId(currChapter);

		// Zero means no layout was chosen, so the location layout is the fallback.
		if(listItemLayoutId==0)
			listItemLayoutId = R.layout.ssc_location_item;

		// Essentials text items always use their own layout, whatever getListItemViewId returned.
		if(ListItemType.EssentialsTextItem.equals(currChapter.getItemType()))
		{
			listItemLayoutId = R.layout.ssc_essentials_item;
		}

		if(reusableView==null)
		{
		    // If no reusable view has been passed, create a new view to be populated and set the item id on the view
		    reusableView = inflate(listItemLayoutId, null);
		    // The layout id is stored as the view id so that a recycled view can be matched to its
		    // layout. A view inflated from a different layout must never be skinned with the wrong
		    // structure.
		    reusableView.setId(listItemLayoutId);
		}
		else {
			// If a reusable view has been passed, examine whether its item id matches the one we need
			int viewId = reusableView.getId();

			if(viewId==View.NO_ID || viewId!=listItemLayoutId) {
				// if it does not, create a new view as above
				reusableView = inflate(listItemLayoutId, null);
				reusableView.setId(listItemLayoutId);
			}
		}


		if(currChapter.getItemType().equals(ListItemType.EssentialsTextItem))
		{
			reusableView = skinViewForEssentialsTextView(reusableView, currChapter);
		}
		else
		{
			reusableView = skinViewForServerSideChapterItem(reusableView, currChapter, position);
		}

		return reusableView;
	}


	private void alternateRowColors(int position, View reusableView)
	{
			// Alternate row colors
		int color;
		if(position % 2 == 0)
		{
			color = mContext.getResources().getColor(R.color.ServerSideChapterRow_Light);
		}
		else
		{
			color = mContext.getResources().getColor(R.color.ServerSideChapterRow_Dark);
		}

		reusableView.setBackgroundColor(color);
	}
	

	@Override
	public int getViewTypeCount ()
	{
		// One view type per ListItemType value.
		return ListItemType.values().length;
    }


	@Override
	public void filter(String filterSequence)
	{

		List<? extends ServerSideChapter> dataSource = getDataSource();

		// Filtering runs as a database LIKE query on the title, only when the data source is a
		// ResultSet. For example, " cafe " is trimmed and searched as "%cafe%".
		if(filterSequence!=null && dataSource instanceof ResultSet)
		{
			// Try to filter with a search in our result set
			String s = filterSequence.trim();

			try {
				ResultSet<? extends ServerSideChapter> displayed = ((ResultSet) dataSource).search(new SelectionArguments().add("title","%"+s+"%", SelectionArguments.Operator.LIKE));
				setDisplayedDataSource(displayed);
				notifyDataSetChanged();
			}
			catch (OrMapperException e) {
				Log.e("garsavex", "Filtering with database failed", e);
				// If filtering with database query has failed, filter in-memory
				super.filter(s);
			}
		}
		else
		{
			super.filter(filterSequence);
		}
	}



	@Override
	public void setPhotoManager(PhotoManager photoManager)
	{
		mPhotoManager = photoManager;
	}



	public void setListItemLayoutId(int listItemViewId)
	{
		mListItemLayoutId = listItemViewId;
	}

	@Override
	protected int getListItemViewId(ServerSideChapter item)
	{		
		int itemViewId;

		// Location items use the location layout, and every other type uses the category layout.
		if (item.getItemType().equals(ListItemType.LocationListItem))
			itemViewId = R.layout.ssc_location_item;
		else
		    itemViewId = R.layout.ssc_category_item;	

		return itemViewId;
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState)
	{

		switch (scrollState) {
		// Fling and touch scrolling both mark the list busy, which stops deferred image loads from
		// starting.
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;

		case OnScrollListener.SCROLL_STATE_IDLE:

			mBusy = false;
			// The handler is bound to the thread calling this listener, so the posted runnable
			// touches the views on the UI thread rather than on the timer thread.
			final Handler handler = new Handler();


			// Wait a moment before loading the deferred images
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();


					// Load the images on the UI thread
					handler.post (new Runnable() {
						public void run()
					    {


							// If scrolling resumed during the delay, the deferred loads are
							// skipped until the next idle state.
							if(!mBusy){

								view.getFirstVisiblePosition();
								int count = view.getChildCount();
						
								for (int i = 0; i < count; i++) {

									final ImageView imageViewHolder = (ImageView) view.getChildAt(i).findViewById(R.id.ServerSideChapterContentView__IconView);
									
									// Only icons tagged with an item by decorateImage are loaded
									// here. Clearing the tag afterwards ensures each deferred
									// image is requested only once.
									if (imageViewHolder != null && imageViewHolder.getTag() != null && imageViewHolder.getTag() instanceof ServerSideChapter) {
							
										mPhotoManager.decorateAsync(mContext, imageViewHolder, ((ServerSideChapter) imageViewHolder.getTag()).getLocationId(), ImageFormat.getDefaultImagePreviewFormat(mContext), view);
										imageViewHolder.setTag(null);							
									}				
									
					
								}
					
								return;

							
							}//if
						}
					});//handler.post
				}
			};//task
			
			// Loading starts 200 ms after the list becomes idle.
			timer.schedule(task, 200);
			
			break;
					
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		}
		
	}

	public void setIsInCityGuide (boolean isInCityGuide) {
		this.mIsInCityGuide = isInCityGuide;
	}

}
