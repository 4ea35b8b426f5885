/*
 * Shows a help screen of fourteen tappable question rows, and tapping a row opens a dialog titled
 * with that question and showing the matching answer. onCreate inflates the layout, sets up the
 * toolbar through initToolbar, then wires each LinearQn row to dlgFaq with its Qn and An string
 * resources. The toolbar's up arrow ends the screen through finish, which is overridden so that
 * this exit path plays the closing transition. The static mContext is shared at class level and
 * points at whichever instance was created last.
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

public class FAQActivity2 extends AppCompatActivity {

    private static final String TAG = "FAQ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because mContext is static, each new instance of this activity overwrites the value left
        // by any earlier one.
        mContext = this;

        // Runs before the layout is set and plays the opening animation pair; finish plays the
        // matching end pair when the screen closes.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_faq2);

        coordinatorScheduleUI = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutActivityFAQ);

        // Must come after setContentView, because initToolbar looks up R.id.toolbar in the
        // inflated layout and would get null before it.
        initToolbar();

        // Rows pair by index: row n passes R.string.Qn as the dialog title and R.string.An as its
        // body. Adding a question therefore needs a row id in activity_faq2 plus both string
        // resources.
        LinearQ1 = (LinearLayout)  findViewById(R.id.LinearQ1);
        LinearQ1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strings are fetched when the row is tapped, so the dialog shows the text for
                // the locale active at that moment.
                dlgFaq( getString(R.string.Q1), getString(R.string.A1) );
            }
        });

        LinearQ2 = (LinearLayout)  findViewById(R.id.LinearQ2);
        LinearQ2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q2), getString(R.string.A2) );
            }
        });

        LinearQ3 = (LinearLayout)  findViewById(R.id.LinearQ3);
        LinearQ3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q3), getString(R.string.A3) );
            }
        });

        LinearQ4 = (LinearLayout)  findViewById(R.id.LinearQ4);
        LinearQ4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q4), getString(R.string.A4) );
            }
        });

        LinearQ5 = (LinearLayout)  findViewById(R.id.LinearQ5);
        LinearQ5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q5), getString(R.string.A5) );
            }
        });

        LinearQ6 = (LinearLayout)  findViewById(R.id.LinearQ6);
        LinearQ6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q6), getString(R.string.A6) );
            }
        });

        LinearQ7 = (LinearLayout)  findViewById(R.id.LinearQ7);
        LinearQ7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q7), getString(R.string.A7) );
            }
        });

        LinearQ8 = (LinearLayout)  findViewById(R.id.LinearQ8);
        LinearQ8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q8), getString(R.string.A8) );
            }
        });

        LinearQ9 = (LinearLayout)  findViewById(R.id.LinearQ9);
        LinearQ9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q9), getString(R.string.A9) );
            }
        });

        LinearQ10 = (LinearLayout)  findViewById(R.id.LinearQ10);
        LinearQ10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q10), getString(R.string.A10) );
            }
        });

        LinearQ11 = (LinearLayout)  findViewById(R.id.LinearQ11);
        LinearQ11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q11), getString(R.string.A11) );
            }
        });

        LinearQ12 = (LinearLayout)  findViewById(R.id.LinearQ12);
        LinearQ12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q12), getString(R.string.A12) );
            }
        });

        LinearQ13 = (LinearLayout)  findViewById(R.id.LinearQ13);
        LinearQ13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgFaq( getString(R.string.Q13), getString(R.string.A13) );
            }
        });

        LinearQ14 = (LinearLayout)  findViewById(R.id.LinearQ14);
        LinearQ14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the last wired row; any row id beyond Q14 in the layout would get no
                // click handler.
                dlgFaq( getString(R.string.Q14), getString(R.string.A14) );
            }
        });

    }   // End of onCreate()

    private CoordinatorLayout coordinatorScheduleUI;

    TextView deviceName;
    TextView deviceDesc;
    TextView tzCurrentDate;
    TextView tzCurrentTime;

    Button newTimeset;
    Button LeftButton;

    /**
     * Each row field is null until onCreate assigns it, so none may be read before the activity is
     * created.
     */
    LinearLayout LinearQ1;
    LinearLayout LinearQ2;
    LinearLayout LinearQ3;
    LinearLayout LinearQ4;
    LinearLayout LinearQ5;
    LinearLayout LinearQ6;
    LinearLayout LinearQ7;
    LinearLayout LinearQ8;
    LinearLayout LinearQ9;
    LinearLayout LinearQ10;
    LinearLayout LinearQ11;
    LinearLayout LinearQ12;
    LinearLayout LinearQ13;
    LinearLayout LinearQ14;

    static Context mContext;

    /**
     * Installs the layout's toolbar as the action bar and sets its title and up arrow.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // After setSupportActionBar the action bar comes from the toolbar, so getSupportActionBar
        // returns it here.
        getSupportActionBar().setTitle(getString(R.string.action_faq));
        // The up arrow reports its click with the id android.R.id.home, which
        // onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is consumed here, returning true after closing the screen; every other
        // item falls through to the default handling.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any call to finish, including the one from the up arrow, goes through here so the end
     * animation pair replaces the default close transition.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }


    /**
     * Builds a new dialog on every call and keeps no reference to it, so quick repeated taps stack
     * separate dialogs.
     */
    void dlgFaq (String strQ, String strA) {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with a null parent because the dialog supplies the container; the ScrollView
        // root lets long answers scroll inside the dialog.
        ScrollView dlgView = (ScrollView) inflater.inflate(R.layout.dlg_faq2, null);

        // dlg_faq2 must contain textViewFAQAMsg, otherwise this lookup returns null and setting
        // the text throws.
        TextView alertAText = (TextView) dlgView.findViewById(R.id.textViewFAQAMsg);
        alertAText.setText(strA);

        // The question goes in the dialog title and the answer goes in the inflated body view.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
        dialogBuilder.setTitle(strQ);

        dialogBuilder.setIcon(R.drawable.ic_live_help_gray_24dp);

        dialogBuilder.setView(dlgView);

        // Add action button
        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            // The confirm button only dismisses the dialog. By default the dialog can also be
            // cancelled with back or an outside touch.
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        });

        // show creates and displays the dialog in one step; the builder is not used again.
        dialogBuilder.show();

    }

}
