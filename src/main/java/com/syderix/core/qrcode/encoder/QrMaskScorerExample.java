/*
 * Command-line demo that joins all the arguments into one string with spaces and has zxing's
 * Encoder build a QR code for it at error-correction level M. It then runs the four QrMaskScorer
 * penalty methods on the finished module matrix and prints each score and their sum. It also
 * prints the mask pattern zxing chose, so the total can be set against that choice.
 */
package com.syderix.core.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

// Example: encodes the command line's text with zxing and prints what QrMaskScorer gives its matrix
public final class QrMaskScorerExample {

    public static void main(String[] args) throws WriterException {
        String text = String.join(" ", args);
        // Encoder.encode throws WriterException when the text fits no version at level M, and main
        // passes that on.
        QRCode code = Encoder.encode(text, ErrorCorrectionLevel.M);
        // zxing has already applied its chosen mask to this matrix, so all four scores describe
        // the masked symbol.
        ByteMatrix matrix = code.getMatrix();
        int run = QrMaskScorer.runPenalty(matrix);
        int block = QrMaskScorer.blockPenalty(matrix);
        int finder = QrMaskScorer.finderPatternPenalty(matrix);
        int balance = QrMaskScorer.balancePenalty(matrix);
        System.out.println("text: \"" + text + "\", version " + code.getVersion().getVersionNumber()
                + ", " + matrix.getWidth() + "x" + matrix.getHeight() + " modules");
        System.out.println("run penalty:     " + run);
        System.out.println("block penalty:   " + block);
        System.out.println("finder penalty:  " + finder);
        System.out.println("balance penalty: " + balance);
        // The four rules are summed into one total, in the same way that QR mask selection adds
        // its four penalties.
        System.out.println("total:           " + (run + block + finder + balance));
        System.out.println("mask pattern:    " + code.getMaskPattern());
    }
}
