/*
 * Runs a one-screen stock trading game on Android. The activity builds its whole view tree in
 * code, holds a single StockGame and updates its widgets from that object's getters in refresh. A
 * main-thread Handler posts the ticker after each STEP_MS delay. Each tick calls advance,
 * refreshes the screen, shows any pending event text, and then either reschedules itself or stops
 * and shows the win overlay. Trade buttons go through TradeListener into buyAll or sellAll, while
 * the pause, colour and restart controls change the running and colour flags before calling
 * refresh. Lifecycle callbacks cancel the pending tick on pause and destroy, and schedule it again
 * on resume.
 */
package com.ixledor.app_wsbuysellstockgam1791485682506;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class MainActivity extends Activity {
    // A small stock market game. The stock ticks once a second, has a simulated
    // bid/ask order book, a price chart, and the option to buy with a stop-loss
    // at 90% of the buy price.

    private static final int BID_LEVELS = StockGame.BOOK_LEVELS;
    private static final int ASK_LEVELS = StockGame.BOOK_LEVELS;
    /**
     * Delay in milliseconds before each tick. Each tick posts the next one, so the real period is
     * this delay plus the time the tick itself takes.
     */
    private static final int STEP_MS = 1000;

    // Palette
    private static final int COL_BG = Color.rgb(11, 18, 32);
    private static final int COL_PANEL = Color.rgb(22, 33, 54);
    private static final int COL_TEXT = Color.WHITE;
    private static final int COL_MUTED = Color.rgb(148, 163, 184);
    private static final int COL_GREEN = Color.rgb(34, 197, 94);
    private static final int COL_RED = Color.rgb(239, 68, 68);
    private static final int COL_NEUTRAL = Color.rgb(226, 232, 240);
    private static final int COL_BLUE = Color.rgb(56, 189, 248);
    private static final int COL_AMBER = Color.rgb(251, 191, 36);
    /**
     * Used both for the buy and sell button fills and for the bid and ask depth bars when colour
     * cues are on.
     */
    private static final int COL_BUY = Color.rgb(22, 135, 74);
    private static final int COL_SELL = Color.rgb(185, 45, 45);
    // News panel tints.
    private static final int COL_UP_TINT = Color.rgb(16, 56, 38);
    private static final int COL_DOWN_TINT = Color.rgb(70, 24, 30);
    // Depth-bar fill used when red/green cues are off.
    private static final int COL_BAR_NEUTRAL = Color.rgb(71, 85, 105);

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Created once in onCreate and reset in place on restart, so the chart keeps the same
     * reference for the activity's whole life.
     */
    private StockGame game;
    /**
     * Bound to the main looper, so the ticker runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The user's wish for the market to run. It is false while paused and after a win, and
     * onResume and onTick only schedule a tick while it is true.
     */
    private boolean userRunning = true;
    // Red/green cues for price, change, value, chart, order book and news.
    // Default ON; when OFF directional colours go neutral.
    private boolean colourCues = true;

    // Widgets
    private TextView priceView;
    private TextView changeView;
    private TextView cashView;
    private TextView sharesView;
    private TextView valueView;
    private TextView stopView;
    private TextView goalView;
    private TextView statusView;
    private TextView spreadView;
    private ChartView chart;
    private LinearLayout newsPanel;
    private TextView newsTitle;
    private TextView newsHeadline;
    private TextView newsBody;
    private final OrderRow[] bidRows = new OrderRow[BID_LEVELS];
    private final OrderRow[] askRows = new OrderRow[ASK_LEVELS];
    private FrameLayout overlay;
    private TextView overlayTitle;
    private TextView overlayBody;
    private Button pauseButton;
    private Button colourButton;

    /**
     * A single shared Runnable lets removeCallbacks cancel any pending tick by identity.
     */
    private final Runnable ticker = new Runnable() {
        public void run() { onTick(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game must exist before buildUi, which hands it to the chart, and the views must
        // exist before refresh writes into them.
        game = new StockGame(new Random());
        buildUi();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this is where a fresh activity schedules its first
        // tick. The overlay check keeps the market stopped while the win card is up.
        if (userRunning && overlay.getVisibility() != View.VISIBLE) {
            scheduleTick();
        }
    }

    @Override
    protected void onPause() {
        // Cancelling here stops the market from moving while the screen is not in the foreground.
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }

    private void scheduleTick() {
        // Removing first leaves at most one pending tick, so calling this twice, for example from
        // togglePause and then onResume, never doubles the speed.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, STEP_MS);
    }

    private void stopTicking() {
        handler.removeCallbacks(ticker);
    }

    private void onTick() {
        // Advance, then refresh, then read the event, so the status line describes the state just
        // drawn.
        game.advance();
        refresh();

        String event = game.takeEvent();
        // A null event leaves the previous status text, such as the last trade message, in place.
        if (event != null) {
            statusView.setText(event);
        }

        // A win stops the ticker and clears userRunning, so neither this method nor onResume
        // restarts it behind the overlay.
        if (game.takeWinEvent()) {
            userRunning = false;
            stopTicking();
            showWin();
        } else if (userRunning) {
            scheduleTick();
        }
    }

    private void togglePause() {
        userRunning = !userRunning;
        if (userRunning) {
            scheduleTick();
        } else {
            stopTicking();
        }
        // Refresh flips the button label between Pause and Resume.
        refresh();
    }

    private void confirmRestart() {
        new AlertDialog.Builder(this)
                .setTitle("Restart game?")
                .setMessage("Your cash, shares, stop-loss, chart, news and order book will reset to $100.00 and the market will start again.")
                .setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restartGame();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void restartGame() {
        // Cancelling before reset keeps a tick that is already queued from advancing the game just
        // after it is cleared.
        stopTicking();
        game.reset();
        // Restart can also come from the win card, without confirmation, so the overlay is hidden
        // here too.
        overlay.setVisibility(View.GONE);
        userRunning = true;
        statusView.setText("New game. Stonk Inc is open for trading at $20.00.");
        refresh();
        scheduleTick();
    }

    private void showWin() {
        overlay.setVisibility(View.VISIBLE);
        overlayTitle.setText("You reached $1,000!");
        overlayTitle.setTextColor(COL_GREEN);
        overlayBody.setText("Your total value is " + StockGame.money(game.getValue())
                + " after " + game.getStep() + " steps. The game keeps going: keep trading or restart.");
    }

    private void hideWinAndContinue() {
        overlay.setVisibility(View.GONE);
        userRunning = true;
        // Scheduling before refresh is harmless because the tick fires only after STEP_MS. Refresh
        // then restores the Pause label.
        scheduleTick();
        refresh();
    }

    // ---------- UI construction ----------

    private void buildUi() {
        // The root is a FrameLayout so the win overlay, added to it last, stacks above the whole
        // body.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(COL_BG);

        LinearLayout body = vertical();
        body.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.addView(body, new FrameLayout.LayoutParams(MATCH, MATCH));

        // Header: title + big price.
        LinearLayout headerRow = vertical();
        TextView title = text("Stonk Inc", 21, COL_TEXT, true);
        headerRow.addView(title);
        TextView subtitle = text("STNK \u00b7 Fictional company \u00b7 Simulated market", 11, COL_MUTED, false);
        headerRow.addView(subtitle);
        body.addView(headerRow, lp(MATCH, WRAP, 0));

        LinearLayout priceBlock = vertical();
        priceView = text("$20.00", 32, COL_TEXT, true);
        changeView = text("", 14, COL_MUTED, false);
        priceBlock.addView(priceView);
        priceBlock.addView(changeView);
        body.addView(priceBlock, lp(MATCH, WRAP, 2));

        // Chart (fills remaining space).
        chart = new ChartView(this);
        chart.setGame(game);
        chart.setMinimumHeight(dp(140));
        // Height 0 with weight 1 lets the chart take all vertical space left after the other rows,
        // but never less than its 140dp minimum.
        LinearLayout.LayoutParams chartLp = new LinearLayout.LayoutParams(MATCH, 0, 1);
        chartLp.topMargin = dp(6);
        body.addView(chart, chartLp);

        // Latest market news panel.
        View newsView = buildLatestNews();
        body.addView(newsView, lp(MATCH, WRAP, 6));

        // Status line.
        statusView = text("Buy with all your cash or sell all your shares. No trading fees.", 13, COL_MUTED, false);
        statusView.setMaxLines(2);
        body.addView(statusView, lp(MATCH, WRAP, 4));

        // Stats row.
        LinearLayout stats = row();
        cashView = addStat(stats, "Cash");
        sharesView = addStat(stats, "Shares");
        valueView = addStat(stats, "Total value");
        body.addView(stats, lp(MATCH, WRAP, 4));

        stopView = text("", 12, COL_MUTED, true);
        // A single line with an end ellipsis keeps a long stop-loss label from pushing the rows
        // below it down.
        stopView.setSingleLine(true);
        stopView.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(stopView, lp(MATCH, WRAP, 2));

        goalView = text("", 12, COL_MUTED, true);
        body.addView(goalView, lp(MATCH, WRAP, 2));

        // Order book: the top levels of each side.
        View book = buildOrderBook();
        body.addView(book, lp(MATCH, WRAP, 6));

        // Buy / sell buttons.
        LinearLayout trade = row();
        Button buyAll = makeButton("BUY ALL", COL_BUY);
        // Every trade button uses the same listener class and differs only by its action code.
        buyAll.setOnClickListener(new TradeListener(TradeListener.BUY_PLAIN));
        trade.addView(buyAll, gridButtonParams(52));

        Button buyStop = makeButton("BUY + STOP-LOSS", COL_BUY);
        buyStop.setMaxLines(2);
        buyStop.setOnClickListener(new TradeListener(TradeListener.BUY_STOP));
        trade.addView(buyStop, gridButtonParams(52));

        Button sellAll = makeButton("SELL ALL", COL_SELL);
        sellAll.setOnClickListener(new TradeListener(TradeListener.SELL));
        trade.addView(sellAll, gridButtonParams(52));
        body.addView(trade, lp(MATCH, WRAP, 8));

        // Secondary controls.
        LinearLayout controls = row();
        pauseButton = makeButton("Pause", COL_PANEL);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePause();
            }
        });
        controls.addView(pauseButton, gridButtonParams(44));

        colourButton = makeButton("Red/green: ON", COL_PANEL);
        colourButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                colourCues = !colourCues;
                // The chart keeps its own copy of the flag, so it must be told before refresh
                // invalidates it.
                chart.setColourCues(colourCues);
                refresh();
            }
        });
        controls.addView(colourButton, gridButtonParams(44));

        Button restart = makeButton("Restart", COL_PANEL);
        restart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmRestart();
            }
        });
        controls.addView(restart, gridButtonParams(44));
        body.addView(controls, lp(MATCH, WRAP, 6));

        // Win overlay (hidden until the goal is reached).
        overlay = new FrameLayout(this);
        // Alpha 200 of 255 dims the game behind the card while leaving it faintly visible.
        overlay.setBackgroundColor(Color.argb(200, 0, 0, 0));
        // A clickable overlay swallows touches, so the trade buttons underneath cannot be used
        // until it is dismissed.
        overlay.setClickable(true);
        overlay.setVisibility(View.GONE);

        LinearLayout card = vertical();
        card.setPadding(dp(22), dp(22), dp(22), dp(22));
        card.setBackground(rounded(COL_PANEL, dp(16)));

        overlayTitle = text("", 26, COL_TEXT, true);
        overlayTitle.setGravity(Gravity.CENTER);
        overlayBody = text("", 16, COL_MUTED, false);
        overlayBody.setGravity(Gravity.CENTER);
        card.addView(overlayTitle, lp(MATCH, WRAP, 0));
        card.addView(overlayBody, lp(MATCH, WRAP, 12));

        Button keep = makeButton("Keep playing", COL_PANEL);
        keep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideWinAndContinue();
            }
        });
        card.addView(keep, lp(MATCH, WRAP, 18));

        Button again = makeButton("Restart game", COL_BLUE);
        again.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restartGame();
            }
        });
        card.addView(again, lp(MATCH, WRAP, 8));

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER);
        cardLp.setMargins(dp(24), dp(24), dp(24), dp(24));
        overlay.addView(card, cardLp);

        root.addView(overlay, new FrameLayout.LayoutParams(MATCH, MATCH));
        setContentView(root);
    }

    /**
     * Width 0 with weight 1 splits a row into equal parts. The height is fixed at the given dp
     * value.
     */
    private LinearLayout.LayoutParams gridButtonParams(int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                dp(heightDp), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        return params;
    }

    private LinearLayout buildOrderBook() {
        LinearLayout wrap = vertical();
        wrap.setPadding(dp(10), dp(6), dp(10), dp(6));
        wrap.setBackground(rounded(COL_PANEL, dp(12)));

        spreadView = text("", 12, COL_MUTED, true);
        wrap.addView(spreadView);

        LinearLayout columns = row();
        LinearLayout bidCol = buildBookSide(true);
        columns.addView(bidCol, new LinearLayout.LayoutParams(0, WRAP, 1));
        LinearLayout askCol = buildBookSide(false);
        LinearLayout.LayoutParams askParams = new LinearLayout.LayoutParams(0, WRAP, 1);
        askParams.setMargins(dp(10), 0, 0, 0);
        columns.addView(askCol, askParams);
        wrap.addView(columns, lp(MATCH, WRAP, 2));
        return wrap;
    }

    /**
     * Fills bidRows or askRows as a side effect. refreshOrderBook relies on these slots being
     * populated before the first refresh.
     */
    private LinearLayout buildBookSide(boolean bids) {
        LinearLayout col = vertical();
        TextView header = text(bids ? "BIDS \u00b7 price / shares" : "ASKS \u00b7 price / shares", 11,
                bids ? COL_GREEN : COL_RED, true);
        col.addView(header);
        OrderRow[] rows = bids ? bidRows : askRows;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new OrderRow(this);
            // The height is passed through dp here, while lp converts only the top margin, so each
            // row is 18dp tall with a 1dp gap.
            col.addView(rows[i].layout, lp(MATCH, dp(18), 1));
        }
        return col;
    }

    // The latest news panel. Tinted green/red for the direction of the most
    // recent news when colour cues are on.
    private View buildLatestNews() {
        // The panel is kept in a field because refreshLatestNews replaces its background to tint
        // it.
        newsPanel = vertical();
        newsPanel.setPadding(dp(10), dp(6), dp(10), dp(6));
        newsPanel.setBackground(rounded(COL_PANEL, dp(12)));
        newsTitle = text("Latest news", 11, COL_MUTED, true);
        newsHeadline = text("", 14, COL_TEXT, true);
        newsBody = text("", 12, COL_MUTED, false);
        newsPanel.addView(newsTitle);
        newsPanel.addView(newsHeadline, lp(MATCH, WRAP, 2));
        newsPanel.addView(newsBody, lp(MATCH, WRAP, 2));
        return newsPanel;
    }

    /**
     * Returns only the value TextView. The label next to it never changes and is not kept.
     */
    private TextView addStat(LinearLayout parent, String label) {
        LinearLayout cell = vertical();
        cell.addView(text(label, 11, COL_MUTED, false));
        TextView value = text("", 17, COL_TEXT, true);
        cell.addView(value);
        parent.addView(cell, new LinearLayout.LayoutParams(0, WRAP, 1));
        return value;
    }

    // ---------- Refresh ----------

    // Honours the colour toggle: with cues off every directional colour
    // reads as neutral text.
    private int trendColor(boolean up) {
        if (!colourCues) {
            return COL_NEUTRAL;
        }
        return up ? COL_GREEN : COL_RED;
    }

    private void refresh() {
        double price = game.getPrice();
        priceView.setText(StockGame.money(price));
        // The price colour compares against the starting price, not the previous tick, so it shows
        // gain or loss over the whole game. The per-step direction is coloured on changeView.
        priceView.setTextColor(trendColor(price >= StockGame.START_PRICE));

        double delta = game.getLastChange();
        double previous = game.getPreviousPrice();
        // The percentage is relative to the previous price, and the guard avoids dividing by zero.
        // For example, previous 20.00 and delta -0.30 give -1.50, printed by %+.2f as -1.50% after
        // the down arrow and the minus sign.
        double pct = previous > 0 ? (delta / previous) * 100.0 : 0;
        String arrow = delta > 0 ? "\u25b2 " : (delta < 0 ? "\u25bc " : "\u2022 ");
        // Zero counts as positive here, so an unchanged price reads with a bullet and a plus sign,
        // and its colour stays muted below.
        String sign = delta < 0 ? "-" : "+";
        changeView.setText(arrow + sign + StockGame.money(Math.abs(delta))
                + String.format(Locale.US, " (%+.2f%%) since last step", pct));
        changeView.setTextColor(delta == 0 ? COL_MUTED : trendColor(delta > 0));

        cashView.setText(StockGame.money(game.getCash()));
        sharesView.setText(String.valueOf(game.getShares()));
        double value = game.getValue();
        valueView.setText(StockGame.money(value));
        // Total value is judged against the starting cash, so green means the player is ahead
        // overall.
        valueView.setTextColor(trendColor(value >= StockGame.START_CASH));

        if (game.hasStopLoss()) {
            stopView.setText("STOP-LOSS ON at " + StockGame.money(game.getStopPrice())
                    + " (90%)");
            stopView.setTextColor(COL_AMBER);
        } else {
            stopView.setText("No stop-loss active");
            stopView.setTextColor(COL_MUTED);
        }

        // Progress is capped at 100 so values past the goal still read 100%. Because %.0f rounds,
        // a value at 0.996 of the goal gives 99.6 and already shows 100%.
        double progress = Math.min(100.0, (value / StockGame.GOAL_VALUE) * 100.0);
        goalView.setText("Step " + game.getStep() + " \u00b7 Goal $1,000 \u00b7 "
                + String.format(Locale.US, "%.0f", progress) + "% there");

        pauseButton.setText(userRunning ? "Pause" : "Resume");
        colourButton.setText(colourCues ? "Red/green: ON" : "Red/green: OFF");
        // invalidate only schedules a redraw of the chart; nothing is drawn at this point.
        chart.invalidate();
        refreshOrderBook();
        refreshLatestNews();
    }

    private void refreshOrderBook() {
        // Level 0 of each side is treated as the best price, so the spread is the gap between the
        // first ask and the first bid.
        double bestBid = game.bidPrice(0);
        double bestAsk = game.askPrice(0);
        spreadView.setText("Order book (simulated) \u00b7 spread "
                + StockGame.money(bestAsk - bestBid));

        // Depth is cumulative within the visible levels for the depth bars.
        long bidCum = 0;
        long askCum = 0;
        long[] bidDepth = new long[BID_LEVELS];
        long[] askDepth = new long[ASK_LEVELS];
        // Starting at 1 keeps the divisions below from dividing by zero when both sides are empty.
        long maxDepth = 1;
        for (int i = 0; i < BID_LEVELS; i++) {
            bidCum += game.bidSize(i);
            bidDepth[i] = bidCum;
        }
        for (int i = 0; i < ASK_LEVELS; i++) {
            askCum += game.askSize(i);
            askDepth[i] = askCum;
        }
        // Both sides scale against the larger total so their bars are comparable. For example, bid
        // sizes 100, 200 and 300 give depths 100, 300 and 600; if asks total 400, the bids fill
        // 1/6, 1/2 and all of their bars, while the deepest ask fills two thirds.
        maxDepth = Math.max(maxDepth, Math.max(bidCum, askCum));

        for (int i = 0; i < BID_LEVELS; i++) {
            bidRows[i].price.setText(StockGame.money(game.bidPrice(i)));
            bidRows[i].size.setText(String.valueOf(game.bidSize(i)));
            bidRows[i].bar.set((float) ((double) bidDepth[i] / maxDepth),
                    colourCues ? COL_BUY : COL_BAR_NEUTRAL, false);
        }
        for (int i = 0; i < ASK_LEVELS; i++) {
            askRows[i].price.setText(StockGame.money(game.askPrice(i)));
            askRows[i].size.setText(String.valueOf(game.askSize(i)));
            askRows[i].bar.set((float) ((double) askDepth[i] / maxDepth),
                    colourCues ? COL_SELL : COL_BAR_NEUTRAL, true);
        }
    }

    private void refreshLatestNews() {
        List<StockGame.NewsItem> news = game.getNews();
        // The background is set again here so that any tint from earlier news does not stay on the
        // empty panel.
        if (news.isEmpty()) {
            newsPanel.setBackground(rounded(COL_PANEL, dp(12)));
            newsTitle.setText("Latest news");
            newsTitle.setTextColor(COL_MUTED);
            newsHeadline.setText("No news yet. Stonk Inc is trading quietly.");
            newsHeadline.setTextColor(COL_MUTED);
            newsBody.setText("");
            return;
        }
        // The last list element is shown as the latest item.
        StockGame.NewsItem item = news.get(news.size() - 1);
        // With cues off, the tint, the arrow text and the title colour all go neutral, and the
        // direction is no longer shown.
        int fill = colourCues ? (item.up ? COL_UP_TINT : COL_DOWN_TINT) : COL_PANEL;
        newsPanel.setBackground(rounded(fill, dp(12)));
        String direction = colourCues ? (item.up ? "\u25b2 UP \u00b7 " : "\u25bc DOWN \u00b7 ") : "";
        newsTitle.setText("Latest news \u00b7 " + direction + item.sizeName()
                + " \u00b7 step " + item.step);
        newsTitle.setTextColor(trendColor(item.up));
        newsHeadline.setText(item.headline);
        newsHeadline.setTextColor(COL_TEXT);
        newsBody.setText(item.description);
        newsBody.setTextColor(COL_MUTED);
    }

    // ---------- View helpers ----------

    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        // The single-argument setTextSize takes scaled pixels, so sizes follow the user's font
        // setting.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private Button makeButton(String label, int color) {
        Button button = new Button(this);
        button.setText(label);
        // Keeps labels in the case written, overriding the platform's default all-caps buttons.
        button.setAllCaps(false);
        button.setTextColor(COL_TEXT);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinHeight(dp(44));
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Replacing the background drops the default button styling, so the minimum height and
        // padding above define the touch area.
        button.setBackground(rounded(color, dp(10)));
        return button;
    }

    private GradientDrawable rounded(int color, int radius) {
        // A new drawable on each call keeps views from sharing one mutable background.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams lp(int width, int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(topDp);
        return params;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounding to the nearest. At density 2.75,
        // dp(12) gives 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ---------- Inner helper classes ----------

    // One rung of the order book: price, size and an inline depth bar.
    private final class OrderRow {
        final LinearLayout layout;
        final TextView price;
        final TextView size;
        final DepthBar bar;

        /**
         * The context is used only for the DepthBar. The other views come from the outer
         * activity's helpers.
         */
        OrderRow(Context context) {
            layout = row();
            price = text("", 13, COL_TEXT, true);
            size = text("", 13, COL_MUTED, false);
            size.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            bar = new DepthBar(context);
            layout.addView(price, new LinearLayout.LayoutParams(0, WRAP, 1));
            // Weights 1, 0.9 and 1.2 split the row between price, size and bar, and the bar is
            // fixed at 10dp high.
            layout.addView(size, new LinearLayout.LayoutParams(0, WRAP, 0.9f));
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, dp(10), 1.2f);
            barParams.setMargins(dp(6), 0, 0, 0);
            layout.addView(bar, barParams);
        }
    }

    // A tiny depth bar that fills left (bids) or right (asks).
    private final class DepthBar extends View {
        /**
         * Share of the bar to fill, expected in 0 to 1. refreshOrderBook keeps it there by
         * dividing by the deepest total.
         */
        private float fraction;
        private int color = COL_BAR_NEUTRAL;
        private boolean fromRight;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DepthBar(Context context) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
        }

        void set(float fraction, int color, boolean fromRight) {
            this.fraction = fraction;
            this.color = color;
            this.fromRight = fromRight;
            // invalidate is needed because onDraw reads these fields only on the next draw.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            paint.setColor(COL_PANEL);
            // The whole bar is painted with the panel colour first, so the unfilled part stays
            // visible as a track.
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(color);
            float filled = width * fraction;
            if (fromRight) {
                // For width 120 and fraction 0.5, an ask bar fills x from 60 to 120 and a bid bar
                // fills x from 0 to 60.
                canvas.drawRect(width - filled, 0, width, height, paint);
            } else {
                canvas.drawRect(0, 0, filled, height, paint);
            }
        }
    }

    // Handles the three trade buttons.
    private final class TradeListener implements View.OnClickListener {
        /**
         * Action codes, one chosen for each trade button in buildUi.
         */
        static final int BUY_PLAIN = 0;
        static final int BUY_STOP = 1;
        static final int SELL = 2;

        private final int action;

        TradeListener(int action) {
            this.action = action;
        }

        public void onClick(View v) {
            String status;
            // Any code other than SELL buys, and BUY_STOP asks for the stop-loss by passing true.
            if (action == SELL) {
                status = game.sellAll();
            } else {
                status = game.buyAll(action == BUY_STOP);
            }
            // The message returned by the game replaces the status line, and refresh then shows
            // the new cash, shares and stop-loss state.
            statusView.setText(status);
            refresh();
        }
    }
}
