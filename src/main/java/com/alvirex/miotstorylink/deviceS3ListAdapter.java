/*
 * Builds rows for a list of bridge devices, each showing the gateway icon, the device name, the
 * BLE MAC and an online or offline label. Each row stores its position as a tag on the icon and
 * the row area. One shared listener reads that tag back, looks up the tapped item in the caller's
 * list and hands it to the activity.
 */
package com.alvirex.miotstorylink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for S3 bridge devices. It always uses the bridge row layout and ignores the dark-mode
 * flag. A tap connects through ConnectS3ListDevice, which needs the context to be an SMainActivity.
 */
public class deviceS3ListAdapter extends BaseAdapter {
    Context context;
    ArrayList<deviceListItem> deviceList;

    boolean Dl_IsWhiteControlBack = true;

    public deviceS3ListAdapter(Context context, ArrayList<deviceListItem> list, boolean IsDarkMode) {
        this.context = context;
        this.deviceList = list;
        this.Dl_IsWhiteControlBack = IsDarkMode;
    }
    @Override
    public int getCount() {
        return deviceList.size();
    }
    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * The tag holds the position set by the most recent getView for that row, and it indexes
     * straight into the caller's list.
     */
    private View.OnClickListener tvSlNoViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            deviceListItem item = deviceList.get(pos);
            ((SMainActivity)context).ConnectS3ListDevice(item);
        }

    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final deviceListItem Item = deviceList.get(position);
        View deviceRow = null;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            deviceRow = inflater.inflate(R.layout.list_row_registered_device_bridge,null);
        } else {
            deviceRow = convertView;
        }

        LinearLayout slDeviceItem = (LinearLayout)deviceRow.findViewById(R.id.selectItemLayout);
        ImageView slDeviceLocal = (ImageView)deviceRow.findViewById(R.id.DeviceIcon);

        TextView slDeviceName = (TextView)deviceRow.findViewById(R.id.label1);
        TextView slDeviceMac = (TextView)deviceRow.findViewById(R.id.labelsub1);
        TextView slDeviceMac2 = (TextView)deviceRow.findViewById(R.id.labelsub2);

        slDeviceLocal.setImageResource(R.drawable.device_sap_s3_ble_gateway);
        // A local value of 1 shows the offline label, and anything else, including the default 0,
        // shows the online one. Both cases show the same name and MAC, and the trailing two spaces
        // are part of the label text.
        if (Item.getDeviceLocal() == 1) {
            slDeviceMac2.setText(Item.getble_mac());
            slDeviceName.setText(Item.getDeviceName());
            slDeviceMac.setText(context.getString(R.string.csLabel_offlineMode) + "  ");
        } else {
            slDeviceName.setText(Item.getDeviceName());
            slDeviceMac2.setText(Item.getble_mac());
            slDeviceMac.setText(context.getString(R.string.csLabel_onlineMode)+"  ");
        }
        // Tags are rewritten on every call because a recycled row may have shown a different
        // position before.
        slDeviceLocal.setTag(position);
        slDeviceLocal.setOnClickListener(tvSlNoViewClickListener);
        slDeviceItem.setTag(position);
        slDeviceItem.setOnClickListener(tvSlNoViewClickListener);

        return deviceRow;
    }
}
