package com.ixledor.app_wsbuysellstockgam1791485682506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the game, started from the launcher entry and driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void launcherEntryOpensTheOpeningScreen() {
        List<String> screen = screen();
        System.out.println("Opening screen: " + screen);
        assertEquals("Stonk Inc", activity.getActionBar().getTitle().toString());
        assertTrue(screen.containsAll(Arrays.asList("$20.00", "$100.00", "0", "No stop-loss active",
                "Step 0 \u00b7 Goal $1,000 \u00b7 10% there", "No news yet. Stonk Inc is trading quietly.",
                "Buy with all your cash or sell all your shares. No trading fees.",
                "$19.96", "$19.88", "$19.80", "$19.72", "$20.04", "$20.12", "$20.20", "$20.28",
                "Order book (simulated) \u00b7 spread $0.08",
                "BUY ALL", "BUY + STOP-LOSS", "SELL ALL", "Pause", "Red/green: ON", "Restart")));
        assertEquals("Cash", screen.get(screen.indexOf("$100.00") - 1));
    }

    // ---------- Helpers ----------

    private List<String> screen() {
        List<String> out = new ArrayList<>();
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
            out.add(view.getText().toString());
        }
        return out;
    }

    private static List<TextView> textViews(View view, List<TextView> out) {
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
}
