/*
 * Draws a horizontally scrollable bar chart of integer values: one bar per value, labeled 1 to n,
 * with a dashed grid, a line at the mean and a shaded band one standard deviation either side.
 * setDataPoints stores the list and recomputes the max, min, mean and standard deviation, which
 * every draw then reads. Layout (axis rectangles, bar width, bar positions) is recomputed from the
 * view size on every call rather than cached. onDraw paints background, Y axis, X axis, bars and
 * then the average overlay, so the band sits over the bars. Taps select a bar and scrolls shift
 * offsetX, and each ends with invalidate.
 */
package com.lansanex.prochrono.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.List;

public class BarChartView extends View implements GestureDetector.OnGestureListener {
    /**
     * Sizes are in dp and are multiplied by displayMetrics.density where used, so PADDING at
     * density 2 is 20 pixels.
     */
    private static final int PADDING = 10;

    /**
     * Distance from the view's left edge to the Y axis line, padding included, since the Y axis
     * rect runs from PADDING out to this value.
     */
    private static final int YAXIS_WIDTH = 35;

    /**
     * Height of the strip under the plot that holds the bar number labels.
     */
    private static final int XAXIS_HEIGHT = 35;
    /**
     * Right margin kept free of bars; the mean value label is drawn inside it.
     */
    private static final int XAXIS_RIGHT_WIDTH = 40;

    /**
     * Bars never get narrower than this. Once n bars cannot fit in the axis width, the content
     * grows past it and must be scrolled.
     */
    private static final int MINIMUM_BAR_WIDTH = 40;

    private static final int LABEL_FONT_SIZE = 12;

    private static final int SCROLLBAR_RADIUS = 3;
    private static final int SCROLLBAR_HEIGHT = 5;

    private DisplayMetrics displayMetrics;

    private GestureDetectorCompat gestureDetector;

    // Draw state
    private Paint backgroundPaint = null;
    private Paint axisPaint = null;
    private Paint axisLinePaint = null;
    private Paint barPaint = null;
    private Paint barSelectedPaint = null;
    private Paint averageAreaPaint = null;
    private Paint averageLinePaint = null;
    private Paint axisLabelPaint = null;
    /**
     * Cached by calculate() and read by the draw methods. All four are 0 for an empty list.
     */
    private double dataPointMax = 0;
    private double dataPointMin = 0;
    private double dataPointAvg = 0;
    private double dataPointStdDev = 0;

    /**
     * Stats are recomputed only in setDataPoints, so replace the data through that call rather
     * than by editing this list.
     */
    private List<Integer> dataPoints = new ArrayList<Integer>();
    /**
     * Horizontal scroll in pixels, subtracted from every bar's x. At 0 the first bar is at the
     * left edge; at getMaxOffsetX the last bar is at the right edge.
     */
    private float offsetX = 0;
    /**
     * Index of the tapped bar, which is drawn with barSelectedPaint, or -1 when no bar is
     * selected.
     */
    private int activatedIndex = -1;

    /**
     * Set by scrollToRight and consumed by the next onDraw, because the maximum offset depends on
     * the view width, which is known at draw time.
     */
    private boolean shouldScrollRight = false;

    public BarChartView(Context context) {
        super(context);

        init(context);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public BarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Returns the same list object the view holds.
     */
    public List<Integer> getDataPoints() {
        return dataPoints;
    }

    /**
     * The list is stored by reference and the stats are recomputed immediately. This method does
     * not call invalidate.
     */
    public void setDataPoints(List<Integer> dataPoints) {
        this.dataPoints = dataPoints;
        calculate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDown returns true, so the detector reports the down event as handled and the view
        // keeps receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    //================================================================================
    // Private Methods
    //================================================================================

    private void init(Context context) {
        // Store the density so our drawing path doesn't have to keep calling the
        //  same method to get the same value.
        displayMetrics = getResources().getDisplayMetrics();

        // Registers this view as the listener, so the gesture methods below receive taps and
        // scrolls.
        gestureDetector = new GestureDetectorCompat(context, this);

        // Create our various paints.
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setARGB(255, 255, 255, 255);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setARGB(255, 0, 0, 0);
        axisPaint.setStrokeWidth(1 * displayMetrics.density);

        axisLabelPaint = new Paint();
        axisLabelPaint.setARGB(255, 0, 0, 0);
        axisLabelPaint.setStyle(Paint.Style.FILL);
        axisLabelPaint.setTextSize(LABEL_FONT_SIZE * displayMetrics.density);
        axisLabelPaint.setTypeface(Typeface.SANS_SERIF);

        axisLinePaint = new Paint();
        axisLinePaint.setStyle(Paint.Style.STROKE);
        axisLinePaint.setARGB(255, 189, 195, 199);
        axisLinePaint.setStrokeWidth(1 * displayMetrics.density);
        // Dashes and gaps are each 5 dp long.
        axisLinePaint.setPathEffect(new DashPathEffect(new float[]{5 * displayMetrics.density, 5 * displayMetrics.density}, 0));

        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setARGB(255, 41, 128, 185);

        barSelectedPaint = new Paint();
        barSelectedPaint.setStyle(Paint.Style.FILL);
        barSelectedPaint.setARGB(255, 39, 174, 96);

        averageAreaPaint = new Paint();
        averageAreaPaint.setStyle(Paint.Style.FILL);
        // An alpha of 180 out of 255 keeps the bars visible through the deviation band.
        averageAreaPaint.setARGB(180, 230, 126, 34);

        averageLinePaint = new Paint();
        averageLinePaint.setStyle(Paint.Style.STROKE);
        averageLinePaint.setARGB(255, 0, 0, 0);
        averageLinePaint.setStrokeWidth(1 * displayMetrics.density);
    }

    private void calculate() {
        // Calculate the max and min data points of the data set
        double dataPointMax = 0;
        // The results are built in locals and assigned to the fields together at the end.
        double dataPointMin = 0;
        double dataPointAvg = 0;
        double dataPointStdDev = 0;

        if (dataPoints.size() > 0) {
            // The maximum and minimum start at the opposite int extremes, so the first value
            // replaces both. For [3000, 3100, 2950], max becomes 3100, min 2950, and the mean is
            // 9050 / 3, about 3016.67.
            dataPointMax = Integer.MIN_VALUE;
            dataPointMin = Integer.MAX_VALUE;
            for (int val : dataPoints) {
                dataPointMax = Math.max(val, dataPointMax);
                dataPointMin = Math.min(val, dataPointMin);
                dataPointAvg += val;
            }

            // calculate mean
            dataPointAvg /= dataPoints.size();

            // calculate standard deviation
            double sumOfSquaredDiff = 0.0;
            for (int val : dataPoints) {
                sumOfSquaredDiff += Math.pow((val - dataPointAvg), 2.0);
            }
            // The sum is divided by n, not n - 1, which gives the population deviation. For [3000,
            // 3100, 2950] the squared differences sum to about 11666.7; divided by 3 that is
            // 3888.9, and the square root is about 62.36.
            double variance = (1.0 / dataPoints.size()) * sumOfSquaredDiff;
            dataPointStdDev = Math.sqrt(variance);
        }

        this.dataPointMax = dataPointMax;
        this.dataPointMin = dataPointMin;
        this.dataPointAvg = dataPointAvg;
        this.dataPointStdDev = dataPointStdDev;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Applied before any drawing, so this frame already uses the scrolled offset.
        if (shouldScrollRight) {
            offsetX = getMaxOffsetX();
            shouldScrollRight = false;
        }

        drawBackground(canvas);
        drawYAxis(canvas);
        drawXAxis(canvas);
        drawBars(canvas);
        drawAverage(canvas);
    }

    //================================================================================
    // Background Rect
    //================================================================================

    private void drawBackground(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
    }

    //================================================================================
    // Y Axis
    //================================================================================

    private Rect getYAxisBounds() {
        // Left and top sit at PADDING, and the right edge at YAXIS_WIDTH. The bottom leaves
        // XAXIS_HEIGHT plus two paddings, and the X axis rect starts at that bottom edge.
        return new Rect(
            (int)(PADDING * displayMetrics.density),                // left
            (int)(PADDING * displayMetrics.density),                // top
            (int)(YAXIS_WIDTH * displayMetrics.density),            // right
            (int)(getHeight() - XAXIS_HEIGHT * displayMetrics.density - 2 * displayMetrics.density * PADDING)    // bottom
        );
    }

    private float getYAxisMin() {
        // The Y range is widened 5% below the minimum and 5% above the maximum, then rounded. For
        // min 3000 and max 3200 the axis runs from 2850 to 3360.
        return Math.round(dataPointMin * 0.95);
    }

    private float getYAxisMax() {
        return Math.round(dataPointMax * 1.05);
    }

    /**
     * Maps a value to a pixel y: the axis min lands at the bottom of bounds and the max at the
     * top, since y grows downward. With top 20, height 500 and range 2850 to 3360, the value 3105
     * gives 20 + 500 - 500 / 510 * 255 = 270.
     */
    private float getYValue(int value) {
        Rect bounds = getYAxisBounds();
        float min  = getYAxisMin();
        float max = getYAxisMax();
        return bounds.top + bounds.height() - (bounds.height() / (max - min) * (value - min));
    }

    private float getYValue(float value) {
        Rect bounds = getYAxisBounds();
        float min  = getYAxisMin();
        float max = getYAxisMax();
        return bounds.top + bounds.height() - (bounds.height() / (max - min) * (value - min));
    }

    /**
     * The same mapping as the int and float forms; the double is narrowed to float before use.
     */
    private float getYValue(double value) {
        Rect bounds = getYAxisBounds();
        float min  = getYAxisMin();
        float max = getYAxisMax();
        return bounds.top + bounds.height() - (bounds.height() / (max - min) * ((float)value - min));
    }

    //================================================================================
    // X Axis
    //================================================================================

    private Rect getXAxisBounds() {
        // Spans from the Y axis's right edge to the view width minus the right margin, and from
        // the Y axis bottom down to PADDING above the view bottom. Bars stand on its top edge and
        // labels sit inside it.
        Rect yAxis = getYAxisBounds();
        int chartRight = (int)(getWidth() - XAXIS_RIGHT_WIDTH * displayMetrics.density);
        return new Rect(yAxis.right, yAxis.bottom, chartRight, getHeight() - (int)(PADDING * displayMetrics.density));
    }

    private float getXAxisMin() {
        return 1;
    }

    private float getXAxisMax() {
        if (dataPoints != null) {
            return dataPoints.size();
        }
        return 1;
    }

    private float getXValue(int index) {
        Rect bounds = getXAxisBounds();
        float barWidth = getBarWidth();
        // Bar i's center is the right edge of its slot in content n * barWidth wide, minus half a
        // bar, minus the scroll. With barWidth 80, n 5 and i 0, that is left + 400 / 5 - 40 = left
        // + 40, the middle of the first slot.
        return bounds.left + ( getDesiredContentWidth() * ( ((float)index + 1) / dataPoints.size()) ) - (barWidth / 2) - offsetX;
    }

    private float getBarWidth() {
        Rect bounds = getXAxisBounds();
        // Each bar gets an equal share of the axis width, but at least MINIMUM_BAR_WIDTH dp. For
        // example, 600 px shared by 30 points is 20 px, raised to 80 px at density 2, making the
        // content 2400 px wide.
        return Math.max((bounds.width() * (1.0f / dataPoints.size()) ), MINIMUM_BAR_WIDTH * displayMetrics.density);
    }

    private float getDesiredContentWidth() {
        return getBarWidth() * dataPoints.size();
    }

    private float getMaxOffsetX() {
        Rect bounds = getXAxisBounds();
        float contentWidth = getDesiredContentWidth();
        // How far the content overflows the axis width. Because bar width is at least an n-th
        // share of that width, this is about 0 when all bars fit.
        return contentWidth - bounds.width();
    }

    //================================================================================
    // Y Axis
    //================================================================================

    private void drawYAxis(Canvas canvas) {
        Rect yAxisBounds = getYAxisBounds();
        Rect xAxisBounds = getXAxisBounds();

        // Draw axis line
        canvas.drawLine(yAxisBounds.right - 1, yAxisBounds.top, yAxisBounds.right - 1, yAxisBounds.bottom, axisPaint);

        // Draw tick marks and labels
        int numticks = 10;
        float min  = getYAxisMin();
        float max = getYAxisMax();
        for (int i=0; i<=numticks; i++) {
            // Eleven labels step from max down to min in tenths of the range. For 2850 to 3360 the
            // step is 51, giving 3360, 3309 and so on down to 2850.
            int value = Math.round( min + ( ( (max - min) / numticks) * (numticks - i)) );
            float yVal = getYValue(value);

            String label = String.format("%d", value);
            Rect textBounds = new Rect();
            axisLabelPaint.getTextBounds(label, 0, label.length(), textBounds);

            Point textPoint = new Point(yAxisBounds.right, (int)yVal);

            // The label is right-aligned 5 dp left of the axis line and moved down by half its
            // height (textBounds.top is negative), so it is centered on the tick.
            canvas.drawText(label, textPoint.x - textBounds.width() - (5 * displayMetrics.density), textPoint.y - (textBounds.top / 2), axisLabelPaint);

            // Draw the horizontal gridlines
            Path gridline = new Path();
            // Each horizontal gridline runs from the Y axis to the right end of the X axis.
            gridline.moveTo(textPoint.x, textPoint.y);
            gridline.lineTo(xAxisBounds.right, textPoint.y);
            canvas.drawPath(gridline, axisLinePaint);
        }
    }

    //================================================================================
    // X Axis
    //================================================================================

    private void drawXAxis(Canvas canvas) {
        Rect xAxisBounds = getXAxisBounds();
        Rect yAxisBounds = getYAxisBounds();

        // First clip all labels, etc. to the bounds of the X Axis
        int clipLeft = xAxisBounds.left;
        int clipTop = yAxisBounds.top; // <- top so the lines can be drawn
        int clipRight = xAxisBounds.right;
        int clipBottom = xAxisBounds.bottom;
        canvas.save();
        // The clip covers the plot from the Y axis top to the bottom of the label strip, so labels
        // and gridlines of bars scrolled past either side are cut off. save and restore bound its
        // effect.
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);

        // Initialize a rect to check for label collisions
        Rect lastDrawnLabel = new Rect();

        // Draw the x axis label
        for (int i=0; i<dataPoints.size(); i++) {
            float yVal = xAxisBounds.top + (5 * displayMetrics.density);
            float xValue = getXValue(i);

            // Only draw the key text if there's enough room
            String label = String.format("%d", (i+1));
            Rect textBounds = new Rect();

            axisLabelPaint.getTextBounds(label, 0, label.length(), textBounds);

            Point textPoint = new Point((int)xValue, (int)yVal);

            // Frame for the label, offset 7 below the axis.
            Rect thisRect = new Rect(
                    textPoint.x - (textBounds.width() / 2), (int)(textPoint.y + (7 * displayMetrics.density)),
                    textPoint.x + textBounds.width(),        textPoint.y + (0 - textBounds.top)
            );
            // thisRect.top, 7 dp below the axis point, is also used as the text baseline. A label
            // is skipped when it would overlap the last label actually drawn, so with narrow bars
            // only every few numbers appear, while each gridline is still drawn.
            if (!Rect.intersects(lastDrawnLabel, thisRect)) {
                canvas.drawText(label, thisRect.left, thisRect.top, axisLabelPaint);

                // Update the rect that is holding the last drawn text
                lastDrawnLabel = thisRect;
            }

            // Draw vertical grid line
            Path gridline = new Path();
            // The vertical gridline runs through the bar's center from the label area up to the
            // top of the plot.
            gridline.moveTo(textPoint.x, textPoint.y);
            gridline.lineTo(textPoint.x, yAxisBounds.top);
            canvas.drawPath(gridline, axisLinePaint);
        }

        // Return the drawing to the original clip state
        canvas.restore();

        // Draw the axis line
        canvas.drawLine(xAxisBounds.left, xAxisBounds.top, xAxisBounds.right, xAxisBounds.top, axisPaint);
    }

    //================================================================================
    // Bars
    //================================================================================

    private void drawBars(Canvas canvas) {
        Rect xAxisBounds = getXAxisBounds();
        Rect yAxisBounds = getYAxisBounds();
        // The drawn bar takes 95% of its slot, leaving a gap split between neighbours. Tap
        // detection still uses the full slot width.
        float barWidth = getBarWidth() * 0.95f;
        float yVal;

        // First clip all labels, bars, etc. to the bounds of the X Axis
        int clipLeft = xAxisBounds.left;
        int clipTop = yAxisBounds.top; // Top bounds of the yaxis
        int clipRight = xAxisBounds.right;
        int clipBottom = xAxisBounds.bottom;
        canvas.save();
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);

        for (int i=0; i<dataPoints.size(); i++) {
            // Save the bar height so we can use it to write the value in the proper place
            int dataPoint = dataPoints.get(i);

            yVal = getYValue(dataPoint);

            float bottom = xAxisBounds.top;

            float xValue = getXValue(i);

            float right = xValue + (barWidth / 2);
            float left = xValue - (barWidth / 2);

            // Label the bar
            String text = String.format("%d", dataPoint);
            Rect textBounds = new Rect();

            axisLabelPaint.getTextBounds(text, 0, text.length(), textBounds);

            // Center the text.
            float xLabelPos = left + (((right - left) / 2)) - textBounds.width() / 2;
            // The value label's baseline sits one text height above the bar top, because
            // textBounds.top is negative.
            float yLabelPos = yVal - (0 - textBounds.top);

            canvas.drawText(text, xLabelPos, yLabelPos, axisLabelPaint);

            // The selected bar uses the same rectangle, only with barSelectedPaint.
            if (activatedIndex == i) {
                float activatedLeft = xValue - (barWidth / 2);
                float activatedRight = xValue + (barWidth / 2);
                float activatedTop = yVal;
                float activatedBottom = xAxisBounds.top;
                canvas.drawRect(activatedLeft, activatedTop, activatedRight, activatedBottom, barSelectedPaint);
            } else {
                canvas.drawRect(left, yVal, right, bottom, barPaint);
            }

        }

        canvas.restore();
    }

    //================================================================================
    // Stats (Average, Standard Deviation...)
    //================================================================================

    private void drawAverage(Canvas canvas) {
        // The overlay is not clipped. It spans from the Y axis line to the right end of the X
        // axis, so it stays fixed while the bars scroll.
        Rect xAxisBounds = getXAxisBounds();
        Rect yAxisBounds = getYAxisBounds();

        float startx = yAxisBounds.right;
        float stopx = xAxisBounds.right;
        // The mean and the band edges are rounded to whole numbers before mapping. A mean of
        // 3016.67 with a deviation of 62.36 puts the line at 3017 and the band from 2954 to 3079.
        float averageY = getYValue(Math.round(dataPointAvg));

        // Draw the line denoting the average of all the data points
        canvas.drawLine(startx, averageY, stopx, averageY, averageLinePaint);

        // Draw the color background region.
        float stdDevTop = getYValue(Math.round(dataPointAvg + dataPointStdDev));
        float stdDevBottom = getYValue(Math.round(dataPointAvg - dataPointStdDev));
        canvas.drawRect(startx, stdDevTop, stopx, stdDevBottom, averageAreaPaint);

        String averageText = String.format("%d", (int) Math.round(dataPointAvg));
        Rect averageBounds = new Rect();
        axisLabelPaint.getTextBounds(averageText, 0, averageText.length(), averageBounds);
        // The mean value is drawn in the right margin, 5 dp past the end of the line, and
        // vertically centered on it.
        canvas.drawText(averageText, stopx + displayMetrics.density * 5, averageY - averageBounds.top / 2, axisLabelPaint);

    }

    //================================================================================
    // Gestures
    //================================================================================

    @Override
    public boolean onDown(MotionEvent e) { return true; }

    /**
     * The hit test uses each bar's full slot width and runs from the bar top down to the axis. The
     * first bar containing the point wins.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Detect which bar was touched
        float ex = e.getX();
        float ey = e.getY();

        Rect xAxisBounds = getXAxisBounds();
        float barWidth = getBarWidth();

        // Reset before the search, so a tap that misses every bar clears the selection.
        activatedIndex = -1;

        for (int i=0; i<dataPoints.size(); i++) {
            int val = dataPoints.get(i);
            float valY = getYValue(val);
            float bottom = xAxisBounds.top;

            float xValue = getXValue(i);

            float right = xValue + (barWidth / 2);
            float left = xValue - (barWidth / 2);

            Rect r = new Rect((int)left, (int)valY, (int)right, (int)bottom);
            if (r.contains((int) ex, (int) ey)) {
                activatedIndex = i;

                break;
            }
        }

        invalidate();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    // Scrolling right means new content is appearing on the right, but that means the content is actually moving in the opposite direction
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The offset is clamped to the range 0 to getMaxOffsetX. With 2400 px of content and a 600
        // px axis it stays between 0 and 1800.
        offsetX += distanceX;

        if (offsetX < 0) { offsetX = 0; }
        float maxOffsetX = getMaxOffsetX();
        if (offsetX > maxOffsetX) { offsetX = maxOffsetX; }

        invalidate();

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

    //================================================================================
    // Utility methods
    //================================================================================

    public void scrollToRight() {
        // The offset is deferred to onDraw, since it needs the laid-out width.
        shouldScrollRight = true;
        invalidate();
    }

    public Point getOptimalSize() {
        // Width is the bar content plus the right margin plus 55 dp on the left; height is 80% of
        // that plus two paddings. At density 2 with five 80 px bars: 400 + 80 + 110 = 590 wide,
        // 472 + 40 = 512 high.
        float destinationWidth = getDesiredContentWidth() + (XAXIS_RIGHT_WIDTH * displayMetrics.density) + (55 * displayMetrics.density);
        float destinationHeight = (destinationWidth * 0.8f) + (2 * PADDING * displayMetrics.density);

        return new Point((int)destinationWidth, (int)destinationHeight);
    }
}
