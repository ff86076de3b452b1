/*
 * Collects story text, an optional picture and an anonymous flag, then opens SelectGroupsActivity.
 * The picture is chosen through the system chooser and comes back in onActivityResult. There it is
 * shrunk, compressed to JPEG and kept as a Base64 string in encodedImage, while the decoded bitmap
 * fills the preview. The picture reaches the next screen through the preference manager under
 * "img_post"; the text and the flag go as intent extras.
 */
package com.zentavan.sangharsha.zentavan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentavan.sangharsha.zentavan.app.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Writes a story: text, an optional picture and the anonymous switch, handed on to SelectGroupsActivity.
 */
public class FullScreenEditorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to pick out the chooser's result.
     */
    static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Limit in pixels for the longer side of a picked picture.
     */
    static final int MAX_IMAGE_SIDE = 1024;

    EditText inputStory;
    ImageView imgStoryPreview;
    CheckBox checkAnon;
    Button btnPickImage, btnNext;
    /**
     * Null until a picture is read; a later pick replaces it, and nothing in this class sets it
     * back to null.
     */
    String encodedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_editor);
        bindElements();
        setBasicListeners();
        getSupportActionBar().setTitle("Write a story");
    }

    private void bindElements() {
        inputStory = (EditText) findViewById(R.id.input_story);
        imgStoryPreview = (ImageView) findViewById(R.id.img_story_preview);
        checkAnon = (CheckBox) findViewById(R.id.check_anon);
        btnPickImage = (Button) findViewById(R.id.btn_pick_image);
        btnNext = (Button) findViewById(R.id.btn_next);
    }

    private void setBasicListeners() {
        btnPickImage.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pick_image:
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(pickIntent, "Select a picture"), REQUEST_PICK_IMAGE);
                break;
            case R.id.btn_next:
                sendToSelectGroups();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, another request code or a result without a URI leaves the current picture as
        // it was.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // decodeStream gives null for data it cannot decode; the NullPointerException that
                // follows is caught below like any read error, and a toast is shown.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // scaled down so that the longer side is at most MAX_IMAGE_SIDE
                float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                // A 3000 x 2000 picture gives scale 1024/3000 ≈ 0.341 and becomes 1024 x 683. An
                // 800 x 600 picture keeps scale 1 and its size.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 80, then Base64 with NO_WRAP, so the string has no line breaks.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                imgStoryPreview.setImageBitmap(bitmap);
                imgStoryPreview.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Could not read this picture", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendToSelectGroups() {
        String textContent = inputStory.getText().toString().trim();
        // A story needs either text or a picture; text made only of whitespace counts as none.
        if (textContent.isEmpty() && encodedImage == null) {
            Toast.makeText(this, "Please write something or add a picture", Toast.LENGTH_SHORT).show();
            return;
        }
        // SelectGroupsActivity reads the picture from here (null clears it)
        MyApplication.getInstance().getPrefManager().putString("img_post", encodedImage);
        Intent selectGroupsIntent = new Intent(this, SelectGroupsActivity.class);
        selectGroupsIntent.putExtra("textContent", textContent);
        // The anonymous flag is sent as the int 1 or 0.
        selectGroupsIntent.putExtra("isAnon", checkAnon.isChecked() ? 1 : 0);
        startActivity(selectGroupsIntent);
    }
}
