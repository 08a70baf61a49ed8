/*
 * Checks StockGame's market rules without the screen: buying, selling and stop-loss arithmetic,
 * when news comes and how it moves the price, the one-time win event, the price floor and the
 * order-book levels. Tests use seeded Random instances for realistic walks, or drifting(), a
 * Random whose nextGaussian always returns one value, so every step moves by the same fraction and
 * prices can be traced exactly.
 */
package com.ixledor.app_wsbuysellstockgam1791485682506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/** The market's rules that the jobs rest on. */
public class StockGameTest {

    /** A market whose random walk moves by the same number of standard deviations each step. */
    static Random drifting(final double gaussian) {
        // Only nextGaussian is fixed; every other draw still comes from the seed-7 sequence.
        return new Random(7) {
            @Override
            public double nextGaussian() {
                return gaussian;
            }
        };
    }

    @Test
    public void buyingTakesWholeSharesKeepsCashToCentsAndStopsAtNinetyPercent() {
        // 2.0 moves 20.00 to 21.20; $100 then buys 4 shares for $84.80, since a fifth would need
        // $106.00, leaving $15.20, with the stop at 90% of 21.20 = 19.08.
        StockGame game = new StockGame(drifting(2.0));
        game.advance(); // 20.00 up 6%
        assertEquals(21.20, game.getPrice(), 0);
        assertEquals("Bought 4 shares for $84.80. Stop-loss set at $19.08 (90%).", game.buyAll(true));
        assertEquals(15.20, game.getCash(), 0);
        assertEquals(19.08, game.getStopPrice(), 0);
    }

    @Test
    public void partialSaleCapsAtTheHoldingAndLeavesTheStop() {
        StockGame game = new StockGame(new Random(1));
        game.buyAll(true);
        // With 5 shares bought at $20.00, a partial sale keeps the $18.00 stop; asking for 10 of
        // the 3 left sells only 3.
        assertEquals("Sold 2 shares for $40.00.", game.sell(2));
        assertEquals(3, game.getShares());
        assertTrue(game.hasStopLoss());
        assertEquals(18.00, game.getStopPrice(), 0);
        assertEquals("Sold 3 shares for $60.00.", game.sell(10));
        assertEquals(0, game.getShares());
        assertEquals(100.00, game.getCash(), 0);
        assertEquals("You have no shares to sell.", game.sell(1));
    }

    @Test
    public void newsComesAtStepThreeToFiveThenEverySixToElevenSteps() {
        Set<Integer> firsts = new TreeSet<>();
        Set<Integer> gaps = new TreeSet<>();
        // Over 100 seeds of 100 steps, the first flash's step goes to firsts and each later
        // difference to gaps; the sorted TreeSet strings must equal the allowed ranges exactly, so
        // every value occurs and none lies outside.
        for (int seed = 0; seed < 100; seed++) {
            StockGame game = new StockGame(new Random(seed));
            int last = 0;
            for (int i = 0; i < 100; i++) {
                game.advance();
            }
            for (StockGame.NewsItem item : game.getNews()) {
                (last == 0 ? firsts : gaps).add(item.step - last);
                last = item.step;
            }
        }
        assertEquals("[3, 4, 5]", firsts.toString());
        assertEquals("[6, 7, 8, 9, 10, 11]", gaps.toString());
    }

    @Test
    public void newsDriftsThePriceOverFourSteps() {
        // With zero noise the price holds at 20.00 until the first flash, then moves by a quarter
        // of its size impact on each of four steps, rounded to cents each time, and stays put
        // after that.
        StockGame game = new StockGame(drifting(0.0));
        while (game.getNews().isEmpty()) {
            assertEquals(20.00, game.getPrice(), 0);
            game.advance();
        }
        StockGame.NewsItem item = game.getNews().get(0);
        double perStep = (item.up ? 1 : -1) * StockGame.SIZE_IMPACT[item.size] / 4;
        double expected = 20.00;
        for (int i = 0; i < 4; i++) {
            expected = StockGame.round2(expected * (1 + perStep));
            assertEquals(expected, game.getPrice(), 0);
            game.advance();
        }
        assertEquals(expected, game.getPrice(), 0);
        assertEquals(item.up, expected > 20.00);
    }

    @Test
    public void winFiresOnceAndPriceStaysAboveTheFloor() {
        StockGame game = new StockGame(drifting(5.0));
        game.buyAll(false);
        int wins = 0;
        for (int i = 0; i < 60; i++) {
            game.advance();
            // takeWinEvent reports the win only once and consumes it, while isWon stays true.
            if (game.takeWinEvent()) {
                wins++;
            }
        }
        assertTrue(game.isWon());
        assertEquals(1, wins);

        // A drop of 100 standard deviations is clamped to MIN_PRICE.
        StockGame crash = new StockGame(drifting(-100.0));
        crash.advance();
        assertEquals(StockGame.MIN_PRICE, crash.getPrice(), 0);
    }

    @Test
    public void orderBookHasFourLevelsEachSideAroundThePrice() {
        StockGame game = new StockGame(new Random(3));
        for (int i = 0; i < 20; i++) {
            game.advance();
            double price = game.getPrice();
            for (int level = 0; level < StockGame.BOOK_LEVELS; level++) {
                assertTrue(game.bidPrice(level) < price && price < game.askPrice(level));
                if (level > 0) {
                    assertTrue(game.bidPrice(level) < game.bidPrice(level - 1));
                    assertTrue(game.askPrice(level) > game.askPrice(level - 1));
                }
                for (int size : new int[] {game.bidSize(level), game.askSize(level)}) {
                    assertEquals(0, size % 10);
                    // Sizes are multiples of 10 in a band that rises by 30 a level: 30 to 110 at
                    // level 0, up to 120 to 200 at level 3.
                    assertTrue(size >= 30 + 30 * level && size <= 110 + 30 * level);
                }
            }
        }
    }
}
