// Replacement for the kankan wheel widget library: a wheel adapter that shows each item's text in
// a centred TextView.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter
{
    private static final int TEXT_COLOR       = 0xFF101010;
    private static final int DEFAULT_TEXT_SIZE = 24;
    private static final int PADDING_DP       = 6;

    private final Context mContext;
    private int           mTextSize = DEFAULT_TEXT_SIZE;

    protected AbstractWheelTextAdapter(Context context)
    {
        mContext = context;
    }

    protected abstract CharSequence getItemText(int index);

    /** In sp. */
    public void setTextSize(int textSize)
    {
        mTextSize = textSize;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent)
    {
        // Unlike the kankan library, which returns null for an index outside its items, this
        // replacement never checks the index and passes it straight to getItemText.
        TextView view = convertView instanceof TextView ? (TextView) convertView : null;
        if (view == null)
        {
            view = new TextView(mContext);
            // a TextView that was laid out needs layout params to take new text
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
                        mContext.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        view.setTextColor(TEXT_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        view.setText(getItemText(index));
        return view;
    }
}
