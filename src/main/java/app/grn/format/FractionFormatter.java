/*
 * Converts between a decimal fraction and numerator choices over a fixed denominator. format
 * rounds a value to its nearest numerator, and getFractions lists every numerator as a picker
 * entry. Both rely on label, which reduces numerator/denominator by their greatest common divisor.
 */
package app.grn.format;

import com.belroren.mcommons.model.ListDialogElem;
import com.belroren.mgrn.model.Fraction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a fraction of an inch as the nearest n/denominator (reduced, such as "3/8"), or the no-fraction label
 * when it rounds to nothing.
 */
public class FractionFormatter
{
    public final int denominator;
    public final String noFractionLabel;

    public FractionFormatter(int denominator, String noFractionLabel)
    {
        this.denominator = denominator;
        this.noFractionLabel = noFractionLabel;
    }

    public String format(Double fraction)
    {
        // With denominator 16, 0.37 × 16 = 5.92 rounds to 6, which is shown as 3/8. A denominator
        // of zero or less gives numerator 0 and so the no-fraction label, and a null fraction
        // throws when unboxed.
        int numerator = denominator <= 0 ? 0 : (int) Math.round(fraction * denominator);
        // Values that round to 0 and values that round to a whole, such as 0.98 × 16 = 15.68
        // rounding to 16, both give the no-fraction label.
        return numerator <= 0 || numerator >= denominator ? noFractionLabel : label(numerator);
    }

    /** The no-fraction entry (code 0), then each numerator 1 .. denominator-1. */
    public List<ListDialogElem> getFractions()
    {
        List<ListDialogElem> fractions = new ArrayList<ListDialogElem>();
        fractions.add(new Fraction(0, noFractionLabel));
        for (int numerator = 1; numerator < denominator; numerator++) {
            fractions.add(new Fraction(numerator, label(numerator)));
        }
        return fractions;
    }

    private String label(int numerator)
    {
        int a = numerator, b = denominator;
        // Euclid's algorithm: for 6 over 16, (a, b) goes (6, 16), (16, 6), (6, 4), (4, 2), (2, 0),
        // leaving a = 2, so the label is 3/8.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return (numerator / a) + "/" + (denominator / a);
    }
}
