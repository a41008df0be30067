/*
 * Unit tests of QrMaskScorer's four mask penalty rules and its eight mask conditions, each run on
 * a small ByteMatrix built by hand. Every expected penalty is worked out cell by cell from the
 * grid it is given.
 */
package com.syderix.core.qrcode.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import org.junit.Test;

public class QrMaskScorerTest {

    // One string a row, '1' dark and '0' light
    private static ByteMatrix rows(String... rows) {
        // ByteMatrix takes width first; the width comes from the first row, so every row is
        // expected to be that long.
        ByteMatrix matrix = new ByteMatrix(rows[0].length(), rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // Subtracting '0' turns the characters '1' and '0' into cell values 1 and 0.
                matrix.set(x, y, rows[y].charAt(x) - '0');
            }
        }
        return matrix;
    }

    private static ByteMatrix column(String cells) {
        // split("") yields one-character strings, so each cell becomes its own row and the result
        // is one column wide.
        return rows(cells.split(""));
    }

    @Test
    public void runRuleScoresRunsOfFiveOrMoreInRowsAndColumns() {
        for (boolean inRow : new boolean[] {true, false}) {
            String[] lines = {"11111010", "011111110", "00011111"};
            // A run of length n scores 3 + (n - 5), so five cells give 3 and seven give 5.
            int[] penalties = {3, 5, 3}; // 5 closed inside, 7 closed inside, 5 reaching the end
            for (int i = 0; i < lines.length; i++) {
                ByteMatrix matrix = inRow ? rows(lines[i]) : column(lines[i]);
                assertEquals(lines[i], penalties[i], QrMaskScorer.runPenalty(matrix));
            }
        }
        // Every row run here is 2 or 3 long and every column is only 2 cells, so nothing reaches
        // five.
        assertEquals(0, QrMaskScorer.runPenalty(rows("00011", "11100"))); // no run carries over a line
    }

    @Test
    public void blockRuleScoresEachTwoByTwoWindowOfOneColour() {
        // A 3x3 all-dark grid has four 2x2 windows, and each scores 3, giving 12.
        assertEquals(12, QrMaskScorer.blockPenalty(rows("111", "111", "111")));
        // Only the top-left window is all one colour, so the score is 3.
        assertEquals(3, QrMaskScorer.blockPenalty(rows("110", "110", "001")));
    }

    @Test
    public void finderRuleNeedsALightMarginOnOneSide() {
        assertEquals(40, QrMaskScorer.finderPatternPenalty(rows("00001011101")));
        assertEquals(40, QrMaskScorer.finderPatternPenalty(column("00001011101")));
        // With no cells beyond the pattern, the matrix edge counts as the light margin.
        assertEquals(40, QrMaskScorer.finderPatternPenalty(rows("1011101"))); // at the edge
        // The pattern has only three light cells on each side, one short of a margin, so it scores
        // 0.
        assertEquals(0, QrMaskScorer.finderPatternPenalty(rows("100010111010001")));
    }

    @Test
    public void balanceRuleScoresFivePercentStepsAwayFromHalfDark() {
        // All dark is 100 %, which is 50 points from half; that is ten 5 % steps at 10 each,
        // giving 100.
        assertEquals(100, QrMaskScorer.balancePenalty(rows("11", "11")));
        assertEquals(0, QrMaskScorer.balancePenalty(rows("10", "01")));
    }

    @Test
    public void maskConditionsFollowTheEightPatterns() {
        // For each position (j, k): whether patterns 0 to 7 leave it unmasked
        int[][] positions = {{0, 0}, {1, 0}, {2, 3}, {3, 1}, {1, 2}, {3, 2}};
        // Each string gives the expected result for patterns 0 to 7 at the matching position.
        String[] expected = {"11111111", "01001110", "00000110", "10100001", "01010010", "01101110"};
        for (int p = 0; p < positions.length; p++) {
            for (int pattern = 0; pattern < 8; pattern++) {
                assertEquals("pattern " + pattern + " at " + p, expected[p].charAt(pattern) == '1',
                        QrMaskScorer.isMaskPatternUnmasked(pattern, positions[p][0], positions[p][1]));
            }
        }
        // Patterns outside 0 to 7 are rejected with IllegalArgumentException, at either end of the
        // range.
        assertThrows(IllegalArgumentException.class, () -> QrMaskScorer.isMaskPatternUnmasked(8, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> QrMaskScorer.isMaskPatternUnmasked(-1, 0, 0));
    }
}
