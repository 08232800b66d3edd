/*
 * A Gallery that plays a bounce animation when a fling pushes past the first or last item, and
 * that can step one item forward or back. Each constructor reads the touch slop and loads the left
 * and right bounce animations. onFling only runs the bounce check and returns false; it does not
 * call Gallery's own fling handling. mMaxVelocity is 0 until setMaxVelocity is called.
 */
package com.garsavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Gallery;

import com.garsavex.android.bestofberlin.R;

public class OverscrollGallery extends Gallery {
   /**
    * Multiplier on touch slop that gives the minimum fling speed for a bounce; with a slop of 16
    * the threshold is 640.
    */
   private static final int SWIPE_THRESHOLD = 40;
   private Animation mBounceLeft;
   private Animation mBounceRight;
   private float mMaxVelocity;
   private int touchSlop ;
   public OverscrollGallery(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      touchSlop = ViewConfiguration.getTouchSlop();
      mBounceLeft = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_left);
      mBounceRight = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_right);
   }

   public OverscrollGallery(Context context, AttributeSet attrs) {
      super(context, attrs);
      touchSlop = ViewConfiguration.getTouchSlop();
      mBounceLeft = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_left);
      mBounceRight = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_right);
   }

   public OverscrollGallery(Context context) {
      super(context);
      touchSlop = ViewConfiguration.getTouchSlop();
      mBounceLeft = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_left);
      mBounceRight = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_right);
   }

   public void setMaxVelocity(float maxVelocity) {
      this.mMaxVelocity= maxVelocity;
   }

   /**
    * Does nothing on the last item, so the position never goes past getCount() - 1; the same holds
    * for an empty gallery.
    */
   public void animateToNext() {
      if (this.getSelectedItemPosition() < (this.getCount() - 1)) {
         this.setSelection(this.getSelectedItemPosition() + 1);
      }
   }

   /**
    * Does nothing at position 0, so the position never goes below zero.
    */
   public void animateToPrev() {
      if (this.getSelectedItemPosition() > 0) {
         this.setSelection(this.getSelectedItemPosition() - 1);
      }
   }


   /* (non-Javadoc)
    * @see android.widget.Gallery#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
    */
   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	   this.bounceOnOverscroll(velocityX);
	   if(velocityX > this.mMaxVelocity){
		   velocityX = this.mMaxVelocity;
	   }
	   if(velocityX < this.mMaxVelocity * -1){
		   velocityX = this.mMaxVelocity * -1 ;
	   }
	   return false;
   }

   /**
    * Plays a bounce animation when flinging past the first or last item.
    * @return true if an animation was started
    */
   protected boolean bounceOnOverscroll(float velocityX) {
      // Bounces only when the adapter holds at least two items, and the adapter must already be
      // set. With one item neither edge check runs.
      if (this.getAdapter().getCount() >= 2) {
    	  // A positive velocityX is a rightward fling, toward earlier items, so at position 0
    	  // there is nothing to show and the left bounce plays instead. The else branch mirrors
    	  // this for a leftward fling on the last item.
    	  if(velocityX > touchSlop * SWIPE_THRESHOLD && this.getSelectedItemPosition() == 0){
    		  this.getSelectedView().startAnimation(mBounceLeft);
    		  return true;
    	  }
    	  else if(velocityX < -touchSlop * SWIPE_THRESHOLD && this.getSelectedItemPosition() == (this.getCount() - 1)) {
    		  this.getSelectedView().startAnimation(mBounceRight);
    		  return true;
    	  }
      }
      return false;
   }

}
