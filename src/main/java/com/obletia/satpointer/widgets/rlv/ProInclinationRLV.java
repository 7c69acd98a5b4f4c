/*
 * Draws a vertical tape scale for an inclination, with a red pointer on its left and a green line
 * at the selected satellite's elevation. setInclination stores the value and invalidates the view.
 * onDraw centres the scale in the area above a 100 dp bottom strip and draws the pointer and the
 * numeric value at that centre. drawScale then lays out ticks at 10 dp per degree, so the current
 * inclination always sits on the pointer. The two rails, a quarter of the half-width either side
 * of the centre, are drawn last.
 */
package com.obletia.satpointer.Widgets.Rlv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.obletia.satpointer.Utils.AppState;
import com.obletia.satpointer.Utils.DeviceUtils;

public class ProInclinationRLV extends View {
    Canvas canvas;
    float density;
    float inclination;
    float selectedY;
    /**
     * The gap between one-degree ticks, in dp, before density scaling.
     */
    float pixelsPerDegree = 10f;
    private final Paint tickPaint;
    private Paint textPaint;
    private final Paint pointerPaint;

    float shortTickLength;
    float longTickLength;
    float tickThickness;

    private float centerX;
    private float centerY;
    private int arcX;

    @SuppressLint("WrongConstant")
    public ProInclinationRLV(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        tickPaint = new Paint();
        textPaint = new Paint();
        tickPaint.setStrokeWidth(5);
        tickPaint.setColor(Color.WHITE);

        density = getContext().getResources().getDisplayMetrics().density;

        textPaint.setColor(Color.WHITE);
        tickPaint.setTextSize(density * 15);
        textPaint.setTextSize(density * 25);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(Color.RED);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        shortTickLength = 4.5f * density;
        longTickLength = 7.5f * density;
        tickThickness = 1 * density;
    }

    public void setInclination(float inclination){
        this.inclination = inclination;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        centerX = width / 2;
        // The bottom 100 dp is left out of the centring; if 100 dp is 300 px, a height of 1000
        // gives a centerY of 350.
        centerY = (height - DeviceUtils.dpToPx(getContext(), 100)) / 2;


        pointerPaint.setStrokeWidth(3.9f);

        // arcX is the pointer's tip, 10 dp left of the left rail.
        arcX = ((int) (centerX - (centerX / 4) - (density * 10)));

        // The base of the triangle is 15 dp left of the tip and 20 dp tall, so the triangle points
        // right at the scale centre.
        Point point1 = new Point((int)(arcX - (density * 15)), (int) (centerY - (density * 10)));
        Point point2 = new Point((int)(arcX - (density * 15)), (int) (centerY + (density * 10)));
        Point point3 = new Point((int) (centerX - (float) (centerX / 4) - (density * 10)), (int) centerY);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(arcX - (15 * density), (int)centerY - (10 * density));
        path.lineTo(point2.x, point2.y);
        path.lineTo(point3.x, point3.y);
        path.lineTo(point1.x, point1.y);
        path.close();
        canvas.drawPath(path, pointerPaint);

        canvas.drawText(DeviceUtils.formatAngle(inclination) + "\u00b0", 16 * density, (int) (centerY + (8 * density)), textPaint);
        drawScale(this.canvas, (int) width, (int) height, centerY);

        // The rails are drawn after drawScale, so they use the 2 * tickThickness stroke that
        // drawScale leaves, not the 5 set in the constructor.
        canvas.drawLine(centerX + (centerX / 4), 0, centerX + (centerX / 4), height, tickPaint);
        canvas.drawLine(centerX - (centerX / 4), 0, centerX - (centerX / 4), height, tickPaint);
    }

    protected void drawScale(Canvas canvas, int width, int height, float centerY) {
        // needleAngle is the rounded inclination and difference is its signed remainder; 30.3
        // gives 30 and 0.3.
        int needleAngle = Math.round(inclination);

        // currentAngle => is satellite angle
        float currentAngle1 = AppState.getInstance().satellite.getElevation();
        int currentAngle = Math.round(currentAngle1);

        boolean moveUp = inclination > needleAngle;
        float difference = inclination - needleAngle;
        float differenceSatellite = currentAngle1 - currentAngle;

        float ticks = -180;
        // The satellite line's place in this frame, before any tick draws it: the tick of the
        // rounded elevation, 0 and below included, shifted by the signed rests.
        selectedY = ((currentAngle - needleAngle) + differenceSatellite - difference) * pixelsPerDegree * density + centerY;
        for (int i = needleAngle - 180; i <= needleAngle + 180 ; i++) {
            // Calculate y position based on the angle

            float length = shortTickLength;
            boolean showText = false;
            int text = i;
            if (i % 10 == 0) {
                length = longTickLength;
                showText = true;
            }
            // Tick i lands (i - inclination) * 10 dp from centerY, with larger angles lower down.
            // For 30.3, tick 30 is 3 dp above the centre and tick 31 is 7 dp below.
            float y = ((ticks - difference) * pixelsPerDegree * density) + centerY;

            // Ticks at 0 and below are compared as 360 + i, so -10 is compared as 350.
            int angle = i > 0 ? i : 360 + i ;
            // A matching tick gives the same selectedY again.
            if(angle == currentAngle){
               selectedY = ((ticks +    (differenceSatellite) - difference )* pixelsPerDegree * density) + centerY;
            }
            // length already holds pixels.
            canvas.drawRect(centerX - (centerX / 4), y - tickThickness, centerX - (centerX / 4) + length, y + tickThickness, tickPaint);
            canvas.drawRect(centerX + (centerX / 4) - length, y - tickThickness, centerX + (centerX / 4), y + tickThickness, tickPaint);
            tickPaint.setStrokeWidth(tickThickness * 2);
            tickPaint.setColor(Color.GREEN);

            // When the satellite line would fall into the bottom 100 dp strip, it is pinned just
            // above that strip; the line is redrawn on every pass.
            if(selectedY > height - DeviceUtils.dpToPx(getContext(), 100)){
                // show marker green on bottom.
                canvas.drawLine(centerX - (centerX / 4), height - DeviceUtils.dpToPx(getContext(), 100) - (tickThickness * 2), centerX + (centerX / 4), height - DeviceUtils.dpToPx(getContext(), 100) - (tickThickness * 2), tickPaint);
            }else {
                canvas.drawLine(centerX - (centerX / 4), selectedY, centerX + (centerX / 4), selectedY, tickPaint);
            }
            tickPaint.setColor(Color.WHITE);
            if (showText) {
                // Labels are drawn every 10 degrees. Values of 180 or more read as value - 180, so
                // 190 shows 10; negative values print unchanged.
                if(text >= 180){     // only show 0 to 180 .
                    text = text - 180;
                }
                // Uses tickPaint's 15 dp text, placed 10 dp right of the right rail and 15 px
                // below the tick.
                canvas.drawText(String.valueOf(text), centerX + (centerX / 4) +  (25 * density) - (density * 15), y + 15 , tickPaint);
            }
            ticks++;
        }
    }
}
