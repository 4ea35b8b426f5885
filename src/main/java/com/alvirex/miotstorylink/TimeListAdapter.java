/*
 * Builds list rows for timer entries from a list of TimeListItem, using one of three row layouts
 * picked by the layout number given to the constructor. getView reads each item's week bitmask
 * once and drives the whole row from it. Bits 0 to 6 show the day buttons, and UseStart and
 * UseClose choose between a time and a stopped label, each with its own colour. In layout 2,
 * NotUseRepeat chooses between the one-shot and repeat forms. The title depends on the public
 * deviceType field, which callers can set after construction, and on the item's SM value and title
 * name.
 */
package com.alvirex.miotstorylink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirex.miotstorylink.SAP_S1.TimeListItem;

import java.util.ArrayList;

public class TimeListAdapter  extends BaseAdapter {
    /**
     * This is the caller's list itself, not a copy; getCount, getItem and getView all index into
     * it, so positions must stay within its current size.
     */
    ArrayList<TimeListItem> TList;
    Context context;
    /**
     * Row layout selector: 1 and 2 each pick their own layout and their own section of getView,
     * and any other value uses the default layout.
     */
    int m_iLayout = 0;
    /**
     * Day bits 0x01 to 0x40 run Sunday to Saturday, in the order of the buttons looked up in
     * getView; several can be set at once, e.g. 0x03 marks Sunday and Monday.
     */
    public static final int W0 = 0x01; //S
    public static final int W1 = 0x02; //M
    public static final int W2 = 0x04; //T
    public static final int W3 = 0x08; //W
    public static final int W4 = 0x10; //T
    public static final int W5 = 0x20; //F
    public static final int W6 = 0x40; //S
    /**
     * These flag bits sit above the day bits in the same week value; 0x0080 enables the start time
     * and 0x0100 the close time.
     */
    public static final int UseStart = 0x0080;
    public static final int UseClose = 0x0100;
    /**
     * Only layout 2 tests this bit; when it is set, the entry is shown as one-shot with alarm
     * icons.
     */
    public static final int NotUseRepeat = 0x0200;
    /**
     * Read on every getView: 1 uses the item's title or a numbered relay fallback, and any other
     * value shows a relay or mood label chosen from SM.
     */
    public int deviceType= 0;
    public TimeListAdapter(Context context, ArrayList<TimeListItem> list, int iLayout) {
        this.context = context;
        this.TList = list;
        this.m_iLayout = iLayout;
    }
    @Override
    public int getCount() {
        return TList.size();
    }

    @Override
    public Object getItem(int position) {
        return TList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TimeListItem Item = TList.get(position);
        View tlistRow = null;
        // A recycled convertView skips inflation, so every view the code below looks up must
        // already exist in it; rows from this adapter come from the layout that m_iLayout picks.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (m_iLayout) {
                case 1:
                    tlistRow = inflater.inflate(R.layout.tlist1_row, null);
                    break;
                case 2:
                    tlistRow = inflater.inflate(R.layout.tlist2_row, null);
                    break;
                default :
                    tlistRow = inflater.inflate(R.layout.tlist_row, null);
                    break;
            }
        } else {
            tlistRow = convertView;
        }

        TextView ListTitle  = (TextView)tlistRow.findViewById(R.id.TitleQ1);
        TextView txtTimeOp = (TextView)tlistRow.findViewById(R.id.txtTimeInfo);
        TextView txtTimeSInfo = (TextView)tlistRow.findViewById(R.id.txtTimeInfo2);
        TextView txtTimeInfo3 = (TextView)tlistRow.findViewById(R.id.txtTimeInfo3);
        TextView txtTimeInfo4 = (TextView)tlistRow.findViewById(R.id.txtTimeInfo4);
        ImageView txtTimeOpIcon = (ImageView)tlistRow.findViewById(R.id.iconTimeOperation);
        Button btnSun = (Button)tlistRow.findViewById(R.id.btnS);
        Button btnMon = (Button)tlistRow.findViewById(R.id.btnM);
        Button btnTue = (Button)tlistRow.findViewById(R.id.btnTU);
        Button btnWe = (Button)tlistRow.findViewById(R.id.btnW);
        Button btnTh = (Button)tlistRow.findViewById(R.id.btnTH);
        Button btnFri = (Button)tlistRow.findViewById(R.id.btnF);
        Button btnSat = (Button)tlistRow.findViewById(R.id.btnSA);
        // All seven day buttons start hidden because a recycled row keeps the visibility set for
        // its previous item; the week bits at the end reveal only the days that are set.
        btnSun.setVisibility(View.GONE);
        btnMon.setVisibility(View.GONE);
        btnTue.setVisibility(View.GONE);
        btnWe.setVisibility(View.GONE);
        btnTh.setVisibility(View.GONE);
        btnFri.setVisibility(View.GONE);
        btnSat.setVisibility(View.GONE);
        // Rows are numbered from 1, so position 0 shows "1.".
        String qCount = String.format("%s", position + 1);
        String titleText = "";

        if(deviceType == 1) {
            // A null or empty title name falls back to a relay label picked by the low three bits
            // of SM: 0 gives Relay1, 1 gives Relay2, and any of 2 to 7 gives Relay3. For example,
            // SM 0x09 masks to 1 and shows Relay2.
            if(Item.getTitleName() == null) {
                switch(Item.getSM() & 0x07) {
                    case 0 : titleText = context.getString(R.string.Relay1);break;
                    case 1 : titleText = context.getString(R.string.Relay2);break;
                    default : titleText = context.getString(R.string.Relay3);break;
                }
            } else if(Item.getTitleName().isEmpty()) {
                switch(Item.getSM() & 0x07) {
                    case 0 : titleText = context.getString(R.string.Relay1);break;
                    case 1 : titleText = context.getString(R.string.Relay2);break;
                    default : titleText = context.getString(R.string.Relay3);break;
                }
            } else {
                // A non-empty title name is shown unchanged, whatever SM holds.
                titleText = Item.getTitleName();
            }
        } else {
            // Only the masked value 1 gives the Relay label; 0 and 2 to 7 all show Mood.
            int v = Item.getSM() & 0x07;
            if (v == 1)
                titleText = context.getString(R.string.Relay);
            else
                titleText = context.getString(R.string.Mood);
        }

        txtTimeOp.setText(titleText);
        ListTitle.setText(qCount + ".");

        int v = Item.getWeek();

        // Layout 1 always presents a repeating schedule: it never tests NotUseRepeat and always
        // shows the repeat icon.
        if(m_iLayout == 1) {
            // The leading space is part of the label text; the close label below rebuilds txt from
            // scratch instead of appending to it.
            String txt = " ";
            if ((v & UseStart) > 0) {
                txt += (context.getString(R.string.StartTimeRepeat) + " " + Item.getsSart_time());
                txtTimeSInfo.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                txt += (context.getString(R.string.StartTimeRepeat) + " " + context.getString(R.string.Stoped));
                txtTimeSInfo.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
            }
            txtTimeSInfo.setText(txt);
            if ((v & UseClose) > 0) {
                txt = " " + context.getString(R.string.CloseTimeRepeate) + " " + Item.getsClose_time();
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                txt = " " + context.getString(R.string.CloseTimeRepeate) + " " + context.getString(R.string.Stoped);
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
            }
            txtTimeInfo4.setText(txt);

            txtTimeOpIcon.setImageResource(R.drawable.ic_repeat_time_black_36dp);
            txtTimeInfo3.setText("  |  ");

            // These four range views are looked up only in layouts 1 and 2; the default layout
            // never touches them.
            TextView txtTimeOp0 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo0);
            TextView txtTimeOp1 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo1);
            TextView txtTimeOp2 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo2);
            TextView txtTimeOp3 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo3);

            txtTimeOp1.setText(Item.getsSart_Rh());
            txtTimeOp3.setText(Item.getsClose_Rh());

            // Both hour strings go through Integer.parseInt, so a null or non-numeric value throws
            // NumberFormatException. The range shows when close minus start is under 1439: close
            // 600 and start 480 differ by 120 and show it, while close 1439 and start 0 differ by
            // 1439 and hide it.
            if(Integer.parseInt(Item.getsClose_h()) - Integer.parseInt(Item.getsSart_h()) < 1439) {
                txtTimeOp0.setVisibility(View.VISIBLE);
                txtTimeOp1.setVisibility(View.VISIBLE);
                txtTimeOp2.setVisibility(View.VISIBLE);
                txtTimeOp3.setVisibility(View.VISIBLE);
            } else {
                txtTimeOp0.setVisibility(View.GONE);
                txtTimeOp1.setVisibility(View.GONE);
                txtTimeOp2.setVisibility(View.GONE);
                txtTimeOp3.setVisibility(View.GONE);
            }
        } else if(m_iLayout == 2) {
            String txt = " ";
            boolean bStartTimeEnable = false;
            boolean bCloseTimeEnable = false;
            // One-shot entries use the OnTime and OffTime wording and colour each label by its own
            // enable flag.
            if((v & NotUseRepeat) > 0) {//Once
                 txtTimeOpIcon.setImageResource(R.drawable.ic_alarm_on_black_36dp);
                if ((v & UseStart) > 0) {
                    bStartTimeEnable = true;
                    txt += (context.getString(R.string.OnTime) + " " + Item.getsSart_time());
                    txtTimeSInfo.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    txt += (context.getString(R.string.OnTime) + " " + context.getString(R.string.Stoped));
                    txtTimeSInfo.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
                }
                txtTimeSInfo.setText(txt);
                if ((v & UseClose) > 0) {
                    bCloseTimeEnable = true;
                    txt = " " + context.getString(R.string.OffTime) + " " + Item.getsClose_time();
                    txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    txt = " " + context.getString(R.string.OffTime) + " " + context.getString(R.string.Stoped);
                    txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
                }
                txtTimeInfo4.setText(txt);
                // The icon shows alarm-off only when neither start nor close is enabled; either
                // one alone is enough for alarm-on.
                if(!bStartTimeEnable && !bCloseTimeEnable)
                    txtTimeOpIcon.setImageResource(R.drawable.ic_alarm_off_black_36dp);
                else
                    txtTimeOpIcon.setImageResource(R.drawable.ic_alarm_on_black_36dp);
            } else { // repeat
                // Repeat entries skip the UseStart and UseClose checks and show both times in the
                // primary colour, so the stopped label never appears here.
                txtTimeOpIcon.setImageResource(R.drawable.ic_repeat_time_black_36dp);
                txt = " " + context.getString(R.string.StartTimeRepeat)+" "+Item.getsSart_time();
                txtTimeSInfo.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                txtTimeSInfo.setText(txt);
                txt = " " + context.getString(R.string.CloseTimeRepeate) + " " + Item.getsClose_time();
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                txtTimeInfo4.setText(txt);
            }

            txtTimeInfo3.setText("  |  ");
            TextView txtTimeOp0 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo0);
            TextView txtTimeOp1 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo1);
            TextView txtTimeOp2 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo2);
            TextView txtTimeOp3 = (TextView)tlistRow.findViewById(R.id.txtTimeOpInfo3);

            txtTimeOp1.setText(Item.getsSart_Rh());
            txtTimeOp3.setText(Item.getsClose_Rh());

            if(Integer.parseInt(Item.getsClose_h()) - Integer.parseInt(Item.getsSart_h()) < 1439) {
                txtTimeOp0.setVisibility(View.VISIBLE);
                txtTimeOp1.setVisibility(View.VISIBLE);
                txtTimeOp2.setVisibility(View.VISIBLE);
                txtTimeOp3.setVisibility(View.VISIBLE);
            } else {
                txtTimeOp0.setVisibility(View.GONE);
                txtTimeOp1.setVisibility(View.GONE);
                txtTimeOp2.setVisibility(View.GONE);
                txtTimeOp3.setVisibility(View.GONE);
            }
        } else {
            // The default layout has no repeat form and no range views; each label follows its own
            // flag, and the icon is alarm-off only when both flags are clear.
            boolean bStartTimeEnable = false;
            boolean bCloseTimeEnable = false;
            String txt = " ";
            if ((v & UseStart) > 0) {
                bStartTimeEnable = true;
                txt += (context.getString(R.string.OnTime) + " " + Item.getsSart_time());
                txtTimeSInfo.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                txt += (context.getString(R.string.OnTime) + " " + context.getString(R.string.Stoped));
                txtTimeSInfo.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
            }
            txtTimeSInfo.setText(txt);
            if ((v & UseClose) > 0) {
                bCloseTimeEnable = true;
                txt = " " + context.getString(R.string.OffTime) + " " + Item.getsClose_time();
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                txt = " " + context.getString(R.string.OffTime) + " " + context.getString(R.string.Stoped);
                txtTimeInfo4.setTextColor(context.getResources().getColor(R.color.colorTextBlackDim2));
            }
            txtTimeInfo4.setText(txt);

            if(!bStartTimeEnable && !bCloseTimeEnable)
                txtTimeOpIcon.setImageResource(R.drawable.ic_alarm_off_black_36dp);
            else
                txtTimeOpIcon.setImageResource(R.drawable.ic_alarm_on_black_36dp);
            txtTimeInfo3.setText("  |  ");
        }

        // Each set day bit reveals its button. For example, a week value of 0x0183 shows Sunday
        // and Monday and, in the label code above, also enables both times.
        if((v & W0) > 0) {
            btnSun.setVisibility(View.VISIBLE);
        }
        if((v & W1) > 0) {
            btnMon.setVisibility(View.VISIBLE);
        }

        if((v & W2) > 0) {
            btnTue.setVisibility(View.VISIBLE);
        }
        if((v & W3) > 0) {
            btnWe.setVisibility(View.VISIBLE);
        }
        if((v & W4) > 0) {
            btnTh.setVisibility(View.VISIBLE);
        }
        if((v & W5) > 0) {
            btnFri.setVisibility(View.VISIBLE);
        }
        if((v & W6) > 0) {
            btnSat.setVisibility(View.VISIBLE);
        }
        return tlistRow;
    }
}
