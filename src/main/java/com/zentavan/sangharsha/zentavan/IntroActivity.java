/*
 * Shows a five-page swipeable introduction on the first launch and sends returning users straight
 * on to LandingActivity or LoginActivity, chosen by the login flag in the preference manager.
 * onCreate clears the first-time flag, fills the parallel image, title and description arrays, and
 * attaches CustomPagerAdapter to the ViewPager. The adapter reads those arrays by page position,
 * while a page-change listener resizes the five dot TextViews to mark the current page. The
 * get-started button and the back-press dialog are the two ways off the intro.
 */
package com.zentavan.sangharsha.zentavan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.app.MyApplication;

import java.io.ByteArrayOutputStream;

public class IntroActivity extends AppCompatActivity {

    private CustomPagerAdapter mCustomPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Holds the view ids of the five page-indicator dots, in page order; onPageSelected indexes it
     * by page position and wraps with modulo 5.
     */
    private int[] dotArray;
    private Button getStartedButton;
    private float lastX;
    private int prevDot, curDot;
    String[] desc;

    /**
     * The length of this array is the page count returned by getCount, so titles, desc and
     * dotArray must each have at least as many entries.
     */
    int[] mResources;

    String[] titles;

    Bitmap introBmps[];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checking for first time launch - before calling setContentView()
        if (!MyApplication.getInstance().getPrefManager().isFirstTimeUser()) {
            // A logged-in user skips login and goes to the landing screen; anyone else goes to
            // LoginActivity.
            if (MyApplication.getInstance().getPrefManager().isLoggedIn()) {
                Intent mainIntent = new Intent(IntroActivity.this, LandingActivity.class);
                startActivity(mainIntent);

            } else {
                Intent mainIntent = new Intent(IntroActivity.this, LoginActivity.class);
                startActivity(mainIntent);

            }

            finish();
        }

        // Clearing the flag before the intro is even shown means the next launch takes the
        // redirect branch above.
        MyApplication.getInstance().getPrefManager().setKeyFirstTimeUser(false);
        setContentView(R.layout.activity_intro);

        mViewPager = (ViewPager) findViewById(R.id.intro_viewPager);

        mResources = new int[]{
                R.drawable.intro_bg,
                R.drawable.screen11,
                R.drawable.screen13,
                R.drawable.screen14,
                R.drawable.screen12
        };

        // Index 0 is empty because page 0 uses a different layout that has no title or description
        // views.
        titles = new String[]{
                "",
                "Create private groups",
                "Share your private memories privately",
                "Go anonymous whenever you want",
                "All feed at one place"
        };

        desc = new String[]{
                "",
                "Which will never be visible to non-members",
                "Select one or more of your private groups to share with",
                "Don't feel like exposing your identity, go anonymous",
                "No going through all groups to see posts"
        };

        dotArray = new int[5];
        dotArray[0] = R.id.textDot1;
        dotArray[1] = R.id.textDot2;
        dotArray[2] = R.id.textDot3;
        dotArray[3] = R.id.textDot4;
        dotArray[4] = R.id.textDot5;

        mCustomPagerAdapter = new CustomPagerAdapter(IntroActivity.this);
        mViewPager.setAdapter(mCustomPagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Enlarges the current dot to 75sp and shrinks its two neighbours to 45sp; the
                // wrap-around indexes mean that for position 0 the previous dot is index 4 and the
                // next is index 1.
                TextView cur = ((TextView) findViewById(dotArray[position]));
                cur.setTextSize(TypedValue.COMPLEX_UNIT_SP, 75);
                TextView prev = ((TextView) findViewById(dotArray[(position + 4) % 5]));
                prev.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);

                TextView next = ((TextView) findViewById(dotArray[(position + 1) % 5]));
                next.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        getStartedButton = (Button) findViewById(R.id.btn_get_started);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here takes the intro off the back stack, so Back from the login screen
                // does not return to it.
                Intent SignInIntent = new Intent(IntroActivity.this, LoginActivity.class);
                startActivity(SignInIntent);
                finish();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        // Confirming the dialog sends the user to the home screen with an
        // ACTION_MAIN/CATEGORY_HOME intent instead of finishing the activity; the negative button
        // only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }).create().show();
    }

    /**
     * Builds each page on demand from the outer activity's arrays; the page view itself is the key
     * object that isViewFromObject and destroyItem receive back.
     */
    class CustomPagerAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast requires the root of both page layouts to be a LinearLayout, or this and
            // destroyItem throw ClassCastException.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView;
            // Page 0 shows the large logo on its own layout; every other page shows an image from
            // mResources with its matching title and description.
            if (position == 0) {
                itemView = mLayoutInflater.inflate(R.layout.intro_zentavan_first, container, false);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.img_logo);
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo_big);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int quality = 100;
                int w0 = bmp.getWidth();
                int h0 = bmp.getHeight();
                // The target size is read from the freshly inflated ImageView, which has not been
                // laid out yet at this point.
                int h = imageView.getHeight();
                int w = imageView.getWidth();
                if (w0 > w || h0 > h) {
                    // The quality is the smaller percentage scale that would fit the bitmap into
                    // the target box; for example a 700x500 bitmap against 350x250 gives min(50,
                    // 50) = 50.
                    quality = Math.min(100 * w / w0, 100 * h / h0);
                }
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                imageView.setImageBitmap(bmp);

            } else {
                itemView = mLayoutInflater.inflate(R.layout.intro_img, container, false);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.intro_img);
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), mResources[position]);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int quality = 100;
                int w0 = bmp.getWidth();
                int h0 = bmp.getHeight();
                // These pages use a fixed 350x250 target box instead of measuring the view.
                int w = 350, h = 250;
                if (w0 > w || h0 > h) {
                    quality = Math.min(100 * w / w0, 100 * h / h0);
                }
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                imageView.setImageBitmap(bmp);

                TextView titleTxt = (TextView) itemView.findViewById(R.id.title);
                TextView descTxt = (TextView) itemView.findViewById(R.id.desc);

                titleTxt.setText(titles[position]);
                descTxt.setText(desc[position]);

            }
            // The PagerAdapter contract requires the page to be added to the container here and
            // removed again in destroyItem.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

    }
}
