/*
 * Binds the flat MTP object list to list rows, each with a name, creation date, selection checkbox
 * and thumbnail. Row views are recycled through an ObjectItemViewHolder kept as the view's tag.
 * The listeners made for a new row read the object from the checkbox tag, which every bind
 * updates, so they act on the object currently shown. Checkbox clicks update the object's mark and
 * MtpInterface's selection count, then run onSelectionChanged; other clicks on the row open the
 * image viewer. Each bind also hands the row's checkbox and image view to the object, so
 * SelectionManager and ThumbnailUpdater can update them in place.
 */
package com.sybenex.mtpexplorer;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ObjectArrayAdapter extends ArrayAdapter<ObjectInterface> {

    /**
     * Run after every checkbox toggle, once the counter in MtpInterface has changed.
     */
    private Runnable onSelectionChanged;

    public ObjectArrayAdapter(Context context, int resource, List<ObjectInterface> objects, Runnable onSelectionChanged) {
        super(context, resource, objects);
        this.onSelectionChanged = onSelectionChanged;
    }

    @Override
    public long getItemId(int position) {
        // The MTP object handle serves as the stable row id.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ObjectInterface object = getItem(position);
        ObjectItemViewHolder objectItemViewHolder;

        // A new row is inflated, its views cached in a holder and its listeners attached once; a
        // recycled row is only rebound below.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.object_list_item, null);

            TextView objectName = convertView.findViewById(R.id.object_name);
            TextView objectDateCreated = convertView.findViewById(R.id.object_date_created);
            CheckBox objectSelected = convertView.findViewById(R.id.object_selected);
            ImageView objectThumbnail = convertView.findViewById(R.id.object_thumbnail);

            objectItemViewHolder = new ObjectItemViewHolder();
            objectItemViewHolder.name = objectName;
            objectItemViewHolder.dateCreated = objectDateCreated;
            objectItemViewHolder.selected = objectSelected;
            objectItemViewHolder.thumbnail = objectThumbnail;

            convertView.setTag(objectItemViewHolder);

            View.OnClickListener changeSelection = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the checkbox has already toggled it, while a click passed from
                    // any other view toggles it here first.
                    if (v != objectSelected) {
                        objectSelected.setChecked(!objectSelected.isChecked());
                    }
                    ObjectInterface object = (ObjectInterface)objectSelected.getTag();
                    object.setMarked(objectSelected.isChecked());

                    if (object.isMarked()) {
                        MtpInterface.getInstance().selectedObject();
                    }
                    else {
                        MtpInterface.getInstance().unselectedObject();
                    }
                    onSelectionChanged.run();
                }
            };
            View.OnClickListener viewImage = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObjectInterface object = (ObjectInterface)objectSelected.getTag();
                    // The viewer activity picks the object up from ApplicationState, since the
                    // intent carries no extras.
                    ApplicationState.getInstance().selectedObject = object;
                    Intent intent = new Intent(getContext(), ImageViewActivity.class);
                    getContext().startActivity(intent);
                }
            };
            objectSelected.setOnClickListener(changeSelection);
            convertView.setOnClickListener(viewImage);
            objectThumbnail.setOnClickListener(viewImage);
        }
        else {
            objectItemViewHolder = (ObjectItemViewHolder)convertView.getTag();
        }
        objectItemViewHolder.name.setText(object.getName());
        objectItemViewHolder.dateCreated.setText(object.getDateCreatedString(getContext()));
        objectItemViewHolder.selected.setText("");
        objectItemViewHolder.selected.setChecked(object.isMarked());
        // Must be set on every bind: both listeners read the object from this tag, and a recycled
        // row may now show a different object.
        objectItemViewHolder.selected.setTag(object);

        if (object.getThumbnail() != null) {
            objectItemViewHolder.thumbnail.setImageBitmap(object.getThumbnail());
        }
        else {
            // A recycled row shows no thumbnail until this object's one is loaded.
            objectItemViewHolder.thumbnail.setImageDrawable(null);
        }
        // An object keeps these views even after the row is recycled for another object.
        object.setCheckBox(objectItemViewHolder.selected);
        object.setImageView(objectItemViewHolder.thumbnail);

        return convertView;
    }
}
