/*
 * Takes the phone passed in the intent and a non-empty name, and posts both with the FCM token to
 * the user signup endpoint. On statusCode 200 the returned id, name, phone and profile picture are
 * stored as the session through the preference manager. LandingActivity then opens and this screen
 * finishes. Codes 202, 204 and 205 each show their own message, and any other code a generic one.
 * A network failure closes the dialog and shows a toast.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the user for a phone that the server did not know, after its OTP was verified.
 */
public class SignupActivity extends AppCompatActivity implements View.OnClickListener {

    EditText inputName;
    Button btnSignup;
    /**
     * Set from the "phone" extra in onCreate and sent as it is, so the caller must supply it.
     */
    String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        phone = getIntent().getStringExtra("phone");
        bindElements();
        setBasicListeners();
    }

    private void bindElements() {
        inputName = (EditText) findViewById(R.id.input_name);
        btnSignup = (Button) findViewById(R.id.btn_signup);
    }

    private void setBasicListeners() {
        btnSignup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_signup:
                String name = inputName.getText().toString().trim();
                // Trimmed, so a name made only of spaces is refused before any request.
                if (name.isEmpty()) {
                    Toast.makeText(SignupActivity.this, "Please enter your name", Toast.LENGTH_LONG).show();
                } else {
                    signUpWithServer(name);
                }
                break;
        }
    }

    private void signUpWithServer(String name) {
        String strUrl = ServerConstants.BASE_API_URL + ServerConstants.URI_USER + "/signup";

        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
            object.put("name", name);
            object.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());

            // Shown only after the body is built, so a JSONException in the puts above never
            // leaves it open; both listeners dismiss it first.
            final ProgressDialog dialog = ProgressDialog.show(SignupActivity.this, null, "Signing you up");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, strUrl, object, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            Log.d("Jsonres-", response.toString());
                            try {
                                // Read from the JSON body, and each branch calls getInt again. A
                                // missing statusCode or data key throws into the catch below after
                                // the dialog has already closed.
                                if (response.getInt("statusCode") == 200) {
                                    JSONObject detailsObj = response.getJSONObject("data");
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("cur_user_name", detailsObj.getString("name"));
                                    map.put("cur_user_phone", detailsObj.getString("phone"));
                                    map.put("cur_user_profile_pic", detailsObj.getString("profile_pic"));
                                    // Stored before the next screen opens; the id goes in as a
                                    // long, the other details as strings in the map.
                                    MyApplication.getInstance().getPrefManager().createUserSession(detailsObj.getLong("id"), map);
                                    startActivity(new Intent(SignupActivity.this, LandingActivity.class));
                                    // finish takes the sign-up form off the back stack.
                                    finish();
                                } else if (response.getInt("statusCode") == 202) {
                                    Toast.makeText(SignupActivity.this, "Email already exists, please try a different one", Toast.LENGTH_LONG).show();
                                } else if (response.getInt("statusCode") == 204) {
                                    Toast.makeText(SignupActivity.this, "Input validation failed, please fix the errors, then try again", Toast.LENGTH_LONG).show();
                                } else if (response.getInt("statusCode") == 205) {
                                    Toast.makeText(SignupActivity.this, "Referral Code is Invalid", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(SignupActivity.this, "Some error occurred, please try again later", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(SignupActivity.this, "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                        }
                    });

            NetworkRequestQueue.getInstance(SignupActivity.this).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
