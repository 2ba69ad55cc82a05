/*
 * The frame is computed in onSizeChanged and only drawn in onDraw, so scale takes effect at the
 * next size change. The colour, font and prompt setters take effect at the next draw and do not
 * invalidate the view. The listener hears the frame once, from a post that runs after the current
 * layout pass. One Paint is reused for mask, corners and text, and its colour is reset before
 * each.
 */
package com.gizwits.scanlibrary.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a square frame centred in the view, its side scale times the
 * view's shorter side, with the outside dimmed, corner marks on the frame and the prompt lines
 * centred under it.
 */
public class ViewfinderView extends View {

    /**
     * Translucent black for the area outside the frame.
     */
    private static final int MASK_COLOR = 0x60000000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private FinderViewInitListener finderViewInitListener;
    private boolean initReported;
    /**
     * Empty by default, so onDraw draws no text until prompts are set.
     */
    private String[] promptText = new String[0];
    private int cornerColor;
    private int describeColor;
    private int describeFontSize;
    private int describeLineSpacing;
    /**
     * The frame's side as a share of the view's shorter side; read only in onSizeChanged, so it
     * must be set before layout.
     */
    private float scale = 0.5f;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 2 is the corner-frame style, the only one drawn here, so the type is not kept.
     */
    public void setType(int type) {
    }

    public void setFinderViewInitListener(FinderViewInitListener finderViewInitListener) {
        this.finderViewInitListener = finderViewInitListener;
    }

    public void setPromptText(String[] promptText) {
        this.promptText = promptText;
    }

    public void setCornerColor(int cornerColor) {
        this.cornerColor = cornerColor;
    }

    public void setDescribeColor(int describeColor) {
        this.describeColor = describeColor;
    }

    public void setDescribeFontSize(int describeFontSize) {
        this.describeFontSize = describeFontSize;
    }

    public void setDescribleLineSpacing(int describeLineSpacing) {
        this.describeLineSpacing = describeLineSpacing;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 320 × 422 view at scale 0.5, the side is 160 and the frame is (80, 131, 240, 291).
        float side = scale * Math.min(w, h);
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        // Reported only for the first size change; later resizes and a listener set afterwards are
        // not told.
        if (!initReported && finderViewInitListener != null) {
            initReported = true;
            // Told after this layout pass, so that the views the listener resizes are laid out again.
            post(new Runnable() {
                @Override
                public void run() {
                    finderViewInitListener.initComplete(frame.left, frame.right, frame.top, frame.bottom);
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        paint.setColor(MASK_COLOR);
        // Full-width strips above and below, and side strips only between top and bottom, so no
        // area is dimmed twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, getHeight(), paint);

        // Each corner is two lines along the frame's edges, pointing into the frame.
        float length = frame.width() / 8;
        paint.setColor(cornerColor);
        paint.setStrokeWidth(length / 4);
        for (float x : new float[]{frame.left, frame.right}) {
            for (float y : new float[]{frame.top, frame.bottom}) {
                // Arms from a left corner go right and arms from a right corner go left; top
                // corners go down and bottom corners go up.
                canvas.drawLine(x, y, x == frame.left ? x + length : x - length, y, paint);
                canvas.drawLine(x, y, x, y == frame.top ? y + length : y - length, paint);
            }
        }

        paint.setColor(describeColor);
        paint.setTextSize(describeFontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = frame.bottom;
        for (String line : promptText) {
            // Each line sits spacing + size below the last, so with size 16 and spacing 3 the
            // baselines are at bottom + 19 and bottom + 38, centred on the view's width.
            baseline += describeLineSpacing + describeFontSize;
            canvas.drawText(line, width / 2f, baseline, paint);
        }
    }
}
