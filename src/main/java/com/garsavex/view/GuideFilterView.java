/*
 * Supplies a filter's distance choices: four upper limits in metres and one open-ended entry.
 */
package com.garsavex.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class GuideFilterView extends SSCFilterView {

    public GuideFilterView(Context p_context) {
        super(p_context);
    }

    public GuideFilterView(Context p_context, AttributeSet p_attrSet) {
        super(p_context, p_attrSet);
    }

    public GuideFilterView(Context p_context, AttributeSet p_attrSet,
            int p_defStyle) {
        super(p_context, p_attrSet, p_defStyle);
    }

    @Override
    protected void getDistanceItems() {
        // Builds a new list on each call, replacing any earlier one, and keeps the entries in
        // ascending order of limit.
        this.mDistanceItems = new ArrayList<DistanceValue>();

        this.mDistanceItems.add(new DistanceValue(5 * 1000, "<5km"));
        this.mDistanceItems.add(new DistanceValue(50 * 1000, "<50km"));
        this.mDistanceItems.add(new DistanceValue(100 * 1000, "<100km"));
        this.mDistanceItems.add(new DistanceValue(200 * 1000, "<200km"));
        // -1 stands for the open-ended last entry beyond 200 km, since it has no upper limit.
        this.mDistanceItems.add(new DistanceValue(-1, ">200km"));
    }
}
