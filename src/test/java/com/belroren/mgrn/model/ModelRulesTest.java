/*
 * Checks model rules with a bare Application and no sign-in.
 */
package com.belroren.mgrn.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import app.grn.model.UnitOfMeasure;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

    @Test
    public void codesThatDifferOnlyInCaseAreOneKeyInHashSets() {
        // A size of 1 needs both equals and hashCode to ignore case; either alone would leave two
        // entries in the HashSet.
        assertEquals(1, new HashSet<>(Arrays.asList(new UnitOfMeasure("tonne", ""), new UnitOfMeasure("TONNE", ""))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new CostCode.Key("mat", "01", "a"), new CostCode.Key("MAT", "01", "A"))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new PurchaseOrder("po100001"), new PurchaseOrder("PO100001"))).size());
    }

    @Test
    public void wholeQuantitiesKeepTheDotAndPhotosMayHaveNoDate() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // German formatting would write 2,000; the expected dot and three decimals show that
            // the format ignores the default locale.
            assertEquals("2.000", PurchaseOrderItem.formatTrimmed(2.0));
        } finally {
            // Restoring in finally keeps GERMANY from leaking into later tests in the same JVM
            // when the assertion fails.
            Locale.setDefault(locale);
        }
        // A null creation date puts no creation_date_time value in the ContentValues.
        assertNull(new GrnPhoto("p.jpg", "p", "JPG", "", null).toContentValues().get("creation_date_time"));
    }
}
