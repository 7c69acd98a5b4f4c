/*
 * Draws a compass dial whose scale runs from 0 at the top through 180 to negative values on the
 * left, with a target needle and a green value. setTarget stores the heading as negative radians,
 * along with the target and two strings, and then invalidates the view. onDraw sizes the ring from
 * the width, draws the center text, then the pointer and needle under one heading rotation. It
 * then draws the ticks under a fresh heading rotation, a fixed green top marker, the scale numbers
 * inside the ring, and the target value outside the ring at its matching angle. drawPointer leaves
 * its save open, and onDraw's first restore closes it.
 */
package com.obletia.satpointer.Widgets.Cpv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class CompassViewLNB extends View {
    Canvas canvas;
    private Typeface typeface;
    private final Paint textPaint;
    private final Paint tickPaint;
    private final Paint pointerPaint;
    private final Path pointerPath;
    float density;

    private float heading;
    private float target;

    private String topLabel = "\u2015";
    private String centerLabel = "\u2015";

    float shortTickLength;
    float longTickLength;
    float markerLength;
    float majorTickWidth;
    float minorTickWidth;
    float pointerWidth;

    private float centerX;
    private float centerY;
    private float ringRadius;
    private float secondaryRadius;
    private float labelRadius;
    private float tickX;

    float pointerOuterRadius;
    float pointerInnerRadius;

    public CompassViewLNB(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.FILL);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(Color.RED);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        pointerPath = new Path();

        density = getContext().getResources().getDisplayMetrics().density;

        shortTickLength = 17 * density;  // Short tick length
        longTickLength = 18 * density;  // Long tick length
        markerLength = 28 * density;  // Marker length
        majorTickWidth = 2.2f * density;  // Major tick width
        minorTickWidth = 0.6f * density;   // Minor tick width
        pointerWidth = 12 * density;
    }

    private void drawLabel(Canvas canvas, int degrees, String label) {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);

        float angle = heading + (float) Math.toRadians(degrees);
        float x = (float) Math.cos(angle) * labelRadius + centerX;
        float y = (float) Math.sin(angle) * labelRadius + centerY - (textBounds.top + textBounds.bottom) / 2;

        canvas.drawText(label, x, y, textPaint);
    }

    private void drawNeedle(Canvas canvas, int rotation) {
        tickPaint.setStrokeWidth(majorTickWidth);
        canvas.rotate(rotation, centerX, centerY);
        tickPaint.setColor(Color.GREEN);
        canvas.drawLine(centerX, (centerY - (ringRadius)), centerX, (centerY - ringRadius - longTickLength), tickPaint);

    }

    /**
     * Draws the label in green, then resets textPaint to white so later text, including the next
     * frame's center label, stays white.
     */
    private void drawHighlightedLabel(Canvas canvas, String label, int degrees) {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);

        float angle = (heading) + (float) Math.toRadians(degrees);
        textPaint.setColor(Color.GREEN);
        float x = (float) Math.cos(angle) * labelRadius + centerX;
        float y = (float) Math.sin(angle) * labelRadius + centerY - (textBounds.top + textBounds.bottom) / 2;

        canvas.drawText(label, x, y, textPaint);
        textPaint.setColor(Color.WHITE);
    }


    public void setTarget(float heading, float target, String topLabel, String centerLabel) {
        this.target = target;
        this.heading = - (float) Math.toRadians(heading);
        this.topLabel = topLabel;
        this.centerLabel = centerLabel;


        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        // ringRadius is four ninths of the width (half less a ninth of half), so 900 px gives 400.
        ringRadius = (width / 2) - (width / 2) / 9 ;
        centerX = width / 2;
        centerY = height / 2;

        // The center label is drawn before the label section sets the size and typeface. It
        // therefore uses the settings left by the previous frame (20 dp, bold), or the
        // constructor's settings on the first frame.
        drawCenterLabel(canvas);
        drawPointer(canvas);

        tickX = centerX - ringRadius;

        // Draw the needle
        drawNeedle(canvas, (int)target);
        // Pops the save from drawPointer, which removes the heading and needle turns; the new save
        // gives the tick loop a state to return to.
        canvas.restore();
        canvas.save();

        // Draw the ticks
        canvas.rotate((float)Math.toDegrees(heading), centerX, centerY);
        tickPaint.setColor(Color.WHITE);
        // Runs 361 times, so 0 and 360 both draw a long tick at the same spot. The canvas ends one
        // degree past a full turn, and the restore that follows discards this.
        for (int i = 0; i <= 360; i++) {
            if (i % 30 == 0) {
                tickPaint.setStrokeWidth(majorTickWidth);  // Major ticks
                canvas.drawLine(tickX, centerY, tickX - longTickLength, centerY, tickPaint);
            } else {
                tickPaint.setStrokeWidth(minorTickWidth);  // Minor ticks
                canvas.drawLine(tickX, centerY, tickX - shortTickLength, centerY, tickPaint);
            }
            canvas.rotate(1, centerX, centerY);  // Rotate the canvas 1 degree at a time
        }

        canvas.restore();
        drawMarker(canvas);

        // Draw labels
        textPaint.setTextSize(20 * density);
        textPaint.setTypeface(typeface);
        labelRadius = ringRadius - (ringRadius / 6);
        // Values run clockwise from 0 at the top (angle 270) to 180 at the bottom, and back
        // through negative values on the left.
        drawLabel(canvas, 30, "120");
        drawLabel(canvas, 60, "150");
        drawLabel(canvas, 90, "180");
        drawLabel(canvas, 120, "-150");
        drawLabel(canvas, 150, "-120");
        drawLabel(canvas, 180, "-90");
        drawLabel(canvas, 210, "-60");
        drawLabel(canvas, 240, "-30");
        drawLabel(canvas, 270, "0");
        drawLabel(canvas, 300, "30");
        drawLabel(canvas, 330, "60");
        drawLabel(canvas, 360, "90");

        textPaint.setTextSize(20 * density);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        secondaryRadius = ringRadius - (ringRadius / 6);
        // labelRadius is reused: it changes from five sixths of the ring to five fourths, so the
        // target text sits outside the ring; a radius of 400 gives 500.
        labelRadius = ringRadius + (ringRadius / 4);
        // The text is the target as a float string such as 30.0. It is placed at toCompassAngle of
        // the truncated target, beside the needle.
        drawHighlightedLabel(canvas, target + "", toCompassAngle((int) target));
    }

    /**
     * A bar that stays at the top of the ring, markerLength long outward from its edge, and does
     * not turn with the heading.
     */
    private void drawMarker(Canvas canvas) {
        RectF markerRect = new RectF(
                centerX - majorTickWidth / 2,
                centerY - (ringRadius + markerLength),
                centerX + majorTickWidth / 2,
                centerY - (ringRadius)
        );
        tickPaint.setColor(Color.GREEN);
        canvas.drawRect(markerRect, tickPaint);
    }

    private void drawCenterLabel(Canvas canvas) {
        canvas.drawText(centerLabel, centerX, centerY - ringRadius / 3, textPaint);

    }
    /**
     * Draws the triangle under a saved, heading-rotated canvas and leaves that state in place, so
     * drawNeedle's turn adds to it.
     */
    private void drawPointer(Canvas canvas) {
        pointerOuterRadius = ringRadius + 21f * density;
        pointerInnerRadius = ringRadius + ringRadius / 5f;
        pointerPath.reset();
        pointerPath.moveTo(centerX - pointerWidth / 2, centerY - pointerOuterRadius);
        pointerPath.lineTo(centerX + pointerWidth / 2, centerY - pointerOuterRadius);
        pointerPath.lineTo(centerX, centerY - pointerInnerRadius);
        pointerPath.close();

        canvas.save();
        canvas.rotate((float) Math.toDegrees(heading), centerX, centerY);
        canvas.drawPath(pointerPath, pointerPaint);
    }
    /**
     * Gives the drawing angle of a scale value, matching onDraw's numbers: 0 gives 270, -30 gives
     * 360 - 120 = 240, and 120 gives 30.
     */
    int toCompassAngle(int angle){
        if(angle <= 90){
            return (360 -  Math.abs(angle - 90));
        }else {
            return Math.abs((angle - 90) % 360);
        }
    }

}
