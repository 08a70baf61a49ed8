package com.ixledor.app_wsbuysellstockgam1791485682506;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
   - A price ticks once per time step.
   - The first FLASH headline appears after a random 3 to 5 steps, and each
     following one a random 6 to 11 steps after the previous one, in the
     "Latest news" panel. Its badge (SMALL, MEDIUM or LARGE) tells the player
     how much the news could impact the price.
   - The news is reactive: it does NOT jump the price. Instead it injects a
     drift that is spread over the next few steps, so the price builds up (or
     eases off) a little over several turns instead of a single sharp spike.
   - The order book keeps showing 4 levels of bids and 4 levels of offers
     hugging the current price.
   - Buy all / sell all, no short-selling, cannot spend more than
     available cash.
   - Opt-in stop-loss : when the player buys and the option is enabled, the
     program records a stop price at 10% below the buy price. On every time
     step the current price is checked against that stop: if it has dropped
     to or below the stop, the whole position is sold automatically.
   - WIN condition:
      cash + (shares x current price) reaching GOAL_VALUE.
 */
final class StockGame {

    // ---- Size buckets (the "impact" badge on a news flash) -------------
    static final int SIZE_SMALL = 0;
    static final int SIZE_MEDIUM = 1;
    static final int SIZE_LARGE = 2;
    /**
     * These are indexed by the SIZE_* constants and must stay parallel with SIZE_NAMES.
     */
    static final double[] SIZE_IMPACT = { 0.03, 0.07, 0.14 };
    static final String[] SIZE_NAMES = { "SMALL", "MEDIUM", "LARGE" };

    // ---- Tuning --------------------------------------------------------
    static final double START_CASH = 100.0;
    static final double START_PRICE = 20.0;
    static final double MIN_PRICE = 1.0;
    // The first flash news item lands after 3-5 steps, then one lands
    // every 6-11 steps.
    static final int FIRST_NEWS_MIN = 3;
    static final int FIRST_NEWS_RANGE = 3;
    static final int MIN_NEWS_GAP = 6;
    static final int NEWS_GAP_RANGE = 6;
    static final double STEP_VOLATILITY = 0.03; // random walk ~3% per step
    static final double GOAL_VALUE = 1000.0;    // WIN at $1000
    static final int REACT_STEPS = 4;           // steps each flash's impact is spread over
    static final int BOOK_LEVELS = 4;           // depth levels shown each side
    static final int CHART_WINDOW = 180;        // most recent steps drawn on the chart
    static final double STOP_FRACTION = 0.9;    // optional stop-loss sits at 90% of buy price

    // -------------------------------------------------------------------
    // 50 flash headlines stored as  U|headline|description  (upward) or
    // D|headline|description  (downward).
    // They cast a short reaction influence (a drift spread over
    // REACT_STEPS steps) rather than jump the price.
    // -------------------------------------------------------------------
    private static final String[] NEWS_DATA = {
        // ---- Upward shocks (price should rise) ----
        "U|Stonk Inc unveils a battery that lasts a full week|Early reviews call it the best value in its class.",
        "U|Stonk Inc wins major contract for the city transit network|Analysts expect steady revenue for years to come.",
        "U|Stonk Inc's new gadget sells out within one hour|Demand is far above what the company expected.",
        "U|CEO Mara Lindqvist announces record quarterly profits|Shareholders welcomed the strong numbers.",
        "U|Stonk Inc opens a new factory in the north valley|The plant is expected to double its output.",
        "U|Stonk Inc ranked a top workplace for the third year|Staff retention has improved sharply.",
        "U|Stonk Inc partners with a leading school district|Thousands of classrooms will use its tablets.",
        "U|Stonk Inc software update fixes a major bug|Customers say their devices run noticeably faster.",
        "U|Stonk Inc expands into three new countries|Overseas sales are forecast to climb this year.",
        "U|Analysts upgrade Stonk Inc to a strong buy|Price targets were raised across the board.",
        "U|Stonk Inc launches a recycling program for old devices|Environmentally minded investors are paying attention.",
        "U|Stonk Inc patent approved for self-healing circuit boards|The technology could cut repair costs sharply.",
        "U|Stonk Inc profits beat forecasts by a wide margin|Revenue grew faster than anyone expected.",
        "U|Stonk Inc delivery drones pass final safety trials|Regulators granted a faster-than-usual approval.",
        "U|Stonk Inc names a respected new head of research|Industry watchers praised the appointment.",
        "U|Stonk Inc solar charger wins a top design award|Retail partners are placing much bigger orders.",
        "U|Rival chipmaker stumbles and Stonk Inc gains share|Customers are switching to its reliable parts.",
        "U|Stonk Inc raises its dividend for the first time|Income-focused investors welcomed the news.",
        "U|Stonk Inc secures a long-term supply of rare materials|Production costs are expected to fall.",
        "U|Stonk Inc smartwatch tops the holiday sales chart|Early data show strong repeat buying.",
        "U|Stonk Inc hires 2,000 engineers for a new research hub|The move signals confidence in future growth.",
        "U|Game studios praise Stonk Inc's new headset|Several developers plan new titles for the device.",
        "U|Stonk Inc announces a share buyback program|The company says its shares are undervalued.",
        "U|Stonk Inc automates its warehouse and cuts costs|Profit margins are set to improve next year.",
        "U|Stonk Inc medical sensor receives fast-track review|Approval could arrive months ahead of schedule.",

        // ---- Downward shocks (price should fall) ----
        "D|Stonk Inc recalls 40,000 chargers over overheating fears|Customers are asking for refunds and shares slipped.",
        "D|Key Stonk Inc factory halts production after power outage|No restart date has been announced yet.",
        "D|Chief Financial Officer Dev Ramaswamy resigns unexpectedly|Investors are unsure who will lead the finance team.",
        "D|Stonk Inc quarterly sales fall short of forecasts|Growth slowed in its two largest markets.",
        "D|Rival launches a cheaper product, pressuring Stonk Inc|Analysts trimmed their price targets.",
        "D|Stonk Inc faces lawsuit over a delayed software launch|Legal costs could prove significant.",
        "D|Supplier shortage forces Stonk Inc to delay its new model|The launch is now expected next year.",
        "D|Stonk Inc flagship phone receives poor early reviews|Reviewers complain about short battery life.",
        "D|Data breach at Stonk Inc exposes customer email addresses|The company is investigating the incident.",
        "D|Stonk Inc warns of higher costs from shipping delays|Profit margins may be squeezed this year.",
        "D|Regulators open a probe into Stonk Inc pricing practices|The company says it will cooperate fully.",
        "D|Warehouse robots malfunction at Stonk Inc during peak season|Thousands of orders were delayed.",
        "D|Major customer cancels a large Stonk Inc order|The loss will be felt in the next quarter.",
        "D|Stonk Inc shelves its plan for a wearable device|Engineers are reworking the design from scratch.",
        "D|Heatwave slows output at a Stonk Inc solar plant|Power generation fell below the target.",
        "D|Stonk Inc's chief scientist leaves for a competitor|Research timelines could slip as a result.",
        "D|Stonk Inc misses a key certification deadline|Sales in one region are on hold for now.",
        "D|Labor talks stall at Stonk Inc assembly plants|A strike is possible if no deal is reached soon.",
        "D|Stonk Inc's new app crashes for many users|The team says a fix is coming later this week.",
        "D|Stonk Inc cuts its annual outlook citing weaker demand|Investors responded with heavy selling.",
        "D|Port closure leaves Stonk Inc inventory stranded at sea|Stock will take weeks to reach the stores.",
        "D|Stonk Inc cancels its planned stock split|Some investors had been hoping for the move.",
        "D|Short sellers question Stonk Inc's growth claims|The company calls the report misleading.",
        "D|Battery supplier reports quality problems for Stonk Inc|Production of the next model may slow down.",
        "D|Stonk Inc postpones its annual investor day|No new date has been announced.",
    };

    static int headlineCount() {
        return NEWS_DATA.length;
    }

    // ---- State ---------------------------------------------------------
    private final Random rnd;
    private double cash;
    private int shares;
    private double price;
    private double previousPrice;
    private double lastChange;
    private double stopPrice;                  // active stop-loss price (0 = none)
    private String pendingEvent;               // news flash or stop-loss message
    private int step; 
    private int nextNewsStep;

    private boolean won;
    private boolean winEvent;

    private final List<Double> prices = new ArrayList<>();
    private final List<NewsItem> news = new ArrayList<>();
    private final List<Shock> shocks = new ArrayList<>();
    private final List<Integer> deck = new ArrayList<>();
    private int deckPos;

    private final double[] bidPx = new double[BOOK_LEVELS];
    private final int[] bidQty = new int[BOOK_LEVELS];
    private final double[] askPx = new double[BOOK_LEVELS];
    private final int[] askQty = new int[BOOK_LEVELS];

    /**
     * reset uses rnd at once, so it must be set first. With a seeded Random and the same call
     * order, a game replays identically.
     */
    StockGame(Random rnd) {
        this.rnd = rnd;
        reset();
    }

    // -------------------------------------------------------------------
    void reset() {
        prices.clear();
        news.clear();
        shocks.clear();
        cash = START_CASH;
        shares = 0;
        price = START_PRICE;
        previousPrice = START_PRICE;
        lastChange = 0.0;
        stopPrice = 0.0;
        pendingEvent = null;
        step = 0;
        won = false;
        winEvent = false;
        // The history holds the start price as the entry for step 0, so prices.size() stays at
        // step + 1.
        prices.add(price);
        buildBook();

        // Shuffled rotation of the flash headlines.
        deck.clear();
        for (int i = 0; i < NEWS_DATA.length; i++) {
            deck.add(i);
        }
        Collections.shuffle(deck, rnd);
        deckPos = 0;

        // The start of the first flash for the game.
        nextNewsStep = rnd.nextInt(FIRST_NEWS_RANGE) + FIRST_NEWS_MIN;
    }

    // -------------------------------------------------------------------
    //  Game Logic
    //  One price move, any due news flash and the news drift per advance
    // -------------------------------------------------------------------
    void advance() {
        step++;
        // An equality test is enough because nextNewsStep is always set ahead of step: 3 to 5 at
        // reset, and at least 6 more after each flash.
        if (step == nextNewsStep) {
            startNews();
        }
        // Sum the drift of any still-active reaction from recent news.
        double drift = 0.0;
        // This walks backwards so remove(i) does not skip the next shock. startNews runs before
        // this loop, so a new shock already counts on the step it appears and drives REACT_STEPS
        // moves in total. Example: a LARGE up flash adds 0.14/4 = 0.035 on each of 4 moves, which
        // compounds to about +14.75% before noise.
        for (int i = shocks.size() - 1; i >= 0; i--) {
            Shock s = shocks.get(i);
            drift += s.perStep;
            s.remaining--;
            if (s.remaining <= 0) {
                shocks.remove(i);
            }
        }
        // Small random walk plus the reaction drift from recent news.
        double stepReturn = rnd.nextGaussian() * STEP_VOLATILITY + drift;

        previousPrice = price;
        // The price is floored at MIN_PRICE, which also keeps it positive when a large negative
        // return would push the product to or below zero. Example: 20.00 with a +3.12% return
        // gives 20.62.
        price = Math.max(MIN_PRICE, round2(price * (1.0 + stepReturn)));
        lastChange = round2(price - previousPrice);
        prices.add(price);
        // buildBook draws 8 random sizes on every step, so changing book depth or sizing shifts
        // every later price and news roll drawn from the same seeded Random.
        buildBook();
        checkStopLoss();

        // won latches, so winEvent fires only once per game even if the value later dips below the
        // goal and climbs back. The check runs after any stop-loss sale.
        if (!won && getValue() >= GOAL_VALUE) {
            won = true;
            winEvent = true;
        }
    }

    // Pull the next flash headline off the shuffled deck and schedule the
    // following one 6-11 steps later. The news itself causes only a
    // gentle, reactive drift (spread over a few steps) on the price.
    private void startNews() {
        // Every headline appears once before any repeats. A headline can still show twice in a row
        // across a reshuffle.
        if (deckPos >= deck.size()) {
            Collections.shuffle(deck, rnd);
            deckPos = 0;
        }
        int idx = deck.get(deckPos);
        deckPos++;

        String enc = NEWS_DATA[idx];
        // Any first character other than 'U' counts as downward. The headline ends at the second
        // '|', so it must not contain one, while the description takes the rest of the string.
        boolean up = (enc.charAt(0) == 'U');
        int p1 = enc.indexOf('|');
        int p2 = enc.indexOf('|', p1 + 1);
        String headline = enc.substring(p1 + 1, p2);
        String description = enc.substring(p2 + 1);

        int roll = rnd.nextInt(100); 
        // The split is 0-44 SMALL (45%), 45-79 MEDIUM (35%) and 80-99 LARGE (20%).
        int sizeIdx = roll < 45 ? SIZE_SMALL : (roll < 80 ? SIZE_MEDIUM : SIZE_LARGE);

        news.add(new NewsItem(headline, description, up, sizeIdx, step));

        // Reaction: the impact magnitude is fixed by the size, and is
        // spread evenly over the next REACT_STEPS price moves.
        double impact = (up ? 1 : -1) * SIZE_IMPACT[sizeIdx];
        shocks.add(new Shock(impact / REACT_STEPS, REACT_STEPS));

        // Locale.US keeps the lowercased badge the same whatever the device's default locale is.
        pendingEvent = "NEWS FLASH (" + SIZE_NAMES[sizeIdx].toLowerCase(Locale.US)
                + "). Read the Latest news panel below.";

        // This gives a gap of 6 to 11 steps.
        nextNewsStep = step + MIN_NEWS_GAP + rnd.nextInt(NEWS_GAP_RANGE);
    }

    // -------------------------------------------------------------------
    //  Trading
    // -------------------------------------------------------------------
    // Spend ALL available cash on as many whole shares as it buys. There
    // is no short-selling: a purchase is only ever capped by available
    // cash (the number of whole shares the cash covers). When withStop is
    // true an opt-in stop-loss is also set at 90% of the buy price.
    String buyAll(boolean withStop) {
        // The small epsilon stops a quotient that lands a hair below a whole number from losing a
        // share to floor, so cash that exactly covers N shares buys N. Example: 100.00 cash at
        // 20.00 buys 5 shares, leaving 0.00.
        int qty = (int) Math.floor((cash + 1e-6) / price);
        if (qty <= 0) {
            return "Not enough cash: a share costs " + money(price) + " and you have " + money(cash) + ".";
        }
        // The cost is rounded to cents before it is taken from cash, so cash stays at whole cents.
        double cost = round2(qty * price);
        cash = round2(cash - cost);
        shares += qty;
        String s = "Bought " + qty + " share" + (qty == 1 ? "" : "s") + " for " + money(cost);
        if (withStop) {
            // The stop always follows the latest buy price and covers the whole position,
            // replacing any earlier stop. A buy without the stop leaves an existing stop in place.
            // Example: a buy at 20.00 sets the stop at 18.00.
            stopPrice = round2(price * STOP_FRACTION);
            return s + ". Stop-loss set at " + money(stopPrice) + " (90%).";
        }
        return s + ".";
    }

    // Liquidate the entire holding at the current price and cancel any
    // active stop-loss (there is nothing left to protect).
    String sellAll() {
        if (shares <= 0) {
            return "You have no shares to sell.";
        }
        int qty = shares;
        double proceeds = round2(qty * price);
        cash = round2(cash + proceeds);
        shares = 0;
        stopPrice = 0.0;
        return "Sold " + qty + " share" + (qty == 1 ? "" : "s") + " for " + money(proceeds)
                + ". Stop-loss cancelled.";
    }

    // If the player bought with stop-loss protection and the current price
    // has slipped to or below the stop price, sell the whole position
    // automatically, then clear the stop (the position is gone). No stop,
    // no shares, or price still above stop: nothing happens.
    private void checkStopLoss() {
        // sell(int) can empty the position without touching stopPrice, so a stale stop survives
        // until the next advance clears it here. hasStopLoss also checks shares so that stale stop
        // is not reported in between.
        if (shares <= 0) {
            stopPrice = 0.0;
            return;
        }
        // The check runs after the price has moved, so the sale fills at the new price, which can
        // be below the stop. Example: with a stop at 18.00, a move from 18.50 to 17.80 sells at
        // 17.80.
        if (stopPrice > 0 && price <= stopPrice) {
            int qty = shares;
            double proceeds = round2(qty * price);
            cash = round2(cash + proceeds);
            shares = 0;
            // This replaces any news notice set earlier in the same advance, so on a step with
            // both a flash and a triggered stop only the stop message reaches takeEvent.
            pendingEvent = "STOP-LOSS triggered at " + money(price) + ": sold "
                    + qty + " share" + (qty == 1 ? "" : "s") + " for " + money(proceeds) + ".";
            stopPrice = 0.0;
        }
    }

    // True while a stop-loss protects the current position.
    boolean hasStopLoss() {
        return shares > 0 && stopPrice > 0;
    }

    double getStopPrice() {
        return stopPrice;
    }

    // One-shot notice (news flash or stop-loss); reading it clears it.
    String takeEvent() {
        // Only one notice is held at a time, and a newer one overwrites an unread one.
        String e = pendingEvent;
        pendingEvent = null;
        return e;
    }

    String sell(int quantity) {
        if (shares <= 0) {
            return "You have no shares to sell.";
        }
        // An order above the holding is cut down to the holding. Unlike sellAll, this leaves
        // stopPrice as it is.
        int qty = Math.min(quantity, shares);
        double proceeds = round2(qty * price);
        cash = round2(cash + proceeds);
        shares -= qty;
        return "Sold " + qty + " share" + (qty == 1 ? "" : "s") + " for " + money(proceeds) + ".";
    }

    double getValue() {
        // The value is rounded to cents, so the goal test compares cent amounts.
        return round2(cash + shares * price);
    }

    // -------------------------------------------------------------------
    //  Accessors
    // -------------------------------------------------------------------
    double getPrice() {
        return price;
    }

    double getPreviousPrice() {
        return previousPrice;
    }

    double getLastChange() {
        return lastChange;
    }

    double getCash() {
        return cash;
    }

    int getShares() {
        return shares;
    }

    int getStep() {
        return step;
    }

    boolean takeWinEvent() {
        boolean w = winEvent;
        winEvent = false;
        return w;
    }

    // Depth-of-book accessors. Level 0 is best (nearest the price).
    double bidPrice(int level) {
        return bidPx[level];
    }

    int bidSize(int level) {
        return bidQty[level];
    }

    double askPrice(int level) {
        return askPx[level];
    }

    int askSize(int level) {
        return askQty[level];
    }

    // 4 bids and 4 asks hugging the current price: asks stack above it,
    // bids below it, each level a sensible increment away.
    void buildBook() {
        // The tick is 0.4% of the price, with a one-cent minimum. Example: at 20.00 the tick is
        // 0.08, giving asks 20.04/20.12/20.20/20.28 and bids 19.96/19.88/19.80/19.72, one tick of
        // spread at the touch.
        double tick = Math.max(0.01, round2(price * 0.004));
        double half = tick / 2.0;
        for (int i = 0; i < BOOK_LEVELS; i++) {
            askPx[i] = round2(price + half + tick * i);
            bidPx[i] = Math.max(0.01, round2(price - half - tick * i));
            // Larger size further from the touch, in lots of 10.
            askQty[i] = depthSize(i);
            bidQty[i] = depthSize(i);
        }
    }

    private int depthSize(int level) {
        // Sizes run from 30-110 at level 0 up to 120-200 at level 3, in steps of 10.
        return (3 + rnd.nextInt(9) + level * 3) * 10;
    }

    boolean isWon() {
        return won;
    }

    /**
     * This returns the live list rather than a copy, so callers see each new price as it is
     * appended.
     */
    List<Double> getPrices() {
        return prices;
    }

    /**
     * This returns the live list, which grows by one item per flash.
     */
    List<NewsItem> getNews() {
        return news;
    }

    // -------------------------------------------------------------------
    //  Static records + helpers
    // -------------------------------------------------------------------
    static final class NewsItem {
        final String headline;
        final String description;
        final boolean up;
        final int size;
        final int step;

        NewsItem(String headline, String description, boolean up, int size, int step) {
            this.headline = headline;
            this.description = description;
            this.up = up;
            this.size = size;
            this.step = step;
        }

        String sizeName() {
            return SIZE_NAMES[size];
        }
    }

    // A still-active reaction from a flash: pushes perStep onto the price
    // drift for `remaining` more moves.
    static final class Shock {
        final double perStep;
        int remaining;

        Shock(double perStep, int remaining) {
            this.perStep = perStep;
            this.remaining = remaining;
        }
    }

    static double round2(double v) {
        // This rounds to cents, half up. Example: 20.624 becomes 20.62.
        return Math.round(v * 100.0) / 100.0;
    }

    static String money(double v) {
        // This always uses comma grouping and a dot decimal. Example: 1234.5 becomes "$1,234.50".
        return String.format(Locale.US, "$%,.2f", v);
    }
}
