/*
 * Binds LoginActivity's six @InjectView fields to their views by resource id and clears them
 * again. inject looks up each id with findRequiredView, which fails with the quoted field
 * description when the view is absent, and then casts the view to the field's type. reset sets the
 * same six fields back to null.
 */
package com.zentavan.sangharsha.zentavan;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class LoginActivity$$ViewInjector<T extends com.zentavan.sangharsha.zentavan.LoginActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup and cast pair must use the same id that the matching @InjectView annotation
        // in LoginActivity declares.
        view = finder.findRequiredView(source, R.id.input_phone, "field 'inputPhone'");
        target.inputPhone = finder.castView(view, R.id.input_phone, "field 'inputPhone'");
        view = finder.findRequiredView(source, R.id.btn_submit, "field 'btnSignup'");
        target.btnSignup = finder.castView(view, R.id.btn_submit, "field 'btnSignup'");
        view = finder.findRequiredView(source, R.id.btn_phone_verification_done, "field 'btnPhoneVerificationDone'");
        target.btnPhoneVerificationDone = finder.castView(view, R.id.btn_phone_verification_done, "field 'btnPhoneVerificationDone'");
        view = finder.findRequiredView(source, R.id.ll_phone_verification_inner, "field 'llSubmitPhone'");
        target.llSubmitPhone = finder.castView(view, R.id.ll_phone_verification_inner, "field 'llSubmitPhone'");
        view = finder.findRequiredView(source, R.id.ll_phone_verification_code_input, "field 'llVerifyPhone'");
        target.llVerifyPhone = finder.castView(view, R.id.ll_phone_verification_code_input, "field 'llVerifyPhone'");
        view = finder.findRequiredView(source, R.id.input_phone_verification_code, "field 'editPhoneVerificationCode'");
        target.editPhoneVerificationCode = finder.castView(view, R.id.input_phone_verification_code, "field 'editPhoneVerificationCode'");
    }

    /**
     * Clears exactly the fields that inject assigns, so the two methods have to be changed
     * together.
     */
    @Override public void reset(T target) {
        target.inputPhone = null;
        target.btnSignup = null;
        target.btnPhoneVerificationDone = null;
        target.llSubmitPhone = null;
        target.llVerifyPhone = null;
        target.editPhoneVerificationCode = null;
    }
}
