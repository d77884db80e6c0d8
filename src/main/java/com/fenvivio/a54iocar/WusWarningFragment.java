/*
 * Collects a feedback form (issue or suggestion type, description, module from a spinner, phone,
 * email and an optional picked image), checks it, and posts it as a form-encoded body through the
 * Volley queue that MainActivity shares. The photo button toggles between picking an image, which
 * first requests READ_EXTERNAL_STORAGE if needed and returns through onActivityResult, and
 * removing the current one. The send handler copies the inputs into fields, Base64-encodes the
 * image file and calls send_data_and_feedback. That method shows a progress dialog, and its reply
 * resets the form on success or offers a retry on a network error. onCreateView must run before
 * any click, since it sets up the queue and views that the other methods use.
 */
package com.fenvivio.a54iocar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.fenvivio.a54iocar.utils.ToolFunctions;
import com.fenvivio.a54iocar.utils.WusJsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WusWarningFragment extends Fragment{

    private EditText multiLine,phoneNumber,emailAddress;
    private String TAG = "WusWarningFragment";
    private RequestQueue queue;
    private ToolFunctions myToolFunctions;
    private CheckedTextView issueTextview;
    private CheckedTextView suggestionTextview;
    private TextView buttonUsageText;
    /**
     * Zero means neither radio item is checked. The issue item sets 1 and the suggestion item sets
     * 2; the send handler rejects 0, and a successful reply sets it back to 0.
     */
    private int type = 0;
    /**
     * These fields hold what the last send click collected. send_data_and_feedback reads only
     * these fields, so a retry from the error dialog resends exactly the values captured then,
     * even if the form changed since. picturePath is set by onActivityResult and cleared to "" by
     * the remove branch of the photo button.
     */
    private String devUID,phone,email,content,module,image,picturePath,alertContent;
    ProgressDialog progressDialog;
    private ImageButton photoPicker;
    private ImageView imgShow;
    /**
     * This is the requestCode that onRequestPermissionsResult checks. The image picker uses the
     * literal 1 with startActivityForResult, which onActivityResult checks separately.
     */
    private static final int MY_PERMISSION_REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * When true the photo button adds an image; when false it removes the current one.
     * onActivityResult sets it to false only after a pick has been shown.
     */
    private boolean pickButtonStatus = true;
    private Context context;

    @Override
    public void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the fragment's window. A pending
        // request is cancelled, so no reply reaches the detached fragment.
        dismissProgressDialog();
        // cancelAll matches requests by the tag that send_data_and_feedback sets to this fragment.
        queue.cancelAll(this);
        super.onDestroy();
    }

    private void dismissProgressDialog(){
        // Setting the reference to null after dismissal makes later calls do nothing, so onDestroy
        // and both response listeners can each call this.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /*获取图片路径 响应startActivityForResult */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick (RESULT_CANCELED) or another request code leaves the preview and button
        // state unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Any exception in this block is only printed. If it is thrown before the button
            // switches, for example by a null cursor, pickButtonStatus stays true and the button
            // still offers to add.
            try {
                //获取图片的路径：
                Uri selectedImage = data.getData();
                // The DATA column yields a filesystem path, which the send handler later opens
                // with File to read the raw bytes.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getActivity().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                // This decoded bitmap is used only for the preview; the upload rereads the file at
                // send time.
                Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                //让imgShow可以自适应图片大小
                imgShow.getLayoutParams().width= ViewGroup.LayoutParams.WRAP_CONTENT;
                imgShow.requestLayout();
                imgShow.setImageBitmap(bitmap);

                // Switching to remove mode makes the next click take the clearing branch of the
                // photo button listener.
                photoPicker.setImageResource(R.drawable.ic_remove_black_24dp);
                buttonUsageText.setText(R.string.delete_image);
                pickButtonStatus = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*动态权限申请相应 申请权限结果的回调方法*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == MY_PERMISSION_REQUEST_EXTERNAL_STORAGE){
            // An empty grantResults, which comes from an interrupted request, counts as denied and
            // shows the toast.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                //用户成功授权访问本地存储
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 1);
            } else {
                Toast.makeText(getActivity(), getString(R.string.read_external_storage_denided_warning), Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void send_data_and_feedback(){
        String url = ToolFunctions.getUrlPrefix() + "issueAdd_android";
        // The body is built as a form string with the typed values URL-encoded. image arrives here
        // already URL-encoded from the send handler.
        String postData = "dev_uid=" + devUID + "&type=" + type + "&content=" + myToolFunctions.toURLEncoded(content) +  "&module=" + myToolFunctions.toURLEncoded(module) +"&phone=" + myToolFunctions.toURLEncoded(phone) + "&email=" + myToolFunctions.toURLEncoded(email) + "&image=" + image;
        WusJsonObjectRequest request = new WusJsonObjectRequest(Request.Method.POST, url, postData, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without an integer "ret" throws JSONException, which is only
                            // logged. Because the dismissal sits after the catch, the progress
                            // dialog still closes.
                            int retValue = response.getInt("ret");
                            // Only ret 0 counts as success. Any other value is only logged and
                            // leaves the form filled, so the user can send again.
                            if (retValue == 0) {
                                alertContent = getString(R.string.thanks_feedback_alert);
                                AlertDialog.Builder builder = new AlertDialog.Builder(WusWarningFragment.this.getContext());
                                builder.setMessage(alertContent);
                                builder.setCancelable(false);
                                builder.setNeutralButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                builder.show();
                                Log.d(TAG, "return value is " + retValue);
                                //ret 为0时重置所有表单项目
                                issueTextview.setChecked(false);
                                suggestionTextview.setChecked(false);
                                type = 0;
                                multiLine.setText("");
                                // performClick reuses the remove branch of the photo button, since
                                // pickButtonStatus is false after a pick. That clears the preview,
                                // restores the add icon and sets picturePath to "".
                                if(picturePath != null && picturePath.length() != 0){
                                    photoPicker.performClick();
                                }
                                phoneNumber.setText("");
                                emailAddress.setText("");
                            }else{
                                Log.d(TAG, "something wrong , cloud return " + retValue);
                            }

                        } catch (JSONException je) {
                            Log.d(TAG, "parse string as JSONObject error" + Response.error(new ParseError(je)));
                        }
                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The progress dialog is closed before the retry dialog appears, so the
                        // two are never shown together.
                        dismissProgressDialog();
                        String alertContent = getString(R.string.communicate_server_retry_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(WusWarningFragment.this.getContext());
                        builder.setMessage(alertContent);
                        builder.setCancelable(false);
                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // 重新尝试
                                        send_data_and_feedback();
                                    }

                                });
                        builder.show();

                        Log.d(TAG, error.toString());
                    }
                });

        // The tag lets onDestroy cancel this request through queue.cancelAll(this).
        request.setTag(this);
        queue.add(request);
        // The dialog is shown only while the activity is not finishing; when skipped,
        // progressDialog stays null and the listeners' dismissal does nothing.
        if (!getActivity().isFinishing()) {
            progressDialog = new ProgressDialog(this.getContext(), ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getString(R.string.uploading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myToolFunctions = new ToolFunctions();
        // The queue comes from MainActivity and is shared with it. onDestroy relies on this
        // assignment when it cancels requests.
        queue = MainActivity.getQueue();
        View view = inflater.inflate(R.layout.feedback,container,false);
        // Radio item initial
        issueTextview = (CheckedTextView) view.findViewById(R.id.issue_radio);
        suggestionTextview = (CheckedTextView)view.findViewById(R.id.suggestion_radio);
        // The two CheckedTextViews act as a radio pair: each click checks one, unchecks the other
        // and sets type.
        issueTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                issueTextview.setChecked(true);
                suggestionTextview.setChecked(false);
                type = 1;
            }
        });

        suggestionTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                issueTextview.setChecked(false);
                suggestionTextview.setChecked(true);
                type = 2;
            }
        });
        multiLine = (EditText) view.findViewById(R.id.multiLine);
        buttonUsageText = (TextView)view.findViewById(R.id.buttonUsageText);
        phoneNumber = (EditText)view.findViewById(R.id.phoneNumber);
        emailAddress = (EditText)view.findViewById(R.id.emailAddress);

        photoPicker = (ImageButton) view.findViewById(R.id.feedbackPhotoPicker);

        photoPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (pickButtonStatus){
                    // When the permission is missing, the picker opens from
                    // onRequestPermissionsResult after a grant. A request made through the
                    // fragment delivers its result to this fragment's callback.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        //版本兼容处理：API 23 及以上由 Fragment 申请权限，低版本由 Activity 申请
                        if(Build.VERSION.SDK_INT>22){
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSION_REQUEST_EXTERNAL_STORAGE);
                        }else{
                            ActivityCompat.requestPermissions(getActivity(),new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSION_REQUEST_EXTERNAL_STORAGE);
                        }
                    } else {
                        //The permission is open.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 1);
                    }
                } else {
                    // clear image preview
                    imgShow.setImageBitmap(null);
                    imgShow.getLayoutParams().width = 0;
                    imgShow.requestLayout();

                    photoPicker.setImageResource(R.drawable.ic_add_black_24dp);
                    buttonUsageText.setText(R.string.add_image);
                    picturePath = "";
                    pickButtonStatus = true;
                }

            }
        });
        // The photo button listener reads imgShow only when clicked, so looking it up after the
        // listener is set works.
        imgShow = (ImageView)view.findViewById(R.id.selected_feedback_img);
        // Spinner item initial
        final Spinner issueModuleSpinner = (Spinner)view.findViewById(R.id.feedbackSpinner);

        // The spinner entries come from the feedback_issue_module array resource; the send handler
        // reads the selected entry's text as module.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.feedback_issue_module, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        issueModuleSpinner.setAdapter(adapter);


        /*button handler*/
        Button sendButton = (Button) view.findViewById(R.id.feedbackSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //collect all data
                devUID = myToolFunctions.getMacAddress();
                content = multiLine.getText().toString();
                module = issueModuleSpinner.getSelectedItem().toString();
                phone = phoneNumber.getText().toString();
                email = emailAddress.getText().toString();

                // The checks run in order, and only the first failing one sets alertContent for
                // the dialog below. For example, with type 0 and an empty description, only
                // select_issue_suggestion_warning is shown.
                if (devUID.equals("00:00:00:00:00:00")) {
                    alertContent = getString(R.string.no_selected_car_warning);
                } else if (type == 0) {
                    alertContent = getString(R.string.select_issue_suggestion_warning);
                } else if (content.equals("")) {
                    alertContent = getString(R.string.no_describe_warning);
                }else if(module.equals("")){
                    alertContent = getString(R.string.select_category_warning);
                }else if(phone.equals("") && email.equals("")){
                    alertContent = getString(R.string.no_contact_warning);
                }else{
                    // The check above guarantees that at least one contact is filled, so at most
                    // one of them becomes "-" here.
                    if(phone.equals("")){
                        phone = "-";
                    }else if(email.equals("")){
                        email = "-";
                    }
                    try {
                        // The file length sizes the buffer and one read fills it. Base64.DEFAULT
                        // inserts line breaks into the output, which the URL-encoding below also
                        // escapes.
                        if(picturePath != null && picturePath.length() != 0) {

                            File image_file = new File(picturePath);
                            int size = (int) image_file.length();
                            byte[] bytes = new byte[size];
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(image_file));
                            buf.read(bytes, 0, bytes.length);
                            buf.close();
                            image = Base64.encodeToString(bytes, Base64.DEFAULT);
                        }else{
                            // "-" marks that no image was chosen; a failed read instead leaves
                            // image as "".
                            image = "-";
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        image= "";
                    } catch (IOException e) {
                        e.printStackTrace();
                        image = "";
                    }
                    // convert to url encode
                    image = myToolFunctions.toURLEncoded(image);

                    send_data_and_feedback();
                    // Returning here skips the warning dialog, which only a failed check should
                    // show.
                    return;
                }
                // 缺少检测项，告知用户哪里有问题
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(alertContent);
                builder.setCancelable(false);
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                builder.show();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept from attach time; the other methods shown call getContext() or
        // getActivity() instead.
        this.context = context;
    }

}
