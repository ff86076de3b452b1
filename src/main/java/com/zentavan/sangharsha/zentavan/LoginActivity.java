/*
 * Runs phone-number login with OTP verification and then sends the user either into the app or on
 * to sign-up. Tapping submit with a 10-digit number POSTs it to /user/login; a 200 reply swaps the
 * phone panel for the OTP panel, stores the returned user details, and sets next to 1 when they
 * parse or to 2 when they do not. Submitting an OTP posts phone and code to /user/verifyPhone, and
 * a valid OTP leads through phoneVerificationDone either to loginDone, which creates a session and
 * opens LandingActivity, or to SignupActivity. curPhone, the cur* user fields and next are the
 * state that the later steps read from the first reply.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.DefaultRetryPolicy;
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

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    @InjectView(R.id.input_phone)
    EditText inputPhone;
    @InjectView(R.id.btn_submit)
    Button btnSignup;
    @InjectView(R.id.btn_phone_verification_done)
    Button btnPhoneVerificationDone;
    @InjectView(R.id.ll_phone_verification_inner)
    LinearLayout llSubmitPhone;
    @InjectView(R.id.ll_phone_verification_code_input)
    LinearLayout llVerifyPhone;
    @InjectView(R.id.input_phone_verification_code)
    EditText editPhoneVerificationCode;
    /**
     * Looked up by hand in bindElements rather than injected, so it is null until bindElements
     * runs.
     */
    TextView txtResendOtp;

    /**
     * Filled from the login reply's data object and later written into the user session by
     * loginDone.
     */
    String curUserName, curUserPhone, curUserProfilePic;
    long curUserId;
    /**
     * The number the OTP was sent to; verifyPhone and resendOtp send this instead of the current
     * text field, so it must be set by a successful login reply first.
     */
    String curPhone;

    /**
     * Chooses the step after a valid OTP: 1 logs the user in with the stored details, and any
     * other value opens sign-up. It is set to 2 when the login reply's data cannot be read as a
     * full user record.
     */
    int next = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Injection must come before bindElements and setBasicListeners, because both work with
        // the injected fields.
        ButterKnife.inject(this);

        bindElements();

        // Needs txtResendOtp from bindElements, so this order keeps the resend listener from
        // hitting a null view.
        setBasicListeners();
        inputPhone.requestFocus();
    }


    private void bindElements() {
        txtResendOtp = (TextView) findViewById(R.id.txt_resend_otp);
    }

    private void setBasicListeners() {
        btnSignup.setOnClickListener(this);
        btnPhoneVerificationDone.setOnClickListener(this);

        // All three callbacks apply the same rule: the submit button is enabled and green only
        // while the field holds exactly 10 characters. In beforeTextChanged the check sees the
        // text before the edit.
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() == 10) {
                    btnSignup.setEnabled(true);
                    btnSignup.setBackgroundColor(getResources().getColor(R.color.greenish));
                } else {
                    btnSignup.setEnabled(false);
                    btnSignup.setBackgroundColor(getResources().getColor(R.color.colorBtnDisabled));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 10) {
                    btnSignup.setEnabled(true);
                    btnSignup.setBackgroundColor(getResources().getColor(R.color.greenish));
                } else {
                    btnSignup.setEnabled(false);
                    btnSignup.setBackgroundColor(getResources().getColor(R.color.colorBtnDisabled));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 10) {
                    btnSignup.setEnabled(true);
                    btnSignup.setBackgroundColor(getResources().getColor(R.color.greenish));
                } else {
                    btnSignup.setEnabled(false);
                    btnSignup.setBackgroundColor(getResources().getColor(R.color.colorBtnDisabled));
                }
            }
        });

        txtResendOtp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // One listener serves the submit button, the resend text and the OTP-done button, and
        // dispatches on the view id.
        switch (id) {
            case R.id.btn_submit:
                signUp();
                break;
            case R.id.txt_resend_otp:
                resendOtp();
                break;
            case R.id.btn_phone_verification_done:
                verifyPhone();
                break;
            default:
        }
    }

    private void signUp() {
        String phone = inputPhone.getText().toString().trim();

        // The length is checked again after trimming because the watcher counts spaces, so ten
        // characters with spaces can enable the button without being a valid number.
        if (phone.length() == 10) {
            signUpWithServer(phone);
        }
    }

    private void signUpWithServer(final String phone) {
        // The phone number goes in the JSON body of the POST; the trailing question mark adds no
        // query parameters.
        String strUrl = ServerConstants.BASE_API_URL + "/user/login?";

        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);

            Log.d("Url-", strUrl);
            final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, null, "Logging you in");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, strUrl, object, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            Log.d("Jsonres-", response.toString());
                            try {
                                // Only status 200 moves on to OTP entry; the other codes show a
                                // toast and leave the phone panel on screen so the user can try
                                // again.
                                if (response.getInt("statusCode") == 200) {
                                    curPhone = phone;
                                    llSubmitPhone.setVisibility(View.GONE);
                                    llVerifyPhone.setVisibility(View.VISIBLE);
                                    editPhoneVerificationCode.requestFocus();
                                    try {
                                        // A missing or non-matching field among name, phone,
                                        // profile_pic or id raises JSONException, which sets next
                                        // to 2 and sends the user to sign-up after verification.
                                        JSONObject detailsObj = response.getJSONObject("data");
                                        curUserName = detailsObj.getString("name");
                                        curUserPhone = detailsObj.getString("phone");
                                        curUserProfilePic = detailsObj.getString("profile_pic");
                                        curUserId = detailsObj.getLong("id");
                                        next = 1;
                                    } catch (JSONException e) {
                                        next = 2;
                                    }


                                } else if (response.getInt("statusCode") == 202) {
                                    Toast.makeText(LoginActivity.this, "Email already exists, please try a different one", Toast.LENGTH_LONG).show();
                                } else if (response.getInt("statusCode") == 204) {
                                    Toast.makeText(LoginActivity.this, "Input validation failed, please fix the errors, then try again", Toast.LENGTH_LONG).show();
                                } else if (response.getInt("statusCode") == 205) {
                                    Toast.makeText(LoginActivity.this, "Referral Code is Invalid", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(LoginActivity.this, "Some error occurred, please try again later", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.d("Volley", "Notifs lo here");
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                        }
                    });

            // Sets a 120-second timeout with no retries, so a slow server produces one error
            // callback instead of a repeated login request.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
            NetworkRequestQueue.getInstance(LoginActivity.this).addToRequestQueue(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The user id goes in as its own argument and the name, phone and picture go in the map under
     * the keys shown; the activity finishes so Back does not return to login.
     */
    private void loginDone() {
        HashMap<String, String> map = new HashMap<>();
        map.put("cur_user_name", curUserName);
        map.put("cur_user_phone", curUserPhone);
        map.put("cur_user_profile_pic", curUserProfilePic);
        MyApplication.getInstance().getPrefManager().createUserSession(curUserId, map);
        Intent mainIntent = new Intent(LoginActivity.this, LandingActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void sendToSignup(String phone) {
        Intent signupIntent = new Intent(LoginActivity.this, SignupActivity.class);
        signupIntent.putExtra("phone", phone);
        startActivity(signupIntent);
    }

    private void verifyPhone() {
        // The trimmed code must be 1 to 6 characters long; an empty or longer entry does nothing
        // and leaves the button clickable.
        if (editPhoneVerificationCode.getText().toString().trim().length() > 0 && editPhoneVerificationCode.getText().toString().trim().length() <= 6) {
            verifyPhoneWithServer(curPhone, editPhoneVerificationCode.getText().toString().trim(), next);
            // The button stays unclickable until a callback re-enables it, which stops a second
            // tap from sending another request while one is pending.
            setClickable(btnPhoneVerificationDone, false);
        }
    }


    private void notifyPhoneVerified(String curPhone) {
        MyApplication.getInstance().getPrefManager().putString("cur_user_phone", curPhone);
        inputPhone.setText(null);
        editPhoneVerificationCode.setText(null);

    }

    private void verifyPhoneWithServer(final String phone, final String otp, final int next) {
        String strUrl = ServerConstants.BASE_API_URL + "/user/verifyPhone?";

        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
            object.put("otp", otp);
            Log.d("Url-", strUrl);
            final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, null, "Verifying phone");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, strUrl, object, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            Log.d("Jsonres-", response.toString());
                            try {
                                if (response.getInt("statusCode") == 200) {
                                    // A 200 status only means the request was handled; the OTP
                                    // counts as correct only when data.otp_valid equals 1.
                                    boolean isOtpValid = response.getJSONObject("data").getInt("otp_valid") == 1;

                                    if (isOtpValid)
                                        phoneVerificationDone();
                                    else {
                                        Toast.makeText(LoginActivity.this, "Invalid otp!", Toast.LENGTH_LONG).show();
                                        setClickable(btnPhoneVerificationDone, true);
                                    }
                                } else {
                                    if (response.getInt("statusCode") == 202) {
                                        Toast.makeText(LoginActivity.this, "Email already exists, please try a different one", Toast.LENGTH_LONG).show();
                                    } else if (response.getInt("statusCode") == 204) {
                                        Toast.makeText(LoginActivity.this, "Input validation failed, please fix the errors, then try again", Toast.LENGTH_LONG).show();
                                    } else if (response.getInt("statusCode") == 205) {
                                        Toast.makeText(LoginActivity.this, "Referral Code is Invalid", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(LoginActivity.this, "Some error occurred, please try again later", Toast.LENGTH_LONG).show();
                                    }
                                    // Every non-success path, including a JSON parse error and a
                                    // network error, re-enables the button so the user can submit
                                    // again.
                                    setClickable(btnPhoneVerificationDone, true);
                                }
                            } catch (JSONException e) {
                                Log.d("Volley", "Notifs lo here");
                                setClickable(btnPhoneVerificationDone, true);
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            setClickable(btnPhoneVerificationDone, true);
                            Toast.makeText(LoginActivity.this, "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                        }
                    });

            NetworkRequestQueue.getInstance(LoginActivity.this).addToRequestQueue(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void resendOtp() {
        // Unlike the other two requests, this one sends the phone as a URL query parameter and
        // posts no body.
        String strUrl = ServerConstants.BASE_API_URL + "/user/resendOtp" +
                "?phone=" + curPhone;

        final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, null, "Please wait...");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, strUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        Log.d("Jsonres-", response.toString());
                        try {
                            if (response.getInt("statusCode") != 200) {
                                Toast.makeText(LoginActivity.this, "Some error occurred, please try again later", Toast.LENGTH_LONG).show();
                            }

                            // Runs on success too, which also re-enables the done button after a
                            // resend.
                            setClickable(btnPhoneVerificationDone, true);
                        } catch (JSONException e) {
                            Log.d("Volley", "Notifs lo here");
                            setClickable(btnPhoneVerificationDone, true);
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        setClickable(btnPhoneVerificationDone, true);
                        Toast.makeText(LoginActivity.this, "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                    }
                });
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));

        NetworkRequestQueue.getInstance(LoginActivity.this).addToRequestQueue(jsObjRequest);

    }

    private void phoneVerificationDone() {
        // The phone is saved to preferences before branching; the sign-up path then reads it back
        // from there.
        MyApplication.getInstance().getPrefManager().putString("cur_user_phone", curPhone);
        if (next == 1)
            loginDone();
        else {
            sendToSignup(MyApplication.getInstance().getPrefManager().getString("cur_user_phone"));
        }
    }

    /**
     * Sets the colour and clickability together, so a button that looks disabled also ignores
     * taps; this differs from setEnabled, which the phone field's watcher uses for the submit
     * button.
     */
    private void setClickable(View view, boolean clickable) {

        if (clickable)
            view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOrange));
        else
            view.setBackgroundColor(getResources().getColor(R.color.colorBtnDisabled));

        view.setClickable(clickable);
    }

}
