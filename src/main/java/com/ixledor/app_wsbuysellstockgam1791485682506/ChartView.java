package com.ixledor.app_wsbuysellstockgam1791485682506;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.List;
import java.util.Locale;

/**
 * Custom-drawn live scrolling stock chart. Renders the most recent prices as a
 * bold polyline with a translucent area fill, y-axis price labels, x-axis step
 * labels, a dashed $20 reference line, an optional stop-loss line, and a marker
 * on each news event. In colour mode each segment is green when its price is at
 * or above $20 and red when below; in no-cue mode it is a single neutral colour.
 */
final class ChartView extends View {

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path fillPath = new Path();
    private final Path markerPath = new Path();
    private final RectF rect = new RectF();

    private final float density;
    private StockGame game;
    private boolean colourCues = true;

    // Layout in pixels; computed each draw (and reused by toY()).
    private float plotL, plotR, plotTop, plotBottom;
    private double drawLo = 0.0, drawHi = 1.0;
    private int visibleFirst;

    // Dark chart palette.
    private static final int COL_BG = Color.rgb(11, 18, 32);
    private static final int COL_GRID = Color.rgb(38, 52, 76);
    private static final int COL_AXIS_TEXT = Color.rgb(148, 163, 184);
    private static final int COL_GREEN = Color.rgb(34, 197, 94);
    private static final int COL_RED = Color.rgb(239, 68, 68);
    private static final int COL_NEUTRAL = Color.rgb(226, 232, 240);
    private static final int COL_REF = Color.rgb(100, 116, 139);
    private static final int COL_AMBER = Color.rgb(251, 191, 36);

    ChartView(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(COL_GRID);
        gridPaint.setStrokeWidth(dp(1));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2.2f));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setStyle(Paint.Style.FILL);

        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setColor(COL_AXIS_TEXT);
        axisPaint.setTextSize(dp(11));

        boxTextPaint.setStyle(Paint.Style.FILL);
        boxTextPaint.setTextSize(dp(11));
        boxTextPaint.setFakeBoldText(true);
        boxTextPaint.setTextAlign(Paint.Align.CENTER);

        boxPaint.setStyle(Paint.Style.FILL);

        dotPaint.setStyle(Paint.Style.FILL);

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(dp(1));
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(4)}, 0));

        markerPaint.setStyle(Paint.Style.FILL);

        stopPaint.setStyle(Paint.Style.STROKE);
        stopPaint.setStrokeWidth(dp(1.5f));
        stopPaint.setColor(COL_AMBER);
        stopPaint.setPathEffect(new DashPathEffect(new float[]{dp(8), dp(4)}, 0));
    }

    /**
     * invalidate() schedules a redraw so the change shows without waiting for other updates.
     */
    void setGame(StockGame g) { this.game = g; invalidate(); }
    void setColourCues(boolean on) { this.colourCues = on; invalidate(); }

    private float dp(float v) { return v * density; }

    /** Number of steps spanned by the visible window (the chart scrolls). */
    private static final int WINDOW = StockGame.CHART_WINDOW;

    /** X pixel for a given absolute step within the fixed-width window starting at
     *  visibleFirst. Early on the data occupies only the left part of the chart
     *  rather than stretching to fill it. */
    private float stepX(int step) {
        // Uses float division so fractional positions keep their precision. The window spans
        // WINDOW+1 steps, so step visibleFirst+WINDOW lands exactly on plotR. For example, with
        // visibleFirst 0, step 90 falls halfway across.
        return plotL + (plotR - plotL) * (step - visibleFirst) / WINDOW;
    }

    private float toY(double price) {
        double r = (drawHi - drawLo);
        // drawHi-drawLo is at least 1 after the range step in onDraw. This guard only matters for
        // values set before that step.
        if (r <= 0) r = 1;
        return plotBottom - (float) ((price - drawLo) / r * (plotBottom - plotTop));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(COL_BG);
        int w = getWidth(), h = getHeight();
        // The background is filled before this return, so an empty or unattached chart still shows
        // the dark colour.
        if (w <= 0 || h <= 0 || game == null) return;

        float axisRight = dp(58);
        float axisBottom = dp(22);
        float axisTop = dp(10);
        plotL = dp(6);
        plotR = w - axisRight;
        plotTop = axisTop;
        plotBottom = h - axisBottom;
        // Drawing is skipped when either plot dimension is under 60dp, since the labels would
        // overlap.
        if (plotR - plotL < dp(60) || plotBottom - plotTop < dp(60)) return;

        List<Double> prices = game.getPrices();
        int n = prices.size();
        int last = n - 1;
        // Scrolling window: the view starts WINDOW steps before the latest one.
        visibleFirst = Math.max(0, last - WINDOW);

        // Y range over the visible window + stop-loss, padded.
        double lo = StockGame.START_PRICE, hi = StockGame.START_PRICE;
        for (int i = visibleFirst; i <= last; i++) {
            double p = prices.get(i);
            lo = Math.min(lo, p);
            hi = Math.max(hi, p);
        }
        boolean hasStop = game.hasStopLoss();
        if (hasStop) { double s = game.getStopPrice(); lo = Math.min(lo, s); }
        double range = hi - lo;
        // Padding is 12% of the range but at least 0.6. A range of 10 gives 1.2; a range of 2
        // gives 0.24, which is raised to 0.6.
        double pad = Math.max(range * 0.12, 0.6);
        // The bottom is clamped at 0 so the axis never shows negative prices.
        lo = Math.max(0, lo - pad);
        hi = hi + pad;
        // Forces a span of at least 1. A flat series at $20 would otherwise give a range of only
        // 1.2.
        if (hi - lo < 1) { hi = lo + 1; }
        drawLo = lo; drawHi = hi;

        double latest = prices.get(last);
        int latestColor = colourCues
                ? (latest >= StockGame.START_PRICE ? COL_GREEN : COL_RED) : COL_NEUTRAL;
        float currentY = toY(latest);

        // Horizontal grid + y price labels (each grid line covers its level).
        int ySteps = 5;
        for (int g = 0; g <= ySteps; g++) {
            float gy = plotBottom - (plotBottom - plotTop) * g / ySteps;
            canvas.drawLine(plotL, gy, plotR, gy, gridPaint);
            double lbl = drawLo + (drawHi - drawLo) * g / ySteps;
            // Hide a grid label that would collide with the current-price box on the right.
            if (Math.abs(gy - currentY) < dp(14)) continue;
            axisPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format(Locale.US, "$%.2f", lbl),
                    plotR + dp(5), gy + axisPaint.getTextSize() / 3f, axisPaint);
        }

        // X step labels at fixed absolute positions (multiples of 20). Labels too
        // close to the right axis column are skipped. The first label is
        // left-anchored when it sits at the left edge so it isn't half-clipped.
        int firstTick = ((visibleFirst + 19) / 20) * 20;
        // The bound is inclusive, so a tick can land on plotR itself. Its label is dropped by the
        // next check.
        for (int tickStep = firstTick; tickStep <= visibleFirst + WINDOW; tickStep += 20) {
            float lx = stepX(tickStep);
            canvas.drawLine(lx, plotTop, lx, plotBottom, gridPaint);
            if (lx > plotR - dp(10)) continue;  // no room left of the axis-label column
            // Only a tick at or just past visibleFirst can sit this close to plotL.
            axisPaint.setTextAlign(tickStep == firstTick && lx < plotL + dp(6)
                    ? Paint.Align.LEFT : Paint.Align.CENTER);
            canvas.drawText(String.valueOf(tickStep), lx, h - dp(6), axisPaint);
        }
        axisPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Step", plotR + dp(5), h - dp(6), axisPaint);

        // Stop-loss line.
        if (hasStop) {
            float sy = toY(game.getStopPrice());
            canvas.drawLine(plotL, sy, plotR, sy, stopPaint);
            axisPaint.setColor(COL_AMBER);
            axisPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("STOP-LOSS " + String.format(Locale.US, "$%.2f", game.getStopPrice()),
                    plotL + dp(4), sy - dp(4), axisPaint);
            // axisPaint is shared with the other labels, so its colour is restored after the amber
            // stop-loss text.
            axisPaint.setColor(COL_AXIS_TEXT);
        }

        // $20 reference line (dashed).
        float refY = toY(StockGame.START_PRICE);
        dashPaint.setColor(COL_REF);
        canvas.drawLine(plotL, refY, plotR, refY, dashPaint);

        // ---- Price segments, each coloured by the price at its end point ----
        float prevX = stepX(visibleFirst);
        float prevY = toY(prices.get(visibleFirst));
        for (int i = visibleFirst + 1; i <= last; i++) {
            float cx = stepX(i);
            float cy = toY(prices.get(i));
            // The colour rule matches the one for the latest price.
            double endPrice = prices.get(i);
            int segColor = colourCues
                    ? (endPrice >= StockGame.START_PRICE ? COL_GREEN : COL_RED)
                    : COL_NEUTRAL;
            // Area fill under this segment
            fillPath.reset();
            fillPath.moveTo(prevX, plotBottom);
            fillPath.lineTo(prevX, prevY);
            fillPath.lineTo(cx, cy);
            fillPath.lineTo(cx, plotBottom);
            fillPath.close();
            fillPaint.setColor(segColor);
            // setAlpha must follow setColor, because setColor replaces the alpha with that of the
            // opaque palette colour.
            fillPaint.setAlpha(colourCues ? 40 : 25);
            canvas.drawPath(fillPath, fillPaint);
            // Line segment
            linePaint.setColor(segColor);
            canvas.drawLine(prevX, prevY, cx, cy, linePaint);
            prevX = cx;
            prevY = cy;
        }
        float lastX = stepX(last);

        // News markers near the plot bottom: triangles in colour mode, diamonds otherwise.
        List<StockGame.NewsItem> news = game.getNews();
        float hs = dp(5);
        float ny = plotBottom - dp(8);
        for (int i = 0; i < news.size(); i++) {
            StockGame.NewsItem ev = news.get(i);
            // Events outside the visible steps are skipped, so markers never draw beyond the
            // plot's left or right edge.
            if (ev.step < visibleFirst || ev.step > last) continue;
            float ex = stepX(ev.step);
            markerPaint.setColor(colourCues ? (ev.up ? COL_GREEN : COL_RED) : COL_NEUTRAL);
            if (!colourCues) {
                markerPath.reset();
                markerPath.moveTo(ex, ny - hs); markerPath.lineTo(ex + hs, ny);
                markerPath.lineTo(ex, ny + hs); markerPath.lineTo(ex - hs, ny);
                markerPath.close();
                canvas.drawPath(markerPath, markerPaint);
            } else {
                markerPath.reset();
                if (ev.up) {
                    markerPath.moveTo(ex, ny - hs); markerPath.lineTo(ex - hs, ny + hs);
                    markerPath.lineTo(ex + hs, ny + hs);
                } else {
                    markerPath.moveTo(ex, ny + hs); markerPath.lineTo(ex - hs, ny - hs);
                    markerPath.lineTo(ex + hs, ny - hs);
                }
                markerPath.close();
                canvas.drawPath(markerPath, markerPaint);
            }
        }

        // Dashed horizontal line from last point to right axis
        dashPaint.setColor(latestColor);
        canvas.drawLine(lastX, currentY, plotR, currentY, dashPaint);

        // Glow + point
        dotPaint.setColor(latestColor);
        // The alpha is set back to 255 afterwards so the solid centre dot draws opaque.
        dotPaint.setAlpha(70);
        canvas.drawCircle(lastX, currentY, dp(8), dotPaint);
        dotPaint.setAlpha(255);
        canvas.drawCircle(lastX, currentY, dp(4), dotPaint);

        // Filled price box on the y-axis with the latest-price text.
        // Kept fully inside the view so it never clips at the top/bottom when the
        // price sits at the edge of the visible range.
        float boxH = dp(10);
        float boxTop = currentY - boxH, boxBot = currentY + boxH;
        // The clamp keeps the box height at 2*boxH. It moves the box instead of shrinking it, so
        // the text stays centred within a full-size box.
        if (boxTop < 0) { boxTop = 0; boxBot = 2 * boxH; }
        if (boxBot > h) { boxBot = h; boxTop = h - 2 * boxH; }
        float boxL = plotR + dp(2);
        rect.set(boxL, boxTop, w - dp(1), boxBot);
        boxPaint.setColor(latestColor);
        canvas.drawRoundRect(rect, dp(4), dp(4), boxPaint);
        // White text contrasts with the green and red boxes. The light neutral box uses the dark
        // background colour instead.
        boxTextPaint.setColor(colourCues ? Color.WHITE : COL_BG);
        canvas.drawText(String.format(Locale.US, "$%.2f", latest),
                rect.centerX(), rect.centerY() + boxTextPaint.getTextSize() / 3f, boxTextPaint);
    }
}
