/*
 * Holds the four views of one list row, stored as the row's tag so recycled rows skip the view
 * lookups.
 */
package com.sybenex.mtpexplorer;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ObjectItemViewHolder {
    public TextView name = null;
    public TextView dateCreated = null;
    public CheckBox selected = null;
    public ImageView thumbnail = null;
}
