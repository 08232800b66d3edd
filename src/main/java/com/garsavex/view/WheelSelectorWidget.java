/*
 * Hosts a set of WheelView pickers inside one inflated layout and turns their positions into a
 * submit callback. A subclass's init() supplies mLayout and the container groups. The add and set
 * methods then place each wheel in a container and append it to mWheels, whose order fixes the
 * order of the results. When a click reaches onClick, each wheel's current index, its tag and, for
 * a StringObjectAdapter, the item's payload are packed into a WheelSelection array for the
 * OnSubmitListener. Measuring, layout, drawing, touch and trackball events are all handed to
 * mLayout.
 */
package com.garsavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SortItem;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Base class for all wheel selector implementations.
 */
public abstract class WheelSelectorWidget extends ViewGroup implements View.OnClickListener, OnWheelChangedListener
{

	/**
	 * Stays null until setOnSubmitListener is called; while it is null, onClick builds nothing.
	 */
	protected OnSubmitListener mOnSubmitListener	= null;

	/**
	 * Text size given to every StringObjectAdapter when it is built.
	 */
	private static final int	DEFAULT_WHEEL_TEXT_SIZE	= 16;

	/**
	 * Root view that measurement, layout, drawing and input are delegated to; init() must set it
	 * before the first measure pass.
	 */
	protected View				mLayout;

	/**
	 * Each container must be assigned in init() before the matching method adds a wheel to it.
	 */
	protected ViewGroup			mSortWheelContainer;

	/**
	 * Target of addWheel.
	 */
	protected ViewGroup			mWheelContainer;

	protected ViewGroup			mCategoryWheelContainer;

	protected ViewGroup			mCuisineWheelContainer;

	protected ViewGroup			mTypeNameWheelContainer;

	/**
	 * Every wheel added through any of the five methods, in call order; onClick reports selections
	 * in this same order, so selections[0] belongs to the first wheel added.
	 */
	protected final List <WheelView>
								mWheels	= new ArrayList <WheelView>();

	public WheelSelectorWidget(final Context context)
	{
		super(context);

		// Called from every constructor after this class's field initializers, so mWheels already
		// exists, but before a subclass's own field initializers run; values init() stores in
		// subclass fields that have initializers are overwritten afterwards.
		init();
	}

	public WheelSelectorWidget(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public WheelSelectorWidget(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Must build mLayout and assign whichever containers the subclass will fill.
	 */
	abstract void init();

	public void addWheel(final WheelView wheelView)
	{
		// A null wheel is ignored and nothing is added; the four setters below follow the same
		// rule.
		if (wheelView != null)
		{
			// The 0.5 weight only takes effect in a LinearLayout parent; two wheels at 0.5 in one
			// container split its space evenly.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.5f);
			wheelView.setLayoutParams(params);
			// Unlike the set*Wheel methods, no changing listener is registered here, so this
			// widget is not told when this wheel turns.
			mWheels.add(wheelView);
			mWheelContainer.addView(wheelView);
		}
	}

	public void setCategoryWheel(final WheelView wheelView)
	{
		if (wheelView != null)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.5f);
			wheelView.setLayoutParams(params);
			// Registers this widget as the wheel's change listener, so the subclass's
			// OnWheelChangedListener callback fires on each turn.
			wheelView.addChangingListener(this);
			mWheels.add(wheelView);
			mCategoryWheelContainer.addView(wheelView);
		}
	}

	public void setCuisineWheel(final WheelView wheelView)
	{
		if (wheelView != null)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.5f);
			wheelView.setLayoutParams(params);
			wheelView.addChangingListener(this);
			mWheels.add(wheelView);
			mCuisineWheelContainer.addView(wheelView);
		}
	}

	public void setTypeNameWheel(final WheelView wheelView)
	{
		if (wheelView != null)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.5f);
			wheelView.setLayoutParams(params);
			wheelView.addChangingListener(this);
			mWheels.add(wheelView);
			mTypeNameWheelContainer.addView(wheelView);
		}
	}

	public void setSortWheel(final WheelView wheelView)
	{
		if (wheelView != null)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.5f);
			wheelView.setLayoutParams(params);
			wheelView.addChangingListener(this);
			mWheels.add(wheelView);
			mSortWheelContainer.addView(wheelView);

		}
	}

	public List <WheelView> getWheels()
	{
		// Returns the live list, so changes the caller makes to it alter what onClick reports.
		return mWheels;
	}

	public void onClick(final View pView)
	{
		if (mOnSubmitListener != null)
		{
			@SuppressWarnings ("unchecked")
			WheelSelection <Object>[] selections = new WheelSelection[mWheels.size()];
			int i = 0;
			for (final WheelView wheel : mWheels)
			{
				WheelSelection <Object> selection = new WheelSelection <Object>();
				// The wheel's current index, for example 2 for its third row; the payload lookup
				// below uses the same index.
				selection.setSelectedItemIndex(wheel.getCurrentItem());
				selection.setWheelTag(wheel.getTag());

				final WheelViewAdapter adapter = wheel.getViewAdapter();
				// Other adapters leave the object null, and for a StringObjectAdapter an index
				// outside its list also yields null through getItem.
				if (adapter instanceof StringObjectAdapter <?>)
				{
					selection.setObject(((StringObjectAdapter <?>) adapter).getItem(selection.getSelectedItemIndex()));
				}

				selections[i] = selection;
				i++;
			}

			mOnSubmitListener.onSubmit(selections);
		}
	}

	public void setOnSubmitListener(final OnSubmitListener pListener)
	{
		mOnSubmitListener = pListener;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// Draws the inflated layout in place of any drawing of this group's own.
		mLayout.draw(canvas);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
	{
		// Lays mLayout out over the bounds this view was given.
		mLayout.layout(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// mLayout gets the same constraints as this view, and its measured size becomes this
		// view's size.
		mLayout.measure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension(mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// The result tells the framework whether mLayout consumed the event.
		return mLayout.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent event)
	{
		return mLayout.onTrackballEvent(event);
	}

	/**
	 * Pairs a display name with a payload; the name is what a wheel shows, since toString returns
	 * it.
	 */
	public static class StringObjectItem<T>
	{
		/**
		 * Stays 0 until setTag is called.
		 */
		private int	tag;

		private T	object;

		private String	name;

		/**
		 * @param pObject
		 * @param pName
		 */
		public StringObjectItem(final T pObject, final String pName)
		{
			object = pObject;
			name = pName;
		}

		@Override
		public String toString()
		{
			return name;
		}

		/**
		 * @return the object
		 */
		public T getObject()
		{
			return object;
		}

		/**
		 * @param object
		 *            the object to set
		 */
		public void setObject(final T object)
		{
			this.object = object;
		}

		/**
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(final String name)
		{
			this.name = name;
		}

		/**
		 * @return the tag
		 */
		public int getTag()
		{
			return tag;
		}

		/**
		 * @param tag
		 *            the tag to set
		 */
		public void setTag(final int tag)
		{
			this.tag = tag;
		}
	}

	/**
	 * Feeds a list of StringObjectItem to a wheel, showing each item's name and letting onClick
	 * recover the item's payload.
	 */
	public static class StringObjectAdapter<T> extends AbstractWheelTextAdapter
	{

		/**
		 * Stored as given; a null list counts as empty and gives empty text.
		 */
		private final List <StringObjectItem <T>>	mList;

		public StringObjectAdapter(final Context pContext, final List <StringObjectItem <T>> pList)
		{
			super(pContext);

			mList = pList;
			setTextSize(DEFAULT_WHEEL_TEXT_SIZE);
		}

		@Override
		public int getItemsCount()
		{
			return mList != null ? mList.size() : 0;
		}

		@Override
		protected CharSequence getItemText(final int index)
		{
			// String.valueOf uses the item's toString, which returns its name; for a non-null list
			// the index must lie within it.
			return mList != null ? String.valueOf(mList.get(index)) : "";
		}

		public T getItem(final int index)
		{
			// Returns null for a null list, an index outside the list, or a null element at that index.
			final StringObjectItem <T> item = mList != null && index >= 0 && index < mList.size() ? mList.get(index) : null;
			return item != null ? item.getObject() : null;
		}

	}

	/**
	 * onClick calls the array form; the form taking sort options, hardfacts and an apply flag is
	 * not invoked in this class.
	 */
	public static interface OnSubmitListener
	{
		@SuppressWarnings ("unchecked")
		public void onSubmit(WheelSelection[] pSelections);

		public void onSubmit(List <SortItem> sortOptions, List <SSCFilterItemContainer> hardfacts, boolean applyFilter);
	}

	/**
	 * An inner, non-static class, so each instance belongs to a widget; onClick creates them
	 * through its own instance.
	 */
	public class WheelSelection<T>
	{

		private int		selectedItemIndex;

		private T		object;

		private int		wheelId;

		/**
		 * Whatever the wheel's getTag returned at submit time, so the listener can tell wheels
		 * apart.
		 */
		private Object	wheelTag;

		/**
		 * @return the selectedItemIndex
		 */
		public int getSelectedItemIndex()
		{
			return selectedItemIndex;
		}

		/**
		 * @param selectedItemIndex
		 *            the selectedItemIndex to set
		 */
		public void setSelectedItemIndex(final int selectedItemIndex)
		{
			this.selectedItemIndex = selectedItemIndex;
		}

		/**
		 * @return the object
		 */
		public T getObject()
		{
			return object;
		}

		/**
		 * @param object
		 *            the object to set
		 */
		public void setObject(final T object)
		{
			this.object = object;
		}

		/**
		 * @return the wheelTag
		 */
		public Object getWheelTag()
		{
			return wheelTag;
		}

		/**
		 * @param wheel
		 *            the wheelTag to set
		 */
		public void setWheelTag(final Object wheel)
		{
			this.wheelTag = wheel;
		}

	}

}
