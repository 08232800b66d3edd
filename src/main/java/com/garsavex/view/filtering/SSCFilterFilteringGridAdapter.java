/*
 * Grid adapter that renders each SSCFilterItemContainer as a cell showing its name and its
 * selected value. Price level and classification values are looked up in maps passed through the
 * setters, so those maps must be supplied before such items render. Other values are shown as they
 * are. resetState clears every container's selection.
 */
package com.garsavex.view.filtering;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.FactType;
import com.garsavex.models.SSCFilterItemContainer;

import java.util.List;
import java.util.Map;

public class SSCFilterFilteringGridAdapter extends BaseAdapter
{
	private LayoutInflater				mLayoutInflater;

	/**
	 * Maps a selected price level value to its display text; null until setPriceLevelMap is
	 * called.
	 */
	private Map <String, String>		mPriceLevelMap;

	/**
	 * Does the same for classification values; null until setClassificationMap is called.
	 */
	private Map <String, String>		mClassificationMap;

	/**
	 * The caller's list is kept as given, so resetState changes the caller's containers too.
	 */
	private List <SSCFilterItemContainer>		mHardfacts;

	public SSCFilterFilteringGridAdapter(final List <SSCFilterItemContainer> pHardfacts, final LayoutInflater pLayoutInflator)
	{
		mHardfacts = pHardfacts;
		mLayoutInflater = pLayoutInflator;
	}

	public void resetState()
	{
		for (final SSCFilterItemContainer container : mHardfacts)
		{
			// Sets each selection to 0; cells already shown keep their old text until the adapter
			// is notified of the change.
			container.setSelected(0);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		return mHardfacts.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public SSCFilterItemContainer getItem(final int pPosition)
	{
		return mHardfacts.get(pPosition);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(final int pPosition)
	{
		return pPosition;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int pPosition, final View pConvertView, final ViewGroup parent)
	{
		final SSCFilterItemContainer hardfactItem = getItem(pPosition);

		View cell = pConvertView;
		// A recycled view is reused only when its id marks it as this grid's cell container; any
		// other view is replaced by a fresh inflation.
		if (cell == null || cell.getId() != R.id.SSCFilterGridItem__Container)
		{
			cell = mLayoutInflater.inflate(R.layout.ssc_filter_grid_item, null);
		}

		final TextView type = (TextView) cell.findViewById(R.id.SSCFilterGridItem__ItemTypeText);
		type.setText(hardfactItem.getName());

		final TextView typeValue = (TextView) cell.findViewById(R.id.SSCFilterGridItem__ItemValueText);
		// Items are matched by id against the FactType constants; a selected value missing from
		// the chosen map yields null text.
		if (hardfactItem.getId() == FactType.PRICE_LEVEL.getId())
		{
			typeValue.setText(mPriceLevelMap.get(hardfactItem.getSelectedValue()));
		}
		else if (hardfactItem.getId() == FactType.CLASSIFICATION.getId())
		{
			typeValue.setText(mClassificationMap.get(hardfactItem.getSelectedValue()));
		}
		else
		{
			typeValue.setText(hardfactItem.getSelectedValue());
		}

		return cell;
	}

	/**
	 * @param pPriceLevelMap
	 *            the price level map to set
	 */
	public void setPriceLevelMap(final Map <String, String> pPriceLevelMap)
	{
		this.mPriceLevelMap = pPriceLevelMap;
	}

	/**
	 * @param pClassificationMap
	 *            the classification map to set
	 */
	public void setClassificationMap(final Map <String, String> pClassificationMap)
	{
		this.mClassificationMap = pClassificationMap;
	}

}
