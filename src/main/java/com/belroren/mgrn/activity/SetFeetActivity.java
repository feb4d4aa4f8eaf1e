/*
 * Dialog-style editor for a length held as decimal feet. createIntent passes the value and a
 * title. onCreate splits the value into feet, whole inches and a fraction of an inch, shown
 * through a FractionFormatter built from config "PO/MDPREC". Tapping the fraction opens a list
 * dialog whose choice returns through handleEvent. Save rebuilds decimal feet from the three
 * fields and returns it under "dimension" with RESULT_OK.
 */
package com.belroren.mgrn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.Toolbar;

import app.grn.receipt.GrnReceiptActivity;
import app.grn.format.FractionFormatter;
import app.util.CommonUtils;

import com.coinsglobal.poreceipts.R;
import com.belroren.mcommons.model.ListDialogElem;
import com.belroren.mgrn.model.Fraction;

import java.util.List;

public class SetFeetActivity extends GrnReceiptActivity {
    public EditText feetEditText;
    public EditText inchesEditText;
    public TextView fractionTextView;
    public FractionFormatter fractionFormatter;

    public static Intent createIntent(Context context, String title, double value) {
        Intent intent = new Intent(context, SetFeetActivity.class);
        intent.putExtra("dimension", value);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_feet_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarDialogToolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.homeAsUpImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getIntent().getStringExtra("title"));

        // Worked example: 5.625 gives feet 5, inches 0.625 × 12 = 7.5, whole inches 7 and fraction
        // 0.5.
        double dimension = getIntent().getDoubleExtra("dimension", 0.0);
        int feet = (int) dimension;
        double inches = ((dimension - feet) * 12);
        int wholeInches = (int) inches;
        double fraction = inches - wholeInches;

        // a fraction within a millionth of 1 (e.g. 0.999999999999) counts as a whole inch
        int rounded = (int) (Math.round(fraction * 1e6) / 1e6);
        // For example, a fraction of 0.9999996 rounds to 1.0 and casts to 1; any fraction that
        // rounds below 1.0 casts to 0 and is kept.
        if (rounded == 1) {
            wholeInches++;
            fraction = 0;
        }
        // One formatter serves display, the dialog list and save, so labels, fractions and
        // denominator all agree.
        fractionFormatter = new FractionFormatter(app.getConfigInt("PO/MDPREC", null, 0), getString(R.string.no_fraction));

        feetEditText = (EditText) findViewById(R.id.feetEditText);
        feetEditText.setText(String.valueOf(feet));
        inchesEditText = (EditText) findViewById(R.id.inchesEditText);
        inchesEditText.setText(String.valueOf(wholeInches));
        fractionTextView = (TextView) findViewById(R.id.fractionTextView);
        String fractionTextValue = fractionFormatter.format(fraction);
        fractionTextView.setText(fractionTextValue);

        fractionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ListDialogElem> fractions = fractionFormatter.getFractions();
                // -1 and 0 are the type and key that handleEvent checks to apply the chosen label.
                showDialogInternal(SetFeetActivity.this, -1, 0, fractions, getResources().getString(R.string.fraction_label));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mcm_dialog, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        // Every type -1 event is reported handled, even when its key is not 0.
        if (-1 == type) {
            if (0 == key) {
                String fractionString = (String) data;
                // Choosing the no-fraction entry shows the select_fraction prompt; at save that
                // text matches no entry, so code stays 0 and the fraction is 0.
                if (fractionString.equals(fractionFormatter.noFractionLabel)) {
                    fractionString = getString(R.string.select_fraction);
                }
                fractionTextView.setText(fractionString);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mcm_menu_dialog_save : {
                // An empty field counts as 0.
                double feet = CommonUtils.parseDoubleOrZero(feetEditText.getText().toString());
                // Dividing by 12 turns inches into feet, so 6 becomes 0.5.
                double inches = CommonUtils.parseDoubleOrZero(inchesEditText.getText().toString()) / 12f;
                String fractionText = fractionTextView.getText().toString();
                double fraction;
                if (fractionText.equals(fractionFormatter.noFractionLabel)) {
                    fraction = 0.0;
                } else {
                    // the selected fraction's code is its numerator over the formatter's denominator, in inches
                    List<ListDialogElem> fractions = fractionFormatter.getFractions();
                    int code = 0;
                    // The last label that matches wins, and no match leaves code at 0.
                    for (ListDialogElem elem : fractions) {
                        if (elem.getLabel().equals(fractionText)) {
                            code = ((Fraction) elem).code;
                        }
                    }
                    // Example: code 3 with denominator 8 is 0.375 inch, which is 0.03125 feet.
                    fraction = (double) code / fractionFormatter.denominator / 12.0;
                }

                // Example: 5 feet, 7 inches and 4/8 inch give 5 + 0.5833 + 0.0417 = 5.625.
                double value = fraction + (feet + inches);
                Intent resultData = new Intent();
                resultData.putExtra("dimension", value);
                setResult(Activity.RESULT_OK, resultData);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
