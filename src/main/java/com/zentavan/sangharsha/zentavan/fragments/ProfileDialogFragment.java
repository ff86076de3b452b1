/*
 * Shows a person's or group's name and picture in an AlertDialog built from the fragment arguments
 * "name", "profile_pic_url" and "is_user". setData can later replace the name and picture in the
 * views bound during dialog creation.
 */
package com.zentavan.sangharsha.zentavan.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.R;
import com.squareup.picasso.Picasso;

public class ProfileDialogFragment extends AppCompatDialogFragment {


    TextView txtProfileName;
    ImageView imgProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_dialog, container, false);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown, because getArguments() is dereferenced
        // without a check.
        View v = getActivity().getLayoutInflater().inflate(R.layout.profile_dialog,null);
        txtProfileName = (TextView) v.findViewById(R.id.txt_profile_name);
        imgProfile = (ImageView) v.findViewById(R.id.img_profile);
        txtProfileName.setText(getArguments().getString("name"));
        // is_user defaults to true when absent, so only an explicit false picks the group
        // placeholder. Picasso shows the placeholder while loading and on error.
        if(getArguments().getBoolean("is_user", true)) {
            Picasso.with(getActivity()).load(getArguments().getString("profile_pic_url")).placeholder(R.drawable.default_user).error(R.drawable.default_user).into(imgProfile);
        }else{
            Picasso.with(getActivity()).load(getArguments().getString("profile_pic_url")).placeholder(R.drawable.group_default).error(R.drawable.group_default).into(imgProfile);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
        builder.setView(v);
        return builder.create();
    }

    /**
     * Works only after onCreateDialog has bound the views, since both fields are null before that.
     * It always uses the user placeholder, whatever is_user was.
     */
    public void setData(String name, String profilePicUrl){
        txtProfileName.setText(name);
        Picasso.with(getActivity()).load(profilePicUrl).placeholder(R.drawable.default_user).error(R.drawable.default_user).into(imgProfile);
    }
}
