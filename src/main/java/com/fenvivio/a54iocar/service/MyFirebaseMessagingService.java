/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and turns them into local
 * notifications and a server update. For a message with a data payload, onMessageReceived passes
 * the title, body and tag fields to sendNotification. A notification payload is only logged.
 * sendNotification takes the language from the stored setting or the device locale, maps tag and
 * language to a channel id and a bundled sound, posts the notification and then broadcasts a
 * refresh action. onNewToken writes the token to the local Phone row and posts it with the device
 * MAC to the cloud through a Volley queue.
 */
package com.fenvivio.a54iocar.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fenvivio.a54iocar.MainActivity;
import com.fenvivio.a54iocar.R;
import com.fenvivio.a54iocar.data.Phone;
import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FBTEST";
    /**
     * Static, and replaced by a new Volley queue on every token refresh, so it points to the queue
     * created most recently.
     */
    static RequestQueue queue;
    String clientToken;

    /**
     * Supplies the MAC sent with the token, the URL prefix, and the language and voice settings
     * used in sendNotification.
     */
    private ToolFunctions myToolFunctions = new ToolFunctions();
    /**
     * 当程序在前台时，fcm消息直接由onMessageReceived回调，
     * 当程序不是在前台时并且data项为空，由系统自动托盘通知栏通知，语言会设置成设备语言。
     * 当程序不在前台时但data项不为空时，系统会回调onMessageReceived，如果只有data没notification。
     * 不论什么时候如果notification、data都存在，系统会自动托盘通知栏通知，语言会设置成设备语言，同时data的项目值会传到extra中。
     *  所以我只用data，不用notification。
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        super.onMessageReceived(remoteMessage);
        // Looks up the instance token asynchronously on each message. The listener only logs it,
        // so the handling below does not wait for the lookup.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure the listener logs the exception and returns before reading
                        // the result, because getResult() throws on an unsuccessful task.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        // Log
                        String msg = "本机token " + token;
                        Log.d(TAG, msg);
                    }
                });


        // 收到消息的回调，推送的消息在这里收
        Log.d(TAG, "收到推送 From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "收到推送 Message data payload: " + remoteMessage.getData());

            // Missing keys come back as null from the data map. A message without title, body or
            // tag still produces a notification, just without that text and on the default
            // channel.
            sendNotification( remoteMessage.getData().get("title"),remoteMessage.getData().get("body"),remoteMessage.getData().get("tag"));

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // No notification is built from this payload here.
            Log.d(TAG, "收到通知 Message Notification  Title: " + remoteMessage.getNotification().getTitle()+ " ,,,Tag: " + remoteMessage.getNotification().getTag());
        }


    }
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        String msg = "本机token " + token;
        Log.d(TAG, msg);
        clientToken = token;

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        sendRegistrationToServer(token);
    }

    /**
     * Saves the token locally first and then posts it. The local copy is kept even if the network
     * call fails.
     */
    private void sendRegistrationToServer(String token){
        //保存到本地数据库
        Phone thisPhone = LitePal.find(Phone.class, 1);         //id 1是本机配置
        // When no row with id 1 exists, a new Phone with its initial settings is created to hold
        // the token.
        if(thisPhone == null) thisPhone = new Phone();
        thisPhone.setPushUID(token);
        thisPhone.save();

        //Wus自定义的Json Request
        queue= Volley.newRequestQueue(this);
        // POSTs to the pushuidUpdate path under the stored URL prefix. The body joins the MAC and
        // the token as dev_uid and push_uid pairs with &, and nothing here URL-encodes them.
        WusJsonObjectRequest refreshTokenRequest = new WusJsonObjectRequest(
                Request.Method.POST,
                ToolFunctions.getUrlPrefix()+"pushuidUpdate",//url
                "dev_uid="+myToolFunctions.getMacAddress()+"&push_uid="+token,          //body
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A ret of 0 counts as success and any other value is only logged. A
                            // response without an integer ret throws JSONException, which the
                            // catch below logs.
                            int retValue = response.getInt("ret");
                            if(retValue==0){
                                Log.d("WusIOCar", "return value is " + retValue);

                            }
                            else{
                                Log.d("WusIOCar", "something wrong , cloud return " + retValue);
                            }
                        } catch (JSONException je) {
                            Log.d("WusIOCar", "parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are only logged. Nothing in this class sends the
                        // token again until onNewToken runs again.
                        Log.d(TAG, error.toString());
                    }
                }
        );

        // Add the request to the RequestQueue.
        queue.add(refreshTokenRequest);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle,String messageBody,String messageTag) {
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP makes a tap
        // return to an existing MainActivity by clearing the activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place. The intent carries no extras, so each tap opens
        // MainActivity the same way.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //本地应用配置
        int language= 0;  //获取语言:0是跟随设备，1是中文，2繁體中文，3是英文
        // A nonzero stored language takes priority. A value of 0 means follow the device, and the
        // locale below resolves it into 1, 2 or 3.
        if( myToolFunctions.getLanguage()!=0) {
            language= myToolFunctions.getLanguage();
        }
        else{
            Configuration config = getBaseContext().getResources().getConfiguration();
            // From Android N on, the first entry of the locale list is used, and older versions
            // read the single locale field. For example, zh-TW gives 2, zh-CN gives 1, and en-US
            // or any other non-Chinese locale gives 3.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (config.getLocales().get(0).getLanguage().equals("zh")) { //中文
                    if (config.getLocales().get(0).getCountry().equals("TW")) { //繁體中文
                        language= 2;
                    } else {
                        language = 1;
                    }
                } else {
                    language=3;
                }
            } else {
                if (config.locale.getLanguage().equals("zh")) { //中文
                    if (config.locale.getCountry().equals("TW")) { //繁體中文
                        language= 2;
                    } else {
                        language = 1;
                    }
                } else {
                    language=3;
                }
            }
        }

        // Start value only, because every branch below assigns both the channel and the sound.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId;
        Log.d(TAG, "voiceAlarm:" + language);
        // Only language 3 picks the English sound, while 1 and 2 both use the Chinese one. For
        // example, tag "3" with language 2 gives channel 54voice3-cn and sound notice3_cn.
        if(myToolFunctions.getVoiceAlarm()==true) { //有声音，可自定义
            // Tags "1" to "8" each pick a bundled sound and its own channel. Any other tag, or
            // none, falls back to the default channel and the system notification sound.
            if("1".equals(messageTag)){  //自定义声音分平时和紧急
                if (language==3) {
                    channelId = "54voice1-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice1_en);
                }
                else {
                    channelId = "54voice1-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice1_cn);
                }
            }
            else if("2".equals(messageTag)) {
                if (language==3) {
                    channelId = "54voice2-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice2_en);
                }
                else {
                    channelId = "54voice2-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice2_cn);
                }
            }
            else if("3".equals(messageTag)) {
                if (language==3) {
                    channelId = "54voice3-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice3_en);
                }
                else {
                    channelId = "54voice3-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice3_cn);
                }
            }
            else if("4".equals(messageTag)) {
                if (language==3) {
                    channelId = "54voice4-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice4_en);
                }
                else {
                    channelId = "54voice4-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice4_cn);
                }
            }
            else if("5".equals(messageTag)) {
                if (language==3) {
                    channelId = "54voice5-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice5_en);
                }
                else {
                    channelId = "54voice5-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice5_cn);
                }
            }
            else if("6".equals(messageTag)) {
                if (language==3) {
                    channelId = "54voice6-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice6_en);
                }
                else {
                    channelId = "54voice6-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice6_cn);
                }
            }
            else if("7".equals(messageTag)) {
                if (language==3) {
                    channelId = "54voice7-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice7_en);
                }
                else {
                    channelId = "54voice7-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice7_cn);
                }
            }
            else if("8".equals(messageTag)) {
                if (language==3) {
                    channelId = "54voice8-en";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice8_en);
                }
                else {
                    channelId = "54voice8-cn";
                    defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notice8_cn);
                }
            }
            else {
                channelId = getString(R.string.channel_name);
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else{  //静音，不可以自定义
            // With voice alerts off, every tag goes to the default channel, so the tag-specific
            // sounds are never used.
            channelId = getString(R.string.channel_name);
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }


        Log.d(TAG, "voiceAlarm:" + channelId);
        Log.d(TAG, "voiceAlarm:" + defaultSoundUri);
        // Sound, priority and defaults on the builder apply only before Android O. From O on, the
        // channel's importance, sound, vibration and lights apply instead.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)//锁屏时也显示完整内容
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not change its sound or importance, so
        // each sound needs a channel id of its own, which is why the ids above encode tag and
        // language. Every channel gets the same title and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible description of the channel.
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            String channel_title = getString(R.string.channel_title_default);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            NotificationChannel channel = new NotificationChannel(channelId,channel_title, importance);
            channel.setDescription(description);
            // The audio attributes mark the sound as a notification, so it plays at the
            // notification volume.
            channel.setSound(defaultSoundUri,audioAttributes);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.canShowBadge();

            notificationManager.createNotificationChannel(channel);
        }

        // The cast keeps the low 32 bits of the current time, so messages that arrive in different
        // milliseconds get separate notifications instead of replacing each other. The id can be
        // negative.
        notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());

        //通知mainActivity接收到新的信息了，刷新告警列表
        Intent broadcastIntent = new Intent("com.54tek.54iocar.REFRESH_WARNING_LIST");
        // Sent only after the notification has been posted. The broadcast names no package or
        // permission, so any receiver registered for this action gets it.
        sendBroadcast(broadcastIntent);
    }
}
