/*
 * Normalizes phone numbers to bare digits and checks them with libphonenumber. The normalized
 * number is always given to it with a leading "+", so it is always read as international.
 */
package unique.packagename.sip;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone numbers in the app's normalized form: digits only, international numbers without "+" or
 * "00", e.g. "+48 600-100-200" and "0048600100200" both give "48600100200".
 */
public class PhoneNumberVippie {

    public static String normalizeNumber(String number) {
        // Only digits and '+' survive, and null becomes ""; "+48 600-100-200" becomes
        // "+48600100200".
        String digits = number == null ? "" : number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+")) {
            return digits.replace("+", "");
        }
        if (digits.startsWith("00")) {
            return digits.substring(2).replace("+", "");
        }
        // A number without a prefix keeps its digits, so "600100200" stays as it is; stray '+'
        // signs inside the number are dropped.
        return digits.replace("+", "");
    }

    /**
     * A national number with a trunk "0" gets the country code in its place, e.g. "0600100200"
     * with "48" gives "48600100200".
     */
    public static String normalizeNumber(String number, String countryCode) {
        String digits = number == null ? "" : number.replaceAll("[^0-9+]", "");
        String normalized = normalizeNumber(number);
        // The trunk zero is replaced only for numbers written without "+" or "00"; numbers with
        // those prefixes get the one-argument result unchanged.
        if (!digits.startsWith("+") && !digits.startsWith("00") && normalized.startsWith("0")
                && countryCode != null && !countryCode.isEmpty()) {
            return countryCode + normalized.substring(1);
        }
        return normalized;
    }

    public static boolean isMobileNumberValid(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        if (parsed == null) {
            return false;
        }
        PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.getInstance().getNumberType(parsed);
        // FIXED_LINE_OR_MOBILE counts too, covering numbering plans where the two cannot be told
        // apart.
        return type == PhoneNumberUtil.PhoneNumberType.MOBILE
                || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
    }

    /**
     * @return the country code of a valid international number, or "" when there is none
     */
    public static String getCountryCodeFromNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        // "48600100200" gives "48" when the number is valid; an invalid or unparsable number gives
        // "".
        return parsed == null ? "" : String.valueOf(parsed.getCountryCode());
    }

    private static Phonenumber.PhoneNumber parse(String number) {
        try {
            // Region "ZZ" means no default country, so parsing relies on the leading "+".
            // "0600100200" becomes "+0600100200", which libphonenumber rejects, and the result is
            // null.
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse("+" + normalizeNumber(number), "ZZ");
            return PhoneNumberUtil.getInstance().isValidNumber(parsed) ? parsed : null;
        } catch (NumberParseException e) {
            return null;
        }
    }
}
