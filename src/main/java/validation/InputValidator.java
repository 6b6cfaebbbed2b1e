/*
 * Validates text fields for email format, password length and line breaks. Each check hands its
 * failing condition to showErrorIf, which sets an error on the field, focuses it and returns
 * false, or returns true otherwise. validatePasswordStrength joins two checks with &&, so the
 * length check runs only when the line-break check passes, and at most one error appears.
 */
package validation;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.valroro.lippert.R;

public class InputValidator {

    public static boolean validateEmail(EditText email) {
        return showErrorIf(email, R.string.error_message_validate_email,
                TextUtils.isEmpty(email.getText())
                || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches());
    }

    // Shows the error on the view and returns false when the condition holds.
    public static boolean showErrorIf(TextView forTextView, int errorMessageId, boolean condition) {
        if (condition) {
            forTextView.setError(forTextView.getResources().getString(errorMessageId));
            forTextView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    public static boolean validatePassword(EditText password) {
        // Length is measured untrimmed, so ten spaces pass, while nine characters fail.
        return showErrorIf(password, R.string.error_message_validate_password,
                TextUtils.isEmpty(password.getText())
                || !(password.getText().toString().length() >= 10));
    }

    public static boolean validateSpecialCharacters(EditText text) {
        // (?s) lets .* span lines, so a newline, tab or carriage return anywhere fails the check.
        return showErrorIf(text, R.string.error_message_validate_password_special_characters,
                text.getText().toString().matches("(?s).*[\n\t\r].*"));
    }

    public static boolean isValidEmail(String targetEmail) {
        // Unlike validateEmail, this sets no error and throws NullPointerException on a null
        // argument.
        return Patterns.EMAIL_ADDRESS.matcher(targetEmail.trim()).matches();
    }

    public static boolean validateNoLineBreaks(EditText field) {
        return validateSpecialCharacters(field);
    }

    public static boolean validatePasswordStrength(EditText passwordEditText) {
        return validateSpecialCharacters(passwordEditText) && validatePassword(passwordEditText);
    }
}
