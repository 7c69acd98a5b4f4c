/*
 * Draws a circular compass dial for a heading and a target angle. setTarget stores the heading as
 * negative radians, so the dial turns counter-clockwise as the heading grows, and asks for a
 * redraw. onDraw derives every radius from the measured width, then draws in order: the red
 * pointer, the heading-rotated tick ring, the green target needle, a fixed marker at the top, the
 * numbered and lettered labels, and the heading and target text below. drawPointer must run before
 * the tick loop, because the canvas state it saves is the one onDraw restores after the needle.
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

import com.obletia.satpointer.Utils.AppState;

public class CompassView extends View {
    float width;
    float height;
    Canvas canvas;
    private final Paint textPaint;
    private final Paint fillPaint;
    private final Paint pointerPaint;
    private final Path pointerPath;
    float density;

    /**
     * Negated radians of the heading passed to setTarget; a heading of 30 is stored as about
     * -0.524, which turns the dial 30 degrees counter-clockwise.
     */
    private float heading;
    private float target;

    private int degrees;

    float shortTickLength;
    float longTickLength;
    float markerLength;
    float majorTickWidth;
    float minorTickWidth;
    float pointerWidth;

    private float centerX;
    private float centerY;
    private float ringRadius;
    private float numberRadius;
    private float labelRadius;
    private float tickX;

    float pointerOuterRadius;
    float pointerInnerRadius;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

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

    /**
     * Angle 0 is screen right and angles grow clockwise because y points down, so 270 puts N at
     * the top when heading is 0. Bounds come from the first character only, which covers these
     * one-letter labels. Subtracting the mid of top and bottom (top is negative) centres the glyph
     * vertically on the point.
     */
    private void drawLabel(Canvas canvas, int degrees, String label) {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, 1, textBounds);

        double angle = heading + Math.toRadians(degrees);
        float x = (float) Math.cos(angle) * labelRadius + centerX;
        float y = (float) Math.sin(angle) * labelRadius + centerY - (textBounds.top + textBounds.bottom) / 2.0f;

        canvas.drawText(label, x, y, textPaint);
    }

    /**
     * Uses the same placement as drawLabel, but on numberRadius and measuring the whole string.
     * Each label reads degrees plus 90 mod 360, so 270 shows 0 at the top and 30 shows 120.
     */
    private void drawOuterLabel(Canvas canvas, int degrees, String label) {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);

        float angle = heading + (float) Math.toRadians(degrees);

        float x = (float) Math.cos(angle) * numberRadius + centerX;
        float y = (float) Math.sin(angle) * numberRadius + centerY - (textBounds.top + textBounds.bottom) / 2;

        canvas.drawText(label, x, y, textPaint);
    }



    /**
     * Turns the canvas clockwise by degrees and leaves it turned; onDraw's restore undoes this.
     * fillPaint stays green afterwards, and that is the colour drawMarker then uses.
     */
    private void drawNeedle(Canvas canvas, int degrees, int rotation, String target) {
        fillPaint.setStrokeWidth(majorTickWidth);
        canvas.rotate(degrees, centerX, centerY);
        fillPaint.setColor(Color.GREEN);
        canvas.drawLine(centerX, (centerY - (ringRadius)), centerX, (centerY - ringRadius - longTickLength), fillPaint);
    }

    private void drawMarker(Canvas canvas) {
        RectF markerRect = new RectF(
                centerX - majorTickWidth / 2,
                centerY - (ringRadius + markerLength),
                centerX + majorTickWidth / 2,
                centerY - (ringRadius)
        );
        canvas.drawRect(markerRect, fillPaint);
    }

    public void setTarget(float heading, float target, int degrees, String topLabel) {
        this.target = target;
        this.heading = -(float) Math.toRadians(heading);
        this.degrees = degrees;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // ringRadius is a third of the width (half less a sixth), so 900 px gives 300; every
        // radius below is recomputed from it on each frame.
        ringRadius = (width / 2) - (width / 2) / 3 ;
        centerX = width / 2;
        centerY = height / 2;

        drawPointer(canvas);

        tickX = centerX - ringRadius;
        // The loop's 360 one-degree turns add a full circle, so the canvas ends at this heading
        // angle again for drawNeedle.
        canvas.rotate((float)Math.toDegrees(heading), centerX, centerY);

        // Draw the ticks
        fillPaint.setColor(Color.WHITE);
        // 360 ticks, one a degree. Each tick is drawn horizontally, left of the ring, then the
        // canvas turns one degree, a full turn in all, so the needle is measured from the ticks.
        for (int i = 0; i < 360; i++) {
            if (i % 30 == 0) {
                fillPaint.setStrokeWidth(majorTickWidth);  // Major ticks
                canvas.drawLine(tickX, centerY, tickX - longTickLength, centerY, fillPaint);
            } else {
                fillPaint.setStrokeWidth(minorTickWidth);  // Minor ticks
                canvas.drawLine(tickX, centerY, tickX - shortTickLength, centerY, fillPaint);
            }
            canvas.rotate(1, centerX, centerY);  // Rotate the canvas 1 degree at a time
        }
        // The needle angle is the target truncated to whole degrees, measured clockwise from the
        // top of the rotated ring.
        drawNeedle(canvas, (int) target, toCompassAngle((int) AppState.getInstance().azimuth),  ((int)AppState.getInstance().azimuth) +  "");
        // Returns to the state saved at the end of drawPointer, so the marker and labels are drawn
        // without the heading or needle rotation.
        canvas.restore();

        drawMarker(canvas);

        textPaint.setTextSize(20*density);
        textPaint.setTypeface(Typeface.DEFAULT);
        // The numbers sit two thirds of the way from the ring to the half width; a width of 900
        // gives 300 + 150 / 1.5 = 400.
        numberRadius = ringRadius + (centerX - ringRadius) / 1.5f;
        drawOuterLabel(canvas, 30, "120");
        drawOuterLabel(canvas, 60, "150");
        drawOuterLabel(canvas, 90, "180");
        drawOuterLabel(canvas, 120, "210");
        drawOuterLabel(canvas, 150, "240");
        drawOuterLabel(canvas, 180, "270");
        drawOuterLabel(canvas, 210, "300");
        drawOuterLabel(canvas, 240, "330");
        drawOuterLabel(canvas, 270, "0");
        drawOuterLabel(canvas, 300, "30");
        drawOuterLabel(canvas, 330, "60");
        drawOuterLabel(canvas, 360, "90");

        textPaint.setTextSize(30*density);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // The letters sit inside the ring at five sixths of its radius, which is 250 for a radius
        // of 300.
        labelRadius = ringRadius - (ringRadius / 6);
        drawLabel(canvas, 0, "E");
        drawLabel(canvas, 90, "S");
        drawLabel(canvas, 180, "W");
        drawLabel(canvas, 270, "N");

        // Both texts are centred under the ring; with a radius of 300 they sit at centerY + 550
        // and centerY + 650.
        canvas.drawText(degrees + "\u00b0", centerX, centerY + (ringRadius + ( ringRadius / 3 * 2.5f)) , textPaint);
        canvas.drawText("Target : " + target, centerX, centerY + (ringRadius + ( ringRadius / 3 * 3.5f)) , textPaint);
    }

    /**
     * Builds a triangle with its base at pointerOuterRadius and its tip at pointerInnerRadius,
     * straight above the centre, and draws it turned by the heading.
     */
    private void drawPointer(Canvas canvas) {
        pointerOuterRadius = ringRadius + 21f * density;
        pointerInnerRadius = ringRadius + ringRadius / 4f;
        pointerPath.reset();
        pointerPath.moveTo(centerX - pointerWidth / 2, centerY - pointerOuterRadius);
        pointerPath.lineTo(centerX + pointerWidth / 2, centerY - pointerOuterRadius);
        pointerPath.lineTo(centerX, centerY - pointerInnerRadius);
        pointerPath.close();

        canvas.save();
        canvas.rotate((float) Math.toDegrees(heading), centerX, centerY);
        canvas.drawPath(pointerPath, pointerPaint);
        canvas.restore();

        // Saved state is restored in onDraw after the ticks are drawn
        canvas.save();
    }
    /**
     * Maps a scale value to the drawing angle where that label sits. Values up to 90 give 360 -
     * |angle - 90|, so 0 gives 270 and 30 gives 300. Larger values give (angle - 90) mod 360, so
     * 120 gives 30.
     */
    int toCompassAngle(int angle){
        if(angle <= 90){
            return (360 -  Math.abs(angle - 90));
        }else {
            return Math.abs((angle - 90) % 360);
        }
    }
}
