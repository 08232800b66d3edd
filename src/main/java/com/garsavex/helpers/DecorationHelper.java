package com.garsavex.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.android.bestofberlin.R;

/**
 * The {@link DecorationHelper} class helps to process decoration logic for an
 * Android Activity
 *
 */
public class DecorationHelper {

    /**
     * mapping classification to corresponding drawables
     */
    private static final int[] DRAWABLES_CLASSIFICATION = new int[]{
            R.drawable.classification1,
            R.drawable.classification2,
            R.drawable.classification3,
            R.drawable.classification4,
            R.drawable.classification5
    };

    /**
     * mapping price level to corresponding euro drawables
     */
    private static final int[] DRAWABLES_PRICE_LEVEL_EURO = new int[]{
            R.drawable.pricelevel1euro,
            R.drawable.pricelevel2euro,
            R.drawable.pricelevel3euro,
    };

    /**
     * mapping price level to corresponding dollar drawables
     */
    private static final int[] DRAWABLES_PRICE_LEVEL_DOLLAR = new int[]{
            R.drawable.pricelevel1dollar,
            R.drawable.pricelevel2dollar,
            R.drawable.pricelevel3dollar,
    };

    /**
     * mapping price segment to corresponding texts
     */
    private static final int[] TEXTS_PRICE_LEVEL = new int[]{
            R.string.pricelevel1,
            R.string.pricelevel2,
            R.string.pricelevel3,
    };

    /**
     * mapping type to corresponding string resource
     */
    private static final int[] TEXTS_GUIDE_TYPE = new int[]{
            R.string.guide_type_basic,
            R.string.guide_type_premium,
            R.string.guide_type_preview,
            R.string.guide_type_preview,
    };

    /**
     * sets the appropriate decoration for the given classification level.
     *
     * @param imageView   the image view to decorate.
     * @param stringLevel the classification level (1-5).
     */
    public static void decorateClassification(ImageView imageView, String stringLevel) {
        decorateImageSet(DRAWABLES_CLASSIFICATION, imageView, stringLevel);
    }

    /**
     * sets the appropriate decoration for the given price level.
     *
     * @param imageView   the image view to decorate.
     * @param stringLevel the price level (1-3).
     */
    public static void decoratePriceLevelEuro(ImageView imageView, String stringLevel) {
        decorateImageSet(DRAWABLES_PRICE_LEVEL_EURO, imageView, stringLevel);
    }

    /**
     * sets the appropriate decoration for the given price level.
     *
     * @param imageView   the image view to decorate.
     * @param stringLevel the price level (1-3).
     */
    public static void decoratePriceLevelDollar(ImageView imageView, String stringLevel) {
        decorateImageSet(DRAWABLES_PRICE_LEVEL_DOLLAR, imageView, stringLevel);
    }

    /**
     * sets the appropriate decoration for the given price segment.
     *
     * @param textView    the text view to decorate.
     * @param stringLevel the price segment (1-3).
     */
    public static void decoratePriceSegment(TextView textView, String stringLevel) {
        decorateTextSet(TEXTS_PRICE_LEVEL, textView, stringLevel);
    }

    /**
     * sets the appropriate decoration for a given tour length.
     *
     * @param textView the text view to decorate.
     * @param duration tour length in seconds.
     */
    public static void decorateTourLength(Context context, TextView textView, String duration) {
        try {
            int durationTmp = Integer.parseInt(duration);
            final String durationText = buildDurationText(context, durationTmp);

            textView.setText(durationText);
            textView.setVisibility(View.VISIBLE);
        } catch (NumberFormatException nfe) {
            Log.w("garsavex", "value not an integer" + duration);
        } catch (IndexOutOfBoundsException e) {
            Log.w("garsavex", "unkown value <" + duration + ">");
        }

    }

    /**
     * sets the appropriate decoration for a given guide type
     *
     * @param textView  the text view to decorate.
     * @param guideType the guide type
     */
    public static void decorateGuideType(TextView textView, int guideType) {
        // guideType is a 0-based index into TEXTS_GUIDE_TYPE, unlike the 1-based string levels.
        decorateTextSet(TEXTS_GUIDE_TYPE, textView, guideType);
    }

    private static void decorateImageSet(int[] imageSet, ImageView imageView, String stringLevel) {
        try {
            // Levels are 1-based, so "1" selects index 0. Unparsable or out-of-range input is only
            // logged and leaves the view unchanged and its visibility untouched.
            int level = Integer.parseInt(stringLevel) - 1;
            imageView.setImageResource(imageSet[level]);
            imageView.setVisibility(View.VISIBLE);
        } catch (NumberFormatException nfe) {
            Log.w("garsavex", "value not an integer" + stringLevel);
        } catch (IndexOutOfBoundsException e) {
            Log.w("garsavex", "unkown value " + stringLevel);
        }
    }

    private static void decorateTextSet(int[] textSet, TextView textView, String stringLevel) {
        try {
            int level = Integer.parseInt(stringLevel) - 1;
            decorateTextSet(textSet, textView, level);
        } catch (NumberFormatException nfe) {
            Log.w("garsavex", "value not an integer" + stringLevel);
        }
    }

    private static void decorateTextSet(int[] textSet, TextView textView, int level) {
        // Visibility is set before the lookup, so an out-of-range index leaves the view visible
        // with its previous text.
        textView.setVisibility(View.VISIBLE);

        try {
            textView.setText(textSet[level]);
        } catch (IndexOutOfBoundsException e) {
            Log.w("garsavex", "unkown index " + level);
        }
    }

    /**
     * Formats a given number of seconds into a duration string to be displayed.
     *
     * @param seconds number of seconds to generate display string for.
     * @return duration string.
     */
    public static String buildDurationText(Context context, int seconds) {
        String resultText;
        Resources res = context.getResources();
        // Below one hour, minutes are used; below one day, hours; otherwise days. Negative values
        // land in the minutes branch.
        if (seconds < 60 * 60) {
            int unit = R.string.minutes;
            double minutes = seconds / 60.0;
            // The singular unit is used only for exactly one unit, e.g. 60 seconds gives "1
            // minute".
            if (minutes == 1) {
                unit = R.string.minute;
            }

            // Whole units print without decimals, e.g. 120 gives "2 minutes" and 90 gives "1.5
            // minutes". %.1f uses the default locale's decimal separator.
            if (seconds % 60 == 0) {
                resultText = String.format("%d %s", seconds / 60,
                        res.getString(unit));
            } else {
                resultText = String.format("%.1f %s", seconds / 60.0,
                        res.getString(unit));
            }
        } else if (seconds < 60 * 60 * 24) {
            int unit = R.string.hours;
            double hours = seconds / (60.0 * 60.0);
            if (hours == 1) {
                unit = R.string.hour;
            }

            // For example, 3600 gives "1 hour", 5400 gives "1.5 hours" and 86400 gives "1 day".
            if (seconds % (60 * 60) == 0) {
                resultText = String.format("%d %s", seconds / (60 * 60),
                        res.getString(unit));
            } else {
                resultText = String.format("%.1f %s", seconds / (60.0 * 60.0),
                        res.getString(unit));
            }

        } else {
            int unit = R.string.days;
            double days = seconds / (60.0 * 60.0 * 24.0);
            if (days == 1) {
                unit = R.string.day;
            }

            if (seconds % (60 * 60 * 24) == 0) {
                resultText = String.format("%d %s", seconds / (60 * 60 * 24),
                        res.getString(unit));
            } else {
                resultText = String.format("%.1f %s",
                        seconds / (60.0 * 60.0 * 24.0), res.getString(unit));
            }
        }
        return resultText;
    }
}
