package com.zentavan.sangharsha.zentavan.fragments;

import android.support.v4.app.Fragment;

/**
 * Other options of a story. FeedFragment only creates it; it shows nothing yet.
 */
public class StoryOtherOptionFragment extends Fragment {
}
