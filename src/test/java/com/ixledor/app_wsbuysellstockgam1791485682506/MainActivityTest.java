/*
 * Drives the game's screen under Robolectric. Each test launches MainActivity through the
 * package's launcher intent, advances the main looper in one-second ticks, clicks buttons found by
 * their text and reads back every visible TextView in layout order. The game and the chart are
 * private fields of the activity, reached by reflection, so a test can read the StockGame state or
 * swap in a game on a scripted Random before acting. Chart drawing is checked by laying the chart
 * out at a fixed size and calling onDraw on a canvas that only records texts, line colours and
 * path counts. Many assertions rest on layout order: a value is found as the entry right after its
 * label.
 */
package com.ixledor.app_wsbuysellstockgam1791485682506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Each job of the game, started from the launcher entry and driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are compared with text colours and with the line colours that RecordingCanvas keeps;
     * Color.rgb gives full alpha, so only fully opaque values can match.
     */
    private static final int GREEN = Color.rgb(34, 197, 94);
    private static final int RED = Color.rgb(239, 68, 68);
    private static final int NEUTRAL = Color.rgb(226, 232, 240);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails at once if the launcher entry resolves to any class other than MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so ticks already run when a
        // test begins; the controller is kept so tests can pause and resume the lifecycle.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void launcherEntryOpensTheOpeningScreen() {
        List<String> screen = screen();
        System.out.println("Opening screen: " + screen);
        assertEquals("Stonk Inc", activity.getActionBar().getTitle().toString());
        // The book holds four bids below and four asks above $20.00, 8 cents apart, so 20.04 −
        // 19.96 gives the $0.08 spread; "10% there" is $100 of cash against the $1,000 goal.
        assertTrue(screen.containsAll(Arrays.asList("$20.00", "$100.00", "0", "No stop-loss active",
                "Step 0 \u00b7 Goal $1,000 \u00b7 10% there", "No news yet. Stonk Inc is trading quietly.",
                "Buy with all your cash or sell all your shares. No trading fees.",
                "$19.96", "$19.88", "$19.80", "$19.72", "$20.04", "$20.12", "$20.20", "$20.28",
                "Order book (simulated) \u00b7 spread $0.08",
                "BUY ALL", "BUY + STOP-LOSS", "SELL ALL", "Pause", "Red/green: ON", "Restart")));
        // indexOf finds the first "$100.00", and its label must stand directly before it in layout
        // order.
        assertEquals("Cash", screen.get(screen.indexOf("$100.00") - 1));
    }

    @Test
    public void marketTicksOnceASecond() {
        StockGame game = game();
        tick(3);
        assertEquals(3, game.getStep());
        assertTrue(find("Step ").getText().toString().startsWith("Step 3 \u00b7 "));
        // money() formats both sides, so the check holds whatever walk the seeded default game
        // took.
        assertTrue(screen().contains(StockGame.money(game.getPrice())));
        assertTrue(screen().contains(StockGame.money(game.askPrice(0))));
        assertTrue(find("\u25b2 ", "\u25bc ", "\u2022 ").getText().toString()
                .contains(StockGame.money(Math.abs(game.getLastChange())) + " ("));
        // One filled segment a step, and a marker for a flash at step 3.
        assertEquals(3 + game.getNews().size(), drawChart().paths);
    }

    @Test
    public void newsFlashFillsThePanelAndMarksTheChart() {
        int steps = 0;
        // Ticks until the placeholder is gone and counts the step at which the first flash
        // arrived; the 3-to-5 bound matches the rule StockGameTest checks across seeds.
        while (screen().contains("No news yet. Stonk Inc is trading quietly.")) {
            tick(1);
            steps++;
        }
        assertTrue("first flash at step " + steps, steps >= 3 && steps <= 5);
        StockGame.NewsItem item = game().getNews().get(0);
        assertTrue(find("Latest news \u00b7 ").getText().toString().matches(
                "Latest news \u00b7 (\u25b2 UP|\u25bc DOWN) \u00b7 (SMALL|MEDIUM|LARGE) \u00b7 step " + steps));
        assertTrue(screen().containsAll(Arrays.asList(item.headline, item.description)));
        // find throws if no shown view starts with this prefix, so this call alone asserts that
        // the flash banner is on screen.
        find("NEWS FLASH (");
        // One filled segment a step, plus the news marker.
        assertEquals(steps + 1, drawChart().paths);
    }

    @Test
    public void buyAllSpendsCashOnWholeShares() {
        // $100 at $20.00 buys exactly 5 shares and leaves $0.00, so the second click is refused
        // because one share costs more than the cash left.
        click("BUY ALL");
        assertTrue(screen().containsAll(Arrays.asList("Bought 5 shares for $100.00.", "$0.00", "5",
                "No stop-loss active")));
        click("BUY ALL");
        assertTrue(screen().contains("Not enough cash: a share costs $20.00 and you have $0.00."));
    }

    @Test
    public void buyWithStopLossSetsTheStopAndDrawsIt() {
        // The stop is 90% of the $20.00 buy price, $18.00, and the chart writes it as a text
        // label.
        click("BUY + STOP-LOSS");
        assertTrue(screen().containsAll(Arrays.asList(
                "Bought 5 shares for $100.00. Stop-loss set at $18.00 (90%).", "STOP-LOSS ON at $18.00 (90%)")));
        assertTrue(drawChart().texts.contains("STOP-LOSS $18.00"));
    }

    @Test
    public void stopLossSellsThePositionAtTheNewPrice() {
        // Trace: 20.00 falls to 18.80 on the first tick, still above the $18.00 stop; the second
        // tick takes it to 17.67 (18.80 × 0.94, rounded to cents), below the stop, so 5 × 17.67 =
        // $88.35 is sold.
        useGame(StockGameTest.drifting(-2.0)); // 6% down a step
        click("BUY + STOP-LOSS");
        tick(1);
        assertTrue(screen().contains("STOP-LOSS ON at $18.00 (90%)"));
        tick(1);
        assertTrue(screen().containsAll(Arrays.asList(
                "STOP-LOSS triggered at $17.67: sold 5 shares for $88.35.", "$88.35", "No stop-loss active")));
        // The share count is the entry right after the "Shares" label.
        assertEquals("0", screen().get(screen().indexOf("Shares") + 1));
    }

    @Test
    public void sellAllSellsEverythingAndCancelsTheStop() {
        // With no shares a sale only reports; the stop bought next is cancelled when everything is
        // sold at the unchanged $20.00.
        click("SELL ALL");
        assertTrue(screen().contains("You have no shares to sell."));
        click("BUY + STOP-LOSS");
        click("SELL ALL");
        assertTrue(screen().containsAll(Arrays.asList("Sold 5 shares for $100.00. Stop-loss cancelled.",
                "$100.00", "No stop-loss active")));
        assertEquals("0", screen().get(screen().indexOf("Shares") + 1));
    }

    @Test
    public void pauseStopsTheTicksAndResumeRestartsThem() {
        // While paused, three ticks of looper time must leave the step at 0, and the button must
        // read Resume.
        click("Pause");
        tick(3);
        assertEquals(0, game().getStep());
        click("Resume");
        assertTrue(screen().contains("Pause"));
        tick(1);
        assertEquals(1, game().getStep());
    }

    @Test
    public void redGreenOffMakesDirectionalColoursNeutral() {
        // Before any tick the price shows green and the chart has at least one green line.
        assertEquals(GREEN, find("$20.00").getCurrentTextColor());
        assertTrue(drawChart().lineColours.contains(GREEN));
        click("Red/green: ON");
        assertTrue(screen().contains("Red/green: OFF"));
        // Five ticks ensure the first flash (step 3 to 5) has come, so the Latest news line exists
        // to be checked.
        tick(5);
        String price = StockGame.money(game().getPrice());
        // find returns the first shown view whose text starts with the current price.
        assertEquals(NEUTRAL, find(price).getCurrentTextColor());
        assertEquals(NEUTRAL, find("Latest news \u00b7 ").getCurrentTextColor());
        assertFalse(find("Latest news \u00b7 ").getText().toString().matches(".*(UP|DOWN).*"));
        RecordingCanvas chart = drawChart();
        assertFalse(chart.lineColours.contains(GREEN) || chart.lineColours.contains(RED));
        click("Red/green: OFF");
        // Turning colours back on restores a directional colour at once, with no tick in between.
        int colour = find(price).getCurrentTextColor();
        assertTrue(colour == GREEN || colour == RED);
    }

    @Test
    public void restartAsksFirstAndCancelKeepsTheGame() {
        click("BUY ALL");
        tick(2);
        // Cancelling keeps step 2 and the 5 shares; confirming resets cash, step and news, cuts
        // the price history to its single opening price, and ticks continue from step 0.
        click("Restart");
        answerRestartDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, game().getStep());
        assertEquals(5, game().getShares());
        click("Restart");
        answerRestartDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen().containsAll(Arrays.asList("New game. Stonk Inc is open for trading at $20.00.",
                "$100.00", "Step 0 \u00b7 Goal $1,000 \u00b7 10% there", "No news yet. Stonk Inc is trading quietly.")));
        assertEquals(1, game().getPrices().size());
        tick(1);
        assertEquals(1, game().getStep());
    }

    @Test
    public void reachingTheGoalShowsTheWinAndStopsTheTicks() {
        useGame(StockGameTest.drifting(5.0)); // 15% up a step
        click("BUY ALL");
        // Sixty ticks let 5 shares compounding 15% a step pass $1,000; after the win, neither more
        // ticks nor a lifecycle pause and resume advance the step.
        tick(60);
        assertTrue(screen().contains("You reached $1,000!"));
        int wonAt = game().getStep();
        tick(3);
        controller.pause().resume();
        tick(3);
        assertEquals(wonAt, game().getStep());

        // "Restart game" starts a fresh game, while "Keep playing" only dismisses the win and lets
        // ticks go on from the won step.
        click("Restart game");
        assertFalse(screen().contains("You reached $1,000!"));
        assertTrue(screen().containsAll(Arrays.asList("$100.00", "Step 0 \u00b7 Goal $1,000 \u00b7 10% there")));
        click("BUY ALL");
        tick(60);
        wonAt = game().getStep();
        click("Keep playing");
        assertFalse(screen().contains("You reached $1,000!"));
        tick(1);
        assertEquals(wonAt + 1, game().getStep());
    }

    @Test
    public void leavingTheAppStopsTheTicksUntilItComesBack() {
        // A lifecycle pause halts ticks and resume restarts them, but a game the player paused
        // stays paused across a lifecycle pause and resume.
        controller.pause();
        tick(3);
        assertEquals(0, game().getStep());
        controller.resume();
        tick(1);
        assertEquals(1, game().getStep());
        click("Pause");
        controller.pause().resume();
        tick(3);
        assertEquals(1, game().getStep());
    }

    // ---------- Helpers ----------

    /** Runs the main looper through the given number of one-second ticks. */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Robolectric's frame after each redraw moves its clock 15 ms on before the next tick
            // is queued, so the ticks come 1,015 ms apart here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1015));
        }
    }

    /**
     * Visible texts in layout order, the form most assertions compare against.
     */
    private List<String> screen() {
        List<String> out = new ArrayList<>();
        for (TextView view : shown()) {
            out.add(view.getText().toString());
        }
        return out;
    }

    /** The text views on screen, in the order they stand in the layout. */
    private List<TextView> shown() {
        return textViews(activity.getWindow().getDecorView(), new ArrayList<TextView>());
    }

    private static List<TextView> textViews(View view, List<TextView> out) {
        // A hidden view hides its whole subtree, so invisible or gone branches are dropped before
        // recursing into children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                textViews(group.getChildAt(i), out);
            }
        }
        return out;
    }

    /** The shown view whose text starts with one of the prefixes. */
    private TextView find(String... prefixes) {
        // When several views match, the one earliest in layout order is returned; the error lists
        // the whole screen to show what was there instead.
        for (TextView view : shown()) {
            for (String prefix : prefixes) {
                if (view.getText().toString().startsWith(prefix)) {
                    return view;
                }
            }
        }
        throw new AssertionError("Not on screen: " + Arrays.toString(prefixes) + " in " + screen());
    }

    private void click(String label) {
        TextView button = find(label);
        // The whole text must equal the label, so a prefix match on a longer text fails instead of
        // clicking the wrong view.
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Idling runs the work the click posted before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerRestartDialog(int which) {
        // The most recently shown dialog is the one the Restart click just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Either button must dismiss the dialog.
        assertFalse(dialog.isShowing());
    }

    private Object field(String name) {
        try {
            return declared(name).get(activity);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures, not checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static Field declared(String name) throws NoSuchFieldException {
        Field field = MainActivity.class.getDeclaredField(name);
        // setAccessible lets the test read and replace the activity's private fields.
        field.setAccessible(true);
        return field;
    }

    private StockGame game() {
        return (StockGame) field("game");
    }

    /** Puts a game on a scripted market into the activity, where the chart reads it too. */
    private void useGame(Random random) {
        StockGame game = new StockGame(random);
        try {
            // The chart keeps its own reference to the game, so it is pointed at the new one too;
            // otherwise drawChart would still draw the old game.
            declared("game").set(activity, game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ((ChartView) field("chart")).setGame(game);
    }

    private RecordingCanvas drawChart() {
        ChartView chart = (ChartView) field("chart");
        // Lays the chart out at 800×600 so onDraw has a size to draw into; onDraw is called
        // directly instead of waiting for an invalidation.
        chart.layout(0, 0, 800, 600);
        RecordingCanvas canvas = new RecordingCanvas();
        chart.onDraw(canvas);
        return canvas;
    }

    /** Keeps what the chart draws: its texts, the colours of its lines and the count of its paths. */
    private static final class RecordingCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Integer> lineColours = new ArrayList<>();
        int paths;

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // ORing in 0xff000000 sets full alpha, so a translucent line still equals an opaque
            // Color.rgb constant.
            lineColours.add(paint.getColor() | 0xff000000);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Only the number of paths is kept, not their shape.
            paths++;
        }
    }
}
