package com.sybenex.mtpexplorer;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists USB devices by product name (UsbDeviceInterface.toString).
 */
public class UsbDeviceArrayAdapter extends ArrayAdapter<UsbDeviceInterface> {

    public UsbDeviceArrayAdapter(Context context, int resource, List<UsbDeviceInterface> objects) {
        super(context, resource, objects);
    }

    /**
     * The USB device id serves as the row id, which MainActivity hands to MtpInterface.openDevice.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }
}
