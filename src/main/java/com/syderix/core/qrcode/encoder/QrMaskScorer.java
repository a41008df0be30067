/*
 * Scores a QR symbol matrix against four mask penalty rules and tests the eight mask conditions.
 * Each penalty method reads the ByteMatrix array, where 1 is a dark module, and returns its
 * penalty with the rule's weight already applied: runs of five or more same-coloured modules,
 * solid 2x2 blocks, finder-like 1:1:3:1:1 sequences, and how far the dark share strays from half.
 * The methods share no state, so they can be called in any order.
 */
package com.syderix.core.qrcode.encoder;

import com.google.zxing.qrcode.encoder.ByteMatrix;

// Class used to "score" the mask / 掩码评分
final class QrMaskScorer {
    static int runPenalty(ByteMatrix matrix) { // 运行惩罚
        // Rows and columns are scanned separately and their penalties added.
        return runPenaltyDirection(matrix, true) + runPenaltyDirection(matrix, false);
    }

    private static int runPenaltyDirection(ByteMatrix matrix, boolean horizontal) {
        int nrRuns = 0;
        byte lastValue;

        int outerSize = horizontal ? matrix.getHeight() : matrix.getWidth();
        int innerSize = horizontal ? matrix.getWidth() : matrix.getHeight();

        byte[][] matrixArr = matrix.getArray();

        int i, j;
        for (i = 0; i < outerSize; i++) {
            // Each line starts afresh, so a run never continues from one row or column into the
            // next.
            lastValue = -1;
            int run = 0;
            for (j = 0; j < innerSize; j++) {
                byte val = horizontal ? matrixArr[i][j] : matrixArr[j][i];
                if (val == lastValue) {
                    run++;
                } else {
                    // Scored when a run ends: a run of 5 adds 3, a run of 7 adds 3 + 2 = 5.
                    if (run >= 5) {
                        nrRuns += (run - 5) + 3; // N1 = 3 plus the run length beyond 5
                    }
                    run = 1;
                    lastValue = val;
                }
            }
            // A run that reaches the end of the line is never closed inside the loop, so it is
            // scored here.
            if (run >= 5) {
                nrRuns += (run - 5) + 3; // N1 = 3 plus the run length beyond 5
            }
        }
        return nrRuns;
    }

    // Returns true when the condition of mask pattern i is met at position (j, k)
    static boolean isMaskPatternUnmasked(int i, int j, int k) {
        int tmp;
        // The condition holds where tmp is 0; for pattern 0 at (1, 1), (1 + 1) & 1 = 0, so the
        // result is true.
        switch (i) {
            case 0:
                tmp = (j + k) & 0x1;
                break;

            case 1:
                tmp = k & 0x1;
                break;

            case 2:
                tmp = j % 3;
                break;

            case 3:
                tmp = (j + k) % 3;
                break;

            case 4:
                tmp = ((k / 2) + (j / 3)) & 0x1;
                break;

            case 5:
                // Both terms are non-negative for non-negative positions, so tmp is 0 only when j
                // * k is divisible by both 2 and 3: 6 gives 0 + 0, while 3 gives 1 + 0.
                int temp = j * k;
                tmp = (temp & 0x1) + (temp % 3);
                break;

            case 6:
                temp = j * k;
                tmp = ((temp & 0x1) + (temp % 3)) & 0x1;
                break;

            case 7:
                tmp = (((j + k) & 0x1) + ((j * k) % 3)) & 0x1;
                break;

            default:
                throw new IllegalArgumentException("Invalid mask pattern: "+i);
        }
        return tmp  == 0;
    }

    // Check to see if the range of row at `row` from `from` (inclusive) to `to` (exclusive)
    // contains no dark (1) modules
    private static boolean isRangeClear(byte[] row, int from, int to) {
        // Clamping lets a window that runs past an edge check only its part inside the row; cells
        // beyond the edge count as light, and an empty range returns true.
        from = Math.max(from, 0);
        to = Math.min(to, row.length);
        for (int i = from; i < to; i++) {
            if (row[i] == 1) {
                return false;
            }
        }
        return true;
    }

    // Check to see if the range of column at `column` with from row `fromRow` (inclusive) to `toRow` (exclusive)
    // contains no dark (1) modules
    private static boolean isColumnRangeClear(byte[][] matrix, int column, int fromRow, int toRow) {
        fromRow = Math.max(fromRow, 0);
        toRow = Math.min(toRow, matrix.length);
        for (int i = fromRow; i< toRow; i++) {
            if (matrix[i][column] == 1) {
                return false;
            }
        }
        return true;
    }

    static int blockPenalty(ByteMatrix matrix) {
        int penalties = 0;
         // b / b / w / w
 		 // b / b / w / w
 		 // w / w / b / b
 		 // w / w / b / b
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width - 1; x++) {
                byte value = array[y][x];
                // Overlapping blocks each count, so a solid 3x3 area holds four 2x2 blocks and
                // adds 4 * 3 = 12.
                if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
                    penalties += 1;
                }
            }
        }

        return penalties * 3; // Multiply by N2
    }

    static int finderPatternPenalty(ByteMatrix matrix) {
        int numPenalties = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] arrayY = array[y];
                // Matches dark, light, three dark, light, dark starting at x, with four light
                // modules before or after it; the bounds test comes first so the index reads stay
                // inside the row.
                if ((x + 6) < width &&
                        arrayY[x] == 1 &&
                        arrayY[x + 1] == 0 &&
                        arrayY[x + 2] == 1 &&
                        arrayY[x + 3] == 1 &&
                        arrayY[x + 4] == 1 &&
                        arrayY[x + 5] == 0 &&
                        arrayY[x + 6] == 1 &&
                        (isRangeClear(arrayY, x - 4, x) || isRangeClear(arrayY, x + 7, x + 11))) {
                    numPenalties += 1;
                }

                // The same test down column x, using rows y to y + 6 and four rows above or below.
                if ((y + 6) < height && array[y][x] == 1 &&
                        array[y + 1][x] == 0 &&
                        array[y + 2][x] == 1 &&
                        array[y + 3][x] == 1 &&
                        array[y + 4][x] == 1 &&
                        array[y + 5][x] == 0 &&
                        array[y + 6][x] == 1 &&
                        (isColumnRangeClear(array, x, y - 4, y) || isColumnRangeClear(array, x, y + 7, y + 11))) {
                    numPenalties += 1;
                }
            }
        }
        return numPenalties * 40; // Multiply by N3
    }

    static int balancePenalty(ByteMatrix matrix) {
        int numDarkCells = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        for (int y = 0; y < height; y++) {
            byte[] arrayY = array[y];
            for (int x = 0; x < width; x++) {
                if (arrayY[x] == 1) {
                    numDarkCells += 1;
                }
            }
        }

        int numTotalCells = matrix.getHeight() * matrix.getWidth();
        // Counts whole 5% steps away from a half-dark matrix, truncated: 441 cells with 270 dark
        // give |540 - 441| * 10 / 441 = 2, so the penalty is 20, and an exact half scores 0.
        int fivePercentVariances = Math.abs((numDarkCells << 1) - numTotalCells) * 10 / numTotalCells;
        return fivePercentVariances * 10; //Multiply by N4
    }
}
