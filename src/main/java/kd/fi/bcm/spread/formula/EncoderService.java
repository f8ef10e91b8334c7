package kd.fi.bcm.spread.formula;

/**
 * Names the formula functions taken out of an expression. The parser puts the n-th function's name in
 * its place, so the rest of the expression reads as arithmetic over these names: 0 is "A", 25 is "Z",
 * 26 is "AA", and so on, as spreadsheet columns are lettered.
 */
public class EncoderService {

    /**
     * The name of the function at this 0-based position.
     */
    public String encode(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index " + index);
        }
        StringBuilder sb = new StringBuilder();
        int n = index + 1;
        while (n > 0) {
            int rem = (n - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }
}
