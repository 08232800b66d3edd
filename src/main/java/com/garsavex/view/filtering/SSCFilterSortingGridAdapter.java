/*
 * Grid adapter that shows sort options as cells, each with its name, an icon chosen by its
 * SortOptions value, and a highlight on one checked position. mCheckedItem starts at 0, so the
 * first option is highlighted until setCheckedItem moves it. setCheckedItem does not refresh the
 * grid, so cells redraw only when the adapter is notified.
 */
package com.garsavex.view.filtering;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;
import com.garsavex.models.SortItem;
import com.garsavex.view.WheelSelectorWidget;

import java.util.List;

public class SSCFilterSortingGridAdapter extends BaseAdapter
{

	/**
	 * Name and SortOptions pairs, the same item type a StringObjectAdapter takes.
	 */
	private List <WheelSelectorWidget.StringObjectItem <SortItem.SortOptions>>	sortOptions;

	private LayoutInflater										mLayoutInflater;

	/**
	 * Position drawn as active, the first cell by default; no range check is made, so a value
	 * outside the list highlights no cell.
	 */
	private int													mCheckedItem	= 0;

	public SSCFilterSortingGridAdapter(final LayoutInflater pLayoutInflater, final List <WheelSelectorWidget.StringObjectItem <SortItem.SortOptions>> pWheelViewAdapter)
	{
		mLayoutInflater = pLayoutInflater;
		sortOptions = pWheelViewAdapter;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		// A null list yields an empty grid; getItem below needs a non-null list.
		return sortOptions != null ? sortOptions.size() : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public WheelSelectorWidget.StringObjectItem <SortItem.SortOptions> getItem(final int pPosition)
	{
		return sortOptions.get(pPosition);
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
		final WheelSelectorWidget.StringObjectItem <SortItem.SortOptions> objectItem = getItem(pPosition);
		View cell = pConvertView;
		// A recycled view is kept only if its id matches the cell container; otherwise the sorting
		// cell layout is inflated anew.
		if (cell == null || cell.getId() != R.id.SSCFilterGridItem__Container)
		{
			cell = mLayoutInflater.inflate(R.layout.ssc_filter_grid_item_sorting, null);
		}
		final TextView type = (TextView) cell.findViewById(R.id.SSCFilterGridItem__ItemTypeText);
		type.setText(objectItem.getName());

		// Each item's object must be non-null, since switching on a null enum throws; options
		// without a case get no icon set here.
		switch (objectItem.getObject())
		{
		case Distance:
			// The icon goes in the top slot, above the name, sized to its intrinsic bounds.
			type.setCompoundDrawablesWithIntrinsicBounds(null, type.getResources().getDrawable(R.drawable.filter_distance), null, null);
			break;
		case Votes:
			type.setCompoundDrawablesWithIntrinsicBounds(null, type.getResources().getDrawable(R.drawable.filter_like), null, null);
			break;
		case WantToGo:
			type.setCompoundDrawablesWithIntrinsicBounds(null, type.getResources().getDrawable(R.drawable.filter_want_to_go), null, null);
			break;
		case Alphabet:
			type.setCompoundDrawablesWithIntrinsicBounds(null, type.getResources().getDrawable(R.drawable.filter_alphabet), null, null);
			break;
		default:
			break;
		}
		final LinearLayout cellLayout = (LinearLayout) cell.findViewById(R.id.SSCFilterGridItem__Layout);
		// With mCheckedItem 2, for example, the third cell gets the active background and all
		// others the filter background; both branches set it, so a recycled cell never keeps an
		// old highlight.
		if (getCheckedItem() == pPosition)
		{
			cellLayout.setBackgroundResource(R.drawable.button_active_background);
		}
		else
		{
			cellLayout.setBackgroundResource(R.drawable.button_background_filter);
		}

		return cell;
	}

	/**
	 * @return the checked position
	 */
	public int getCheckedItem()
	{
		return mCheckedItem;
	}

	/**
	 * @param pCheckedPosition
	 *            the checked position to set
	 */
	public void setCheckedItem(final int pCheckedPosition)
	{
		mCheckedItem = pCheckedPosition;
	}

}
