/*
 * Builds the map panel's overlay controls: a time strip that slides in and out to show the last
 * data and location times, and a theft-alarm icon that both shows and toggles a setting held by
 * the server. init inflates map_layout, fills the views and wires the listeners, and
 * refreshTimeString and refreshTheftAlarmStatus rely on the views it assigns. The slide state in
 * isStreched and the measured width in timeStringViewWidth are shared by the click handler, the
 * layout listener and the animation methods. The flag theftAlarmStatus is kept in step with the
 * preference stored through ToolFunctions by both the SwitchGet read and the warnSwitchSet toggle.
 */
package com.fenvivio.a54iocar;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class WusMapLayout extends LinearLayout {
    ImageView theftAlarmStatusView;

    LinearLayout timeView;
    /**
     * True while the time strip is slid in; changed only by the timeView click handler.
     */
    private Boolean isStreched=false;
    /**
     * Width of time_string_view in pixels, taken in onGlobalLayout; 0 until the first layout pass.
     */
    private int timeStringViewWidth=0;
    private TextView lastDataTimeTextView;
    private TextView lastLocationTimeTextView;
    Animation translateAnimation;

    private String TAG="WusMapLayout";

    private Context context;
    private ToolFunctions myToolFunctions;
    /**
     * Static, so every instance shares the queue last copied from MainActivity.queue by a
     * constructor.
     */
    private static RequestQueue queue;
    private int cloudAuthResult;
    private Integer cloudRetTheftWarningStatus;

    Boolean theftAlarmStatus=Boolean.FALSE;

    public WusMapLayout(Context context) {
        super(context);
        this.context=context;
        myToolFunctions=new ToolFunctions();
        queue=MainActivity.queue;
    }

    /**
     * Only re-shows an expanded strip; a collapsed one keeps its old text until it is next opened,
     * when showTimeStringView reloads both texts.
     */
    public void refreshTimeString(){
        if(isStreched){
            showTimeStringView();
        }
    }

    /**
     * Slides timeView right by the width measured from time_string_view over 300 ms; while that
     * width is still 0, it stays in place.
     */
    public void hideTimeStringView(){
        ObjectAnimator animator = ObjectAnimator.ofFloat(timeView,
                "translationX", timeStringViewWidth);
        animator.setDuration(300);
        animator.start();
    }

    public void refreshTheftAlarmStatus(){
        // Posts dev_uid and ser_id to SwitchGet. On ret 0, car_warning is saved as the preference
        // and mirrored in the flag and icon, with 1 meaning enabled and any other number disabled;
        // ret 1 is only logged and other ret values are ignored.
        WusJsonObjectRequest jsonObjectRequest=new WusJsonObjectRequest(Request.Method.POST, ToolFunctions.getUrlPrefix()+"SwitchGet","dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+myToolFunctions.getCurrentCarId(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) { //中控端返回相应，得到车辆当前设置状态是启用防盗还是禁用防盗
                        try {
                            cloudAuthResult = Integer.parseInt(response.getString("ret"));
                            switch (cloudAuthResult){
                                case 0: {
                                    cloudRetTheftWarningStatus = Integer.parseInt(response.getString("car_warning"));
                                    myToolFunctions.setReceiveTheftWarning(cloudRetTheftWarningStatus);
                                    if (cloudRetTheftWarningStatus == 1) {
                                        theftAlarmStatusView.setImageResource(R.drawable.alarm_enabled);
                                        theftAlarmStatus=true;
                                    } else {
                                        theftAlarmStatusView.setImageResource(R.drawable.alarm_disabled);
                                        theftAlarmStatus=false;
                                    }
                                }break;
                                case 1:{
                                    Log.e(TAG,"have no ser_id");
                                }break;
                                default:{}
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "parse string as JSONObject error");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,error.toString());
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Reloads both time texts before sliding timeView back to translationX 0, so the strip shows
     * current values each time it opens.
     */
    private void showTimeStringView(){
        lastDataTimeTextView.setText(myToolFunctions.getLastDataTime());
        lastLocationTimeTextView.setText(myToolFunctions.getLastLocationTime());
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                timeView, "translationX", 0);
        animator.setDuration(300);
        animator.start();
    }

    public View init(ViewGroup rootView){
        LayoutInflater inflater=LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.map_layout, rootView,false);
        lastDataTimeTextView=(TextView) view.findViewById(R.id.last_data_refresh_time);
        lastDataTimeTextView.setText(myToolFunctions.getLastDataTime());
        lastLocationTimeTextView=(TextView) view.findViewById(R.id.last_location_refresh_time);
        lastLocationTimeTextView.setText(myToolFunctions.getLastLocationTime());
        //防盗开关
        timeView= (LinearLayout) view.findViewById(R.id.update_time_view);
        theftAlarmStatusView= (ImageView) view.findViewById(R.id.theft_alarm_status);
        final LinearLayout timeStringView=(LinearLayout) view.findViewById(R.id.time_string_view);
        translateAnimation=new TranslateAnimation(0,200,0,200);
        translateAnimation.setDuration(1500);
        timeView.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillAfter(true);
        // Flag and icon start from the stored preference, where only 1 means enabled;
        // refreshTheftAlarmStatus can later replace it with the server value.
        if(myToolFunctions.getReceiveTheftWarning()==1) {
            theftAlarmStatusView.setImageResource(R.drawable.alarm_enabled);
            theftAlarmStatus=true;
        }
        else {
            theftAlarmStatusView.setImageResource(R.drawable.alarm_disabled);
            theftAlarmStatus=false;
        }
        ViewTreeObserver viewObserver = timeStringView.getViewTreeObserver();
        viewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  //获取时间显示布局的宽度，用来计算动画移动距离
            @Override
            public void onGlobalLayout() {
                if(timeStringViewWidth==0||timeStringViewWidth!=timeStringView.getWidth()) { //当timeView宽发生变化就重新设置偏移位置
                    timeStringViewWidth=timeStringView.getWidth();
                    // Only a collapsed strip is hidden again, so it stays offset by exactly the
                    // new width; an expanded strip stays at 0.
                    if(!isStreched){
                        hideTimeStringView();
                    }
                }
            }
        });
        timeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips isStreched and runs the matching slide; texts are reloaded only
                // when opening.
                if(!isStreched) {
                    isStreched=true;
                    showTimeStringView();
                }
                else {
                    isStreched=false;
                    hideTimeStringView();
                }
            }
        });

        theftAlarmStatusView.setOnClickListener(new OnClickListener() {  //点击状态信息按钮
            @Override
            public void onClick(View v) {
                // The flag and icon change before the server answers. On an error or a nonzero ret
                // they go back to the stored preference, which changes only when ret is 0.
                theftAlarmStatus=!theftAlarmStatus;
                // The switch value comes from the already flipped flag, so a tap on an enabled
                // icon sends 0.
                WusJsonObjectRequest jsonObjectRequest=new WusJsonObjectRequest(Request.Method.POST,ToolFunctions.getUrlPrefix()+"warnSwitchSet","dev_uid="+myToolFunctions.getMacAddress()+
                        "&switch="+(theftAlarmStatus?"1":"0"), null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    cloudAuthResult = Integer.parseInt(response.getString("ret"));
                                    if (cloudAuthResult == 0) {
                                        Log.d(TAG, "Set phone getting theft alarm state successful.");
                                        // Stored as 1 or 0, so getReceiveTheftWarning() == 1 reads
                                        // it back the same way init does.
                                        myToolFunctions.setReceiveTheftWarning(theftAlarmStatus?1:0);
                                    } else {
                                        theftAlarmStatus = myToolFunctions.getReceiveTheftWarning() == 1;
                                        theftAlarmStatusView.setImageResource(theftAlarmStatus ? R.drawable.alarm_enabled : R.drawable.alarm_disabled);
                                        Log.e(TAG, "cloud return unexpect state" + cloudAuthResult);
                                    }
                                } catch (JSONException e) {
                                    // A missing ret key lands here and leaves the flipped flag and
                                    // icon as they are, without reading the preference back.
                                    Log.d(TAG, "parse string as JSONObject error");
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        theftAlarmStatus = myToolFunctions.getReceiveTheftWarning() == 1;
                        theftAlarmStatusView.setImageResource(theftAlarmStatus ? R.drawable.alarm_enabled : R.drawable.alarm_disabled);
                        Log.e(TAG,error.toString());
                    }
                });

                queue.add(jsonObjectRequest);

                if(theftAlarmStatus) {
                    theftAlarmStatusView.setImageResource(R.drawable.alarm_enabled);
                }
                else {
                    theftAlarmStatusView.setImageResource(R.drawable.alarm_disabled);
                }

            }
        });

        return view;
    }
}
