/*
 * Fired once, posted after the finder view's first size change, with the frame's edges in the
 * view's pixels.
 */
package com.gizwits.scanlibrary.zxing.view;

/**
 * Told once, when the finder view first knows where its frame is.
 */
public interface FinderViewInitListener {

    void initComplete(float left, float right, float top, float bottom);
}
