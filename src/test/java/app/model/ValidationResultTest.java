/*
 * Checks ValidationResult with a bare Application and no sign-in: a warning alone leaves hasErrors
 * false, while any error, literal or from a resource, makes it true.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.coinsglobal.poreceipts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidationResultTest {

    @Test
    public void warningsAreNotErrorsAndMessagesJoinInOrder() {
        // joinMessages takes a context because the entries keep string resource ids until they are
        // joined.
        Context context = RuntimeEnvironment.getApplication();
        ValidationResult result = new ValidationResult();
        result.addWarning(R.string.please_select);
        assertFalse(result.hasErrors());

        // The literal text replaces the resource string in the output, so this entry reads
        // Delivered is missing.
        result.addErrorLiteral(R.string.please_select, "Delivered is missing");
        result.addError(R.string.please_select);
        assertTrue(result.hasErrors());

        String sep = System.getProperty("line.separator");
        assertEquals("- Please select" + sep + "- Delivered is missing" + sep + "- Please select",
                ValidationResult.joinMessages(context, result.entries, "- "));
    }
}
