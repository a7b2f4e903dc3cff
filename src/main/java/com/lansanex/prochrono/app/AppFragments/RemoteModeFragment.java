/*
 * Shows the chronograph's latest shot as four themed digit images with its shot and string
 * numbers, and sends delete and navigation requests to the chronograph from four buttons. A
 * receiver is registered in onCreate and removed in onDestroy. On each velocity update it calls
 * updateUI, which reads the application's last velocity, speaks it, and redraws through
 * displayNumber and displayDigit. The device is kept awake between onStart and onStop.
 */
package com.lansanex.prochrono.app.AppFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansanex.prochrono.app.MessageEnumerations;
import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.chronograph.CurrentVelocity;
import com.lansanex.prochrono.app.themes.AppTheme;

public class RemoteModeFragment extends AppFragment {

    public static RemoteModeFragment newInstance() {
        RemoteModeFragment fragment = new RemoteModeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.remote_mode_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageEnumerations.CURRENT_VELOCITY_UPDATED);
        filter.addAction(MessageEnumerations.APP_MESSAGE_SHOTLIST_SHOTS_UPDATED);
        // The receiver lives for the whole fragment, not just its view, so a broadcast can arrive
        // while no view exists; updateUI then finds getView null and does nothing.
        SharedApplication.getApplication().getBroadcastManager().registerReceiver(velocityUpdatedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the shared broadcast
        // manager keeps no receiver for a destroyed fragment.
        SharedApplication.getApplication().getBroadcastManager().unregisterReceiver(velocityUpdatedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = getThemedInflater(inflater).inflate(R.layout.fragment_remote_mode, null);

        // Each button is wired only if the layout contains it. Any exception from the chronograph
        // request is discarded, so a tap never throws out of the click handler.
        View deleteShotButton = v.findViewById(R.id.deleteShotButton);
        if (deleteShotButton != null) {
            deleteShotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{SharedApplication.getApplication().getChronograph().requestDeleteCurrentVelocity();}catch(Exception ignored){}
                }
            });
        }

        View deleteStringButton = v.findViewById(R.id.deleteStringButton);
        if (deleteStringButton != null) {
            deleteStringButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{SharedApplication.getApplication().getChronograph().requestDeleteCurrentString();}catch(Exception ignored){}
                }
            });
        }

        View stringChangeButton = v.findViewById(R.id.stringChangeButton);
        if (stringChangeButton != null) {
            stringChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{SharedApplication.getApplication().getChronograph().requestGoToNextString();}catch(Exception ignored){}
                }
            });
        }

        View reviewButton = v.findViewById(R.id.reviewButton);
        if (reviewButton != null) {
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{SharedApplication.getApplication().getChronograph().requestGoToNextVelocity();}catch(Exception ignored){}
                }
            });
        }

        updateTitle();
        // doSpeak is false, so building the view shows the last value silently and only broadcasts
        // speak it. v is passed because getView is still null while onCreateView runs.
        updateUI(v, false);
        return v;
    }

    private BroadcastReceiver velocityUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the velocity update action refreshes the screen; any other received action
            // falls through without effect.
            switch (intent.getAction()) {
                case MessageEnumerations.CURRENT_VELOCITY_UPDATED:
                    updateUI(null, true);
                    break;
            }
        }
    };

    /**
     * Splits velocity into four decimal digits and marks leading zeros as -1, which
     * getThemedImageResourceForDigit maps to the light_ or night_ drawable. For 305, thousands 0
     * becomes -1, hundreds 3 sets nonZeroFound, tens 0 stays 0 and ones is 5, so the row reads
     * placeholder, 3, 0, 5. Only the last four digits appear: 12345 shows 2345.
     */
    private void displayNumber(View v, int velocity) {
        if (v == null)
            v = getView();

        if (v != null) {
            ImageView d1 = v.findViewById(R.id.velocityDigit1);
            ImageView d2 = v.findViewById(R.id.velocityDigit2);
            ImageView d3 = v.findViewById(R.id.velocityDigit3);
            ImageView d4 = v.findViewById(R.id.velocityDigit4);

            int thousands = (velocity/1000)%10;
            int hundreds = (velocity/100)%10;
            int tens = (velocity/10)%10;
            int ones = (velocity%10)%10;
            boolean nonZeroFound = false;
            if (thousands == 0) {
                thousands = -1;
            } else {
                nonZeroFound = true;
            }

            if (hundreds == 0 && !nonZeroFound) {
                hundreds = -1;
            } else if (hundreds != 0){
                nonZeroFound = true;
            }

            if (tens == 0 && !nonZeroFound) {
                tens = -1;
            } else if (tens != 0) {
                nonZeroFound = true;
            }

            // With no earlier non-zero digit, a zero ones place also becomes -1, so a velocity of
            // 0 shows four placeholders rather than a single 0.
            if (ones == 0 && !nonZeroFound)
                ones = -1;

            displayDigit(d1, thousands);
            displayDigit(d2, hundreds);
            displayDigit(d3, tens);
            displayDigit(d4, ones);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with okToSleep in onStop, so the device stays awake only while this fragment is
        // started.
        SharedApplication.getApplication().keepAwake();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedApplication.getApplication().okToSleep();
    }

    /**
     * Auto is resolved to Night or Day from the device's dark mode. After that only Day picks the
     * light drawables, and every other theme picks the night ones. Digits outside -1 to 9 return 0
     * instead of a digit image.
     */
    private int getThemedImageResourceForDigit(int digit) {
        AppTheme theme = SharedApplication.getApplication().getTheme();
        if (theme == AppTheme.Auto) {
            if (SharedApplication.getApplication().isDeviceInDarkMode()) {
                theme = AppTheme.Night;
            } else {
                theme = AppTheme.Day;
            }
        }

        switch (digit) {
            case -1:
                return (theme == AppTheme.Day) ? R.drawable.light_ : R.drawable.night_;
            case 0:
                return (theme == AppTheme.Day) ? R.drawable.light0 : R.drawable.night0;
            case 1:
                return (theme == AppTheme.Day) ? R.drawable.light1 : R.drawable.night1;
            case 2:
                return (theme == AppTheme.Day) ? R.drawable.light2 : R.drawable.night2;
            case 3:
                return (theme == AppTheme.Day) ? R.drawable.light3 : R.drawable.night3;
            case 4:
                return (theme == AppTheme.Day) ? R.drawable.light4 : R.drawable.night4;
            case 5:
                return (theme == AppTheme.Day) ? R.drawable.light5 : R.drawable.night5;
            case 6:
                return (theme == AppTheme.Day) ? R.drawable.light6 : R.drawable.night6;
            case 7:
                return (theme == AppTheme.Day) ? R.drawable.light7 : R.drawable.night7;
            case 8:
                return (theme == AppTheme.Day) ? R.drawable.light8 : R.drawable.night8;
            case 9:
                return (theme == AppTheme.Day) ? R.drawable.light9 : R.drawable.night9;
            default:
                return 0;
        }
    }

    private void displayDigit(ImageView digitView, int digit) {
        digitView.setImageResource(getThemedImageResourceForDigit(digit));
    }

    /**
     * Reads the application's shared last velocity on each call, so the screen shows whatever the
     * application holds now rather than data from the intent. doSpeak is true only when called
     * from the receiver, and it speaks the velocity with the application's voice delay.
     */
    private void updateUI(View v, boolean doSpeak) {
        if (v == null)
            v = getView();
        if (v != null) {
            CurrentVelocity currentInfo = SharedApplication.getApplication().getLastVelocity();
            if (doSpeak && currentInfo != null)
                SharedApplication.getApplication().sayWithVoiceDelay(String.format("%d", currentInfo.velocity));

            String shotNumber, stringNumber;
            if (currentInfo != null) {
                displayNumber(v, currentInfo.velocity);
                shotNumber = String.format("%d", currentInfo.shotNumber);
                stringNumber = String.format("%d", currentInfo.stringNumber);
            } else {
                displayNumber(v, 0);
                shotNumber = "N/A";
                stringNumber = "N/A";
            }

            TextView shotNumberTv = v.findViewById(R.id.currentShot);
            shotNumberTv.setText(String.format("Shot: %s", shotNumber));
            TextView stringNumberTv = v.findViewById(R.id.currentString);
            stringNumberTv.setText(String.format("String: %s", stringNumber));
        }
    }
}
