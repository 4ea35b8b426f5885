/*
 * Builds rows for registered devices and sends taps to the hosting SMainActivity. getView picks a
 * light or dark row layout from the constructor flag, fills the icon and labels by device type,
 * and stores the row position as a tag on the tappable views. Two shared listeners read that tag
 * back to find the item. The icon and row area connect to the device, while the menu button opens
 * an options sheet only when the activity's version check returns 1.
 */
package com.alvirex.miotstorylink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class deviceListAdapter extends BaseAdapter {
    Context context;
    ArrayList<deviceListItem> deviceList;

    /**
     * True selects list_row_registered_device and false the dark layout; the constructor stores
     * its IsDarkMode argument here exactly as given.
     */
    boolean Dl_IsWhiteControlBack=true;

    public deviceListAdapter(Context context, ArrayList<deviceListItem> list, boolean IsDarkMode) {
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
     * One listener instance serves every row, and the position tag set in getView picks the item.
     * The context must be an SMainActivity, or the cast throws ClassCastException.
     */
    private View.OnClickListener tvSlNoViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            deviceListItem item = deviceList.get(pos);
            ((SMainActivity)context).ConnectListDevice(item);
        }

    };
    private View.OnClickListener MenuExViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            deviceListItem item = deviceList.get(pos);
            // Any CheckVersion result other than 1 makes the tap do nothing.
            if(((SMainActivity)context).CheckVersion(item) == 1) {
                ((SMainActivity)context).showBottomSheetOptionList(item);
            }
        }

    };
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final deviceListItem Item = deviceList.get(position);
        View deviceRow = null;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(Dl_IsWhiteControlBack)
                deviceRow = inflater.inflate(R.layout.list_row_registered_device,null);
            else
                deviceRow = inflater.inflate(R.layout.list_row_registered_device_dark,null);
        } else {
            deviceRow = convertView;
        }

        LinearLayout slDeviceItem = (LinearLayout)deviceRow.findViewById(R.id.selectItemLayout);
        ImageView slDeviceLocal = (ImageView)deviceRow.findViewById(R.id.DeviceIcon);
        ImageView slDeviceConn = (ImageView)deviceRow.findViewById(R.id.ConnectionIcon);

        ImageView slDeviceME = (ImageView)deviceRow.findViewById(R.id.LinkedIcon);
        // Both status icons start hidden so a recycled row does not keep the previous device's
        // state; only the type 1 branch ever makes the connection icon visible again.
        slDeviceConn.setVisibility(View.GONE);
        slDeviceME.setVisibility(View.GONE);

        TextView slDeviceName = (TextView)deviceRow.findViewById(R.id.label1);
        TextView slDeviceMac = (TextView)deviceRow.findViewById(R.id.labelsub1);
        TextView slDeviceMac2 = (TextView)deviceRow.findViewById(R.id.labelsub2);

        // Types 0, 1 and 2 each set the icon and labels; any other type matches no branch, so the
        // row keeps whatever its inflated or recycled layout already held.
        if(Item.getDeviceType() == 0) {
            slDeviceLocal.setImageResource(R.drawable.device_sap_s1);
            slDeviceName.setText(Item.getDeviceName());
            slDeviceMac2.setText("");
            if (Item.getDeviceLocal() == 1) {
                slDeviceMac.setText(context.getString(R.string.csLabel_offlineMode));
                slDeviceConn.setVisibility(View.GONE);
            } else {
                slDeviceMac.setText(context.getString(R.string.csLabel_onlineMode));
            }
            // A DeviceME value of 1 hides the linked icon; any other value, including the default
            // 0, shows it.
            if (Item.getDeviceME() == 1)
                slDeviceME.setVisibility(View.GONE);
            else
                slDeviceME.setVisibility(View.VISIBLE);
        } else if(Item.getDeviceType() == 2) {//s3
            slDeviceLocal.setImageResource(R.drawable.device_sap_s3_ble_gateway);
            if (Item.getDeviceLocal() == 1) {
                slDeviceMac2.setText(Item.getble_mac());
                slDeviceName.setText(Item.getDeviceName());
                slDeviceMac.setText(context.getString(R.string.csLabel_offlineMode) + "  ");
                slDeviceConn.setVisibility(View.GONE);
            } else {
                slDeviceName.setText(Item.getDeviceName());
                slDeviceMac2.setText(Item.getble_mac());
                slDeviceMac.setText(context.getString(R.string.csLabel_onlineMode)+"  ");
            }
            if (Item.getDeviceME() == 1)
                slDeviceME.setVisibility(View.GONE);
            else
                slDeviceME.setVisibility(View.VISIBLE);
        } else if(Item.getDeviceType() == 1) { //Smart Switch
            int swCount = Item.getsw_count();

            slDeviceName.setText(Item.getDeviceName());
            slDeviceMac2.setText(Item.getble_mac());
            // A count of 1 or 2 picks the matching icon and label; any other count, including 0,
            // gets the three-switch icon and text.
            if(swCount == 1) {
                slDeviceLocal.setImageResource(R.drawable.deivce_sap_sw1_ble);
                slDeviceMac.setText("1 "+ context.getString(R.string.SmartSwitchModel_SW) + "  ");
            } else if(swCount == 2) {
                slDeviceLocal.setImageResource(R.drawable.deivce_sap_sw2_ble);
                slDeviceMac.setText("2 "+ context.getString(R.string.SmartSwitchModel_SW) + "  ");
            } else {
                slDeviceLocal.setImageResource(R.drawable.deivce_sap_sw3_ble);
                slDeviceMac.setText("3 "+ context.getString(R.string.SmartSwitchModel_SW) + "  ");
            }
            if (Item.getDeviceLocal() == 1)
                slDeviceConn.setVisibility(View.GONE);
            else
                slDeviceConn.setVisibility(View.VISIBLE);
            if (Item.getDeviceME() == 1)
                slDeviceME.setVisibility(View.GONE);
            else
                slDeviceME.setVisibility(View.VISIBLE);
        }

        // Tags are reset on every call because recycled rows move between positions, and the
        // listeners rely on the tag matching the item now shown.
        slDeviceLocal.setTag(position);
        slDeviceLocal.setOnClickListener(tvSlNoViewClickListener);
        slDeviceItem.setTag(position);
        slDeviceItem.setOnClickListener(tvSlNoViewClickListener);

        ImageButton imgTS = (ImageButton)deviceRow.findViewById(R.id.imgExMenu);
        imgTS.setTag(position);
        imgTS.setOnClickListener(MenuExViewClickListener);

        return deviceRow;
    }
}
