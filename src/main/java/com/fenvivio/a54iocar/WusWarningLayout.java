/*
 * Shows the car's warnings in a RecyclerView and fetches them from the server page by page over a
 * Volley queue, ten entries per page. init inflates the layout, requests page 1 and wires an
 * endless scroll listener whose onLoadMore appends a null placeholder and calls
 * refreshWarningList(int) for the next page, while refreshWarningList() reloads page 1 and on ret
 * 0 replaces the list. All three paths share rv_list with the adapter and turn each reply entry
 * into a WarningItem the same way: STATE_TIME is converted from a zero-offset time to local time
 * in 12 or 24 hour form, and WARNING_TYPE picks the icon. message_cover is shown by setting its
 * height to MATCH_PARENT and hidden by setting it to 0. init must run before either refresh
 * method, because it assigns queue, mAdapter and scrollListener.
 */
package com.fenvivio.a54iocar;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WusWarningLayout extends LinearLayout {

    /**
     * Log tag for the error and paging paths; init's reply listener logs under "WusIOCar" instead.
     */
    private String TAG = "WusWarningLayout";
    /**
     * Backing list held by reference by mAdapter; a null entry is the loading row drawn by the
     * adapter's progress holder. Every add or remove here is followed by a notify call on mAdapter
     * so the view stays in step.
     */
    List<WarningItem> rv_list;
    RecyclerView recyclerView;
    WusWarningRecycler mAdapter;
    RequestQueue queue;
    /**
     * Assigned in init; the reply listeners call its setLoaded, cancel_add_page_index and
     * backHomePage.
     */
    private EndlessRecyclerOnScrollListener scrollListener;
    /**
     * Supplies the MAC address and car id sent with every request, and the 12 or 24 hour choice
     * used when formatting times.
     */
    private ToolFunctions myToolFunctions = new ToolFunctions();
    LinearLayoutManager linearLayoutManager;
    /**
     * Notice shown in place of the list when there are no warnings; it is switched by changing its
     * height, not its visibility.
     */
    LinearLayout message_cover;

    /**
     * Builds an empty layout; nothing is set up until init runs, and both refreshWarningList
     * overloads rely on the queue, mAdapter and scrollListener that init assigns.
     */
    public WusWarningLayout(Context context) {
        super(context);
    }


    /**
     * Returns the view inflated from warning_layout without adding it to this layout (attachToRoot
     * is false), so the caller must place it. The page 1 request is queued before the adapter and
     * scroll listener exist; its reply listener still finds mAdapter set because it runs later,
     * not inside queue.add.
     */
    public View init(ViewGroup container){
        Context context = getContext();
        View view =  LayoutInflater.from(context).inflate(R.layout.warning_layout,
                container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_delete_warning);
        message_cover = (LinearLayout)view.findViewById(R.id.warning_empty_attention);
        linearLayoutManager = new  LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        rv_list = new ArrayList<>();

        // The shared queue from MainActivity is kept in a field so the refresh methods can add to
        // it and cancel by tag.
        queue = MainActivity.getQueue();
        // size=10 asks for ten entries and index=1 is the first page, the same numbering
        // refreshWarningList(int) uses. This request has no tag, so
        // cancelAll("RefreshWarningList") in the refresh methods does not touch it.
        final WusJsonObjectRequest warningRequest  = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix()+"warnlistGet",
                "dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+
                        myToolFunctions.getCurrentCarId()+"&size=10&index=1",
                null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Reused for each entry of the loop below; id is read but not passed on to
                        // WarningItem.
                        String id;
                        String warningTitle;
                        int warningType;
                        String happenTime;
                        try {
                            // getInt throws JSONException when "ret" is missing or not a number,
                            // which lands in the catch below with nothing added.
                            int result = response.getInt("ret");
                            // Only ret 0 is read as a list; any other ret is logged, and rv_list
                            // and the notice stay as they are.
                            if (result == 0) {
                                JSONArray ja = response.getJSONArray("warnlist");
                                if (ja.length() != 0) {
                                    ViewGroup.LayoutParams params = message_cover.getLayoutParams();
                                    // Height 0 collapses the notice so the rows can be seen.
                                    params.height = 0;
                                    message_cover.setLayoutParams(params);
                                }
                                else{
                                    // MATCH_PARENT makes the notice
                                    // fill the layout when the server returns an empty warnlist.
                                    ViewGroup.LayoutParams params = message_cover.getLayoutParams();
                                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    message_cover.setLayoutParams(params);
                                }

                                // Each entry must have ID, WARNING_TITLE, STATE_TIME and a numeric
                                // WARNING_TYPE; a missing key throws JSONException and ends the
                                // loop at that entry.
                                for (int i = 0; i < ja.length(); i++) {
                                    id = ja.getJSONObject(i).getString("ID");
                                    warningTitle = ja.getJSONObject(i).getString("WARNING_TITLE");
                                    happenTime = ja.getJSONObject(i).getString("STATE_TIME");
                                    warningType = ja.getJSONObject(i).getInt("WARNING_TYPE");

                                    Date mDate;
                                    try {
                                        // STATE_TIME is read in yyyy-MM-dd HH:mm:ss as a
                                        // zero-offset time and then printed by a new formatter,
                                        // which uses the device's default zone. For example, a
                                        // time part of 08:00:00 on a UTC+2 device becomes 10:00:00
                                        // in 24-hour mode or 10:00:00 AM in 12-hour mode.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                                        mDate = sdf.parse(happenTime);
                                        // Rebuilding the Date from its milliseconds keeps the same
                                        // instant; the zone only matters when the time is
                                        // formatted.
                                        long timeInMilliseconds = mDate.getTime();
                                        mDate = new Date(timeInMilliseconds);
                                        sdf.setTimeZone(TimeZone.getDefault());
                                        SimpleDateFormat sdf1;
                                        // getTimeMode true selects the 24-hour pattern, false the
                                        // 12-hour pattern with an AM/PM marker.
                                        if (myToolFunctions.getTimeMode()){
                                            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        }else{
                                            sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
                                        }
                                        happenTime = sdf1.format(mDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // WARNING_TYPE only picks the icon, while title and time pass
                                    // through unchanged. Types 3, 7 and 8 share one icon, and any
                                    // value not listed, such as 9 or 10, falls to
                                    // device_exception.
                                    switch (warningType) {
                                        case 1:
                                            rv_list.add(new WarningItem(R.drawable.sos, happenTime, warningTitle));
                                            break;
                                        case 2:
                                            rv_list.add(new WarningItem(R.drawable.stealing_warning, happenTime, warningTitle));
                                            break;
                                        case 3:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 4:
                                            rv_list.add(new WarningItem(R.drawable.battry_issue, happenTime, warningTitle));
                                            break;
                                        case 5:
                                            rv_list.add(new WarningItem(R.drawable.crash, happenTime, warningTitle));
                                            break;
                                        case 6:
                                            rv_list.add(new WarningItem(R.drawable.fence, happenTime, warningTitle));
                                            break;
                                        case 7:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 8:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 11:
                                            rv_list.add(new WarningItem(R.drawable.motor_issue, happenTime, warningTitle));
                                            break;
                                        default:
                                            rv_list.add(new WarningItem(R.drawable.device_exception, happenTime, warningTitle));
                                            break;
                                    }
                                }
                                // One full redraw after the loop covers every entry added from
                                // this page.
                                mAdapter.notifyDataSetChanged();
                            } else {
                                Log.d("WusIOCar","something wrong , cloud return " + response.toString());
                            }
                        }catch (JSONException je){
                            Log.d("WusIOCar", "parse string as JSONObject error" +
                                    String.valueOf(Response.error(new ParseError(je))));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error on the first load is only logged; rv_list stays empty
                        // and message_cover is not changed.
                        Log.d(TAG, error.toString());
                    }
                }

        );

        queue.add(warningRequest);
        // The adapter receives rv_list itself, so later adds and removes in the listeners reach it
        // without building a new adapter.
        mAdapter = new WusWarningRecycler(rv_list);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // onLoadMore appends a null entry, which the adapter draws as a progress row.
        // refreshWarningList(int) takes it off again as the last element once the page answers
        // or fails.
        scrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                //current_page is the page index this time about to refresh.
                rv_list.add(null);
                // size - 1 is the index of the null just appended; with ten rows loaded, the
                // placeholder sits at index 10.
                mAdapter.notifyItemInserted(rv_list.size() -1);
                refreshWarningList(current_page);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    /**
     * Loads page pageIndex and appends it to the list; the first page is index=1. Precondition: the last
     * element of rv_list is the null placeholder added by onLoadMore. The ret 0, other ret and
     * network error paths remove the last element without checking it, so calling this without a
     * placeholder would drop a real warning.
     */
    public void refreshWarningList(int pageIndex){
        // Removes any still pending request tagged RefreshWarningList from either overload. Volley
        // delivers no reply for a cancelled request, so only the newest refresh runs its listener.
        queue.cancelAll("RefreshWarningList");
        // The body matches the page 1 request except for index, which is the page number passed in
        // by the scroll listener.
        WusJsonObjectRequest warningRequest = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix()+"warnlistGet",
                "dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+
                        myToolFunctions.getCurrentCarId()+"&size=10&index="+pageIndex,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String id;
                        String warningTitle;
                        int warningType;
                        String happenTime;
                        try {
                            int result = response.getInt("ret");
                            // On ret 0 the notice follows only this page's entry count, tested the
                            // same way as in init.
                            if (result == 0) {
                                JSONArray ja = response.getJSONArray("warnlist");
                                if (ja.length() != 0) {
                                    ViewGroup.LayoutParams params = message_cover.getLayoutParams();
                                    params.height = 0;
                                    message_cover.setLayoutParams(params);
                                }
                                else{
                                    ViewGroup.LayoutParams params = message_cover.getLayoutParams();
                                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    message_cover.setLayoutParams(params);
                                }
                                // The placeholder comes out before the new entries are appended,
                                // so they take its place at the end. After the removal, size
                                // equals the placeholder's old index: ten warnings plus the
                                // placeholder at 10 leave size 10, and position 10 is reported
                                // removed.
                                rv_list.remove(rv_list.size()-1);
                                mAdapter.notifyItemRemoved(rv_list.size());


                                // Same per-entry parsing, time conversion and icon mapping as in
                                // init, appended after the rows already shown, so page 2 starts at
                                // index 10 when page 1 gave ten.
                                for (int i = 0; i < ja.length(); i++) {
                                    id = ja.getJSONObject(i).getString("ID");
                                    warningTitle = ja.getJSONObject(i).getString("WARNING_TITLE");
                                    happenTime = ja.getJSONObject(i).getString("STATE_TIME");
                                    warningType = ja.getJSONObject(i).getInt("WARNING_TYPE");

                                    Date mDate;
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                                        mDate = sdf.parse(happenTime);
                                        long timeInMilliseconds = mDate.getTime();
                                        mDate = new Date(timeInMilliseconds);
                                        sdf.setTimeZone(TimeZone.getDefault());
                                        if(myToolFunctions.getTimeMode()){
                                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        }
                                        else{
                                            sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
                                        }
                                        happenTime = sdf.format(mDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    switch (warningType) {
                                        case 1:
                                            rv_list.add(new WarningItem(R.drawable.sos, happenTime, warningTitle));
                                            break;
                                        case 2:
                                            rv_list.add(new WarningItem(R.drawable.stealing_warning, happenTime, warningTitle));
                                            break;
                                        case 3:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 4:
                                            rv_list.add(new WarningItem(R.drawable.battry_issue, happenTime, warningTitle));
                                            break;
                                        case 5:
                                            rv_list.add(new WarningItem(R.drawable.crash, happenTime, warningTitle));
                                            break;
                                        case 6:
                                            rv_list.add(new WarningItem(R.drawable.fence, happenTime, warningTitle));
                                            break;
                                        case 7:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 8:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 11:
                                            rv_list.add(new WarningItem(R.drawable.motor_issue, happenTime, warningTitle));
                                            break;
                                        default:
                                            rv_list.add(new WarningItem(R.drawable.device_exception, happenTime, warningTitle));
                                            break;
                                    }
                                }
                                // setLoaded is called only on this ret 0 path. ret 1, other ret
                                // values, a bad reply and network errors take the placeholder out
                                // and call cancel_add_page_index, so a later scroll asks again.
                                mAdapter.notifyDataSetChanged();
                                scrollListener.setLoaded();
                            } else if(result == 1){
                                rv_list.remove(rv_list.size()-1);
                                mAdapter.notifyItemRemoved(rv_list.size());
                                scrollListener.cancel_add_page_index();

                            } else {
                                rv_list.remove(rv_list.size()-1);
                                mAdapter.notifyItemRemoved(rv_list.size());
                                scrollListener.cancel_add_page_index();
                                Log.d(TAG,"something wrong , cloud return " + response.toString());
                            }
                        }catch (JSONException je){
                            // The placeholder is already out when the entries fail part way.
                            if (rv_list.remove(null)) {
                                mAdapter.notifyDataSetChanged();
                            }
                            // Called whether or not a placeholder was found, like on the other
                            // failure paths.
                            scrollListener.cancel_add_page_index();
                            Log.d(TAG, "parse string as JSONObject error" +
                                    String.valueOf(Response.error(new ParseError(je))));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error takes the same steps as ret 1 and leaves the
                        // notice as it is.
                        rv_list.remove(rv_list.size()-1);
                        mAdapter.notifyItemRemoved(rv_list.size());
                        scrollListener.cancel_add_page_index();
                        Log.d(TAG, error.toString());
                    }
                }

        );
        // cancelAll at the start of both refresh methods matches on this tag.
        warningRequest.setTag("RefreshWarningList");
        queue.add(warningRequest);
    }


    /**
     * Reloads page 1 and, on ret 0, replaces everything in rv_list with it; on ret 1 it empties
     * the list and shows the notice. Other ret values, bad replies and network errors are only
     * logged, so the old rows stay on screen.
     */
    public void refreshWarningList(){
        // This also cancels a pending page load started by refreshWarningList(int).
        queue.cancelAll("RefreshWarningList");
        WusJsonObjectRequest warningRequest = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix()+"warnlistGet",
                "dev_uid="+myToolFunctions.getMacAddress()+"&ser_id="+
                        myToolFunctions.getCurrentCarId()+"&size=10&index=1",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String id;
                        String warningTitle;
                        int warningType;
                        String happenTime;
                        try {
                            int result = response.getInt("ret");
                            if (result == 0) {
                                // Clearing only after a ret 0 reply keeps the old rows visible
                                // until the server answers, and it also removes any placeholder
                                // left by a page load that cancelAll dropped.
                                rv_list.clear();
                                mAdapter.notifyDataSetChanged();
                                // Called right after the clear, so the scroll listener's paging
                                // and rv_list start over together before the new rows are added.
                                scrollListener.backHomePage();

                                JSONArray ja = response.getJSONArray("warnlist");
                                // With an empty warnlist, the cleared list and the full-height
                                // notice together show the empty state.
                                if (ja.length() != 0) {
                                    ViewGroup.LayoutParams params = message_cover.getLayoutParams();
                                    params.height = 0;
                                    message_cover.setLayoutParams(params);
                                }
                                else{
                                    ViewGroup.LayoutParams params = message_cover.getLayoutParams();
                                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    message_cover.setLayoutParams(params);
                                }
                                // Entries are parsed and mapped as in init, with STATE_TIME shown
                                // in local time and the icon chosen by WARNING_TYPE.
                                for (int i = 0; i < ja.length(); i++) {
                                    id = ja.getJSONObject(i).getString("ID");
                                    warningTitle = ja.getJSONObject(i).getString("WARNING_TITLE");
                                    happenTime = ja.getJSONObject(i).getString("STATE_TIME");
                                    warningType = ja.getJSONObject(i).getInt("WARNING_TYPE");

                                    Date mDate;
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        sdf.setTimeZone(TimeZone.getTimeZone("UTC/Greenwich"));
                                        mDate = sdf.parse(happenTime);
                                        long timeInMilliseconds = mDate.getTime();
                                        mDate = new Date(timeInMilliseconds);
                                        sdf.setTimeZone(TimeZone.getDefault());
                                        if(myToolFunctions.getTimeMode()){
                                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        }
                                        else{
                                            sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
                                        }
                                        happenTime = sdf.format(mDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    switch (warningType) {
                                        case 1:
                                            rv_list.add(new WarningItem(R.drawable.sos, happenTime, warningTitle));
                                            break;
                                        case 2:
                                            rv_list.add(new WarningItem(R.drawable.stealing_warning, happenTime, warningTitle));
                                            break;
                                        case 3:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 4:
                                            rv_list.add(new WarningItem(R.drawable.battry_issue, happenTime, warningTitle));
                                            break;
                                        case 5:
                                            rv_list.add(new WarningItem(R.drawable.crash, happenTime, warningTitle));
                                            break;
                                        case 6:
                                            rv_list.add(new WarningItem(R.drawable.fence, happenTime, warningTitle));
                                            break;
                                        case 7:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 8:
                                            rv_list.add(new WarningItem(R.drawable.battery_need_charge, happenTime, warningTitle));
                                            break;
                                        case 11:
                                            rv_list.add(new WarningItem(R.drawable.motor_issue, happenTime, warningTitle));
                                            break;
                                        default:
                                            rv_list.add(new WarningItem(R.drawable.device_exception, happenTime, warningTitle));
                                            break;
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            } else if(result == 1){
                                // Unlike the paged overload, ret 1 here clears every row and shows
                                // the notice in full height.
                                rv_list.clear();
                                mAdapter.notifyDataSetChanged();
                                ViewGroup.LayoutParams params = message_cover.getLayoutParams();
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                message_cover.setLayoutParams(params);

                            } else {
                                Log.d(TAG,"something wrong , cloud return " + response.toString());
                            }
                        }catch (JSONException je){
                            Log.d(TAG, "parse string as JSONObject error" +
                                    String.valueOf(Response.error(new ParseError(je))));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only logged; the rows from the last successful load and the notice stay
                        // unchanged.
                        Log.d(TAG, error.toString());
                    }
                }

        );
        // Tagged like the paged request, so each refresh cancels the other's pending request.
        warningRequest.setTag("RefreshWarningList");
        queue.add(warningRequest);
    }

}
