/*
 * A four-function calculator built in code: each key runs onKey, which keeps the pending left
 * operand and operator in fields and rewrites the display. Every new display text goes through
 * show, which also hands it to the listener. The listener must be set before the view is created,
 * since the keys and Exit call it directly.
 */
package app.resources.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.R;

// A plain calculator; the app opens when its display shows the PIN.
public class CalculatorFragment extends BaseFragment {

    public interface Listener {
        void onAccessCodeChanged(String code);

        void onExitRequested();
    }

    /**
     * One string per row, one character per key; the multiplication sign is matched in calculate,
     * while the division sign reaches its default branch.
     */
    private static final String[] KEYS = {"789\u00f7", "456\u00d7", "123-", "C0=+"};

    private Listener listener;
    private TextView display;
    private double operand;
    /**
     * Zero means no pending operation; both C and = reset it to zero.
     */
    private char operator;
    /**
     * True when the next digit starts a fresh number instead of being appended to the display.
     */
    private boolean newNumber = true;

    public static CalculatorFragment newInstance() {
        return new CalculatorFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getScreenId() {
        return 5;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_calculator, container, false);
        display = view.findViewById(R.id.lblDisplay);
        display.setText("0");
        for (String keys : KEYS) {
            LinearLayout row = new LinearLayout(getContext());
            for (char key : keys.toCharArray()) {
                Button button = new Button(getContext());
                button.setText(String.valueOf(key));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key);
                    }
                });
                // Zero width with weight 1 gives the four keys of a row equal widths.
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            view.addView(row);
        }
        Button exit = new Button(getContext());
        exit.setText(R.string.scr_exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExitRequested();
            }
        });
        view.addView(exit);
        return view;
    }

    private void onKey(char key) {
        String text = display.getText().toString();
        if (Character.isDigit(key)) {
            // Example: after C the display is 0 and newNumber is true, so 7 shows 7; a following 5
            // shows 75.
            show(newNumber ? String.valueOf(key) : text + key);
            newNumber = false;
        } else if (key == 'C') {
            operator = 0;
            newNumber = true;
            show("0");
        } else {
            // Trace of 12 + 3 =: + stores operand 12 and operator +; 3 starts a new number; = sees
            // a pending operator and a typed number, shows 15, stores it as operand and clears the
            // operator. Two operators in a row only swap the operator, since newNumber is still
            // true.
            if (operator != 0 && !newNumber) {
                text = calculate(Double.parseDouble(text));
                show(text);
            }
            operand = Double.parseDouble(text);
            operator = key == '=' ? 0 : key;
            newNumber = true;
        }
    }

    private String calculate(double value) {
        double result;
        switch (operator) {
            case '+':
                result = operand + value;
                break;
            case '-':
                result = operand - value;
                break;
            case '\u00d7':
                result = operand * value;
                break;
            default:
                // Any other operator, in practice the division sign, divides.
                result = operand / value;
                break;
        }
        // Division by zero ends here: the display shows 0 and the pending operation is dropped.
        if (Double.isInfinite(result) || Double.isNaN(result)) {
            operator = 0;
            return "0";
        }
        String text = String.valueOf(result);
        // Whole results lose the trailing .0, so 15.0 shows as 15.
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    private void show(String text) {
        display.setText(text);
        listener.onAccessCodeChanged(text);
    }
}
