// Replacement for the kankan wheel widget library: what a wheel shows.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter
{
    int getItemsCount();

    /** The view of one item; convertView, when not null, is an earlier view to reuse. */
    View getItem(int index, View convertView, ViewGroup parent);
}
