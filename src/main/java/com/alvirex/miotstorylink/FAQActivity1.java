/*
 * Shows the FAQ screen, where each of the three question rows opens a dialog titled with the
 * question string and showing the matching answer string. The toolbar's up arrow closes the
 * screen, and finish is overridden so that closing plays the exit animation.
 */
package com.alvirex.miotstorylink;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.alvirex.miotstorylink.util.Tools;

public class FAQActivity1 extends AppCompatActivity {

    Button LeftButton;
    TextView deviceName, deviceDesc, tzCurrentDate, tzCurrentTime;
    Button newTimeset;
    private final String TAG = "FAQ";
    LinearLayout LinearQ1, LinearQ2, LinearQ3, LinearQ4, LinearQ5, LinearQ6, LinearQ7, LinearQ8, LinearQ9, LinearQ10, LinearQ11, LinearQ12, LinearQ13, LinearQ14;
    /**
     * Static, so it outlives this instance and points at whichever FAQ screen was created last.
     */
    static Context mContext;
    private CoordinatorLayout coordinatorScheduleUI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Called before the layout is set, so the entry animation applies to this launch.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_faq1);


        coordinatorScheduleUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityFAQ);
        // Must come after setContentView, because initToolbar looks up the toolbar in the inflated
        // layout.
        initToolbar();

        LinearQ1 = (LinearLayout) findViewById(R.id.LinearQ1);
        LinearQ1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row maps to the string pair with the same number, here Q1 with A1; adding a
                // row needs a new layout id and a matching question and answer pair.
                dlgFaq(getString(R.string.Q1), getString(R.string.A1));
            }
        });
        LinearQ2 = (LinearLayout) findViewById(R.id.LinearQ2);
        LinearQ2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq(getString(R.string.Q2), getString(R.string.A2));
            }
        });
        LinearQ3 = (LinearLayout) findViewById(R.id.LinearQ3);
        LinearQ3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq(getString(R.string.Q3), getString(R.string.A3));
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is available here.
        getSupportActionBar().setTitle(getString(R.string.action_faq));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Tools.setSystemBarColor(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar's up arrow arrives as android.R.id.home and just closes the screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish, so every call to finish, including the up arrow, plays the
        // closing animation.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    void dlgFaq(String title, String strMsg){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new view is inflated for each dialog with no parent, because the dialog takes it over
        // through setView.
        ScrollView LL =(ScrollView)inflater.inflate(R.layout.dlg_faq2, null);
        TextView tvMsg = (TextView) LL.findViewById(R.id.textViewFAQAMsg);
        tvMsg.setText(strMsg);

        final AlertDialog.Builder alert = new AlertDialog.Builder(FAQActivity1.this,R.style.AppThemeAlertDialog);
        alert.setTitle(title);
        alert.setIcon(R.drawable.ic_live_help_gray_24dp);
        alert.setView(LL);
        // The only button just dismisses the dialog; it holds no state, so nothing else needs
        // undoing.
        alert.setPositiveButton(R.string.confirm,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();

    }
}
