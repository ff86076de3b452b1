/*
 * Callback that tells a listener which story id to remove.
 */
package com.zentavan.sangharsha.zentavan.interfaces;

public interface PostRemovalListener {
    void removeStory(int storyId);
}
