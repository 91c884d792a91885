/*
 * Masks SQL keywords and punctuation in a string so it can be passed as a BI report parameter, and
 * reverses that masking. convertSqlForBiParameter finds each case-insensitive match of the keyword
 * pattern, shifts every character of the match down by one code point, and wraps the result in the
 * prefix and suffix markers. decodeStringForBi does the reverse, one marker pair at a time. Both
 * methods are static and keep no state.
 */
package jaltenix.css.oracle.cloud.environment.bi;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FusionSQLEncoder {
    private final static FlexLogger LOG = FlexLogger.getLogger(FusionSQLEncoder.class.getName());
    public static final String SQL_ENCODING_PREFIX = "XXSISXX";
    public static final String SQL_ENCODING_SUFFIX = "XXSIFXX";
    public static final String SQL_KEY_SELECT = "SELECT";
    public static final String SQL_KEY_CREATE = "CREATE";
    public static final String SQL_KEY_UPDATE = "UPDATE";
    public static final String SQL_KEY_INSERT = "INSERT";
    public static final String SQL_KEY_DELETE = "DELETE";
    public static final String SQL_KEY_ALTER = "ALTER";
    public static final String SQL_KEY_DROP = "DROP";
    public static final String SQL_KEY_TRUNCATE = "TRUNCATE";
    public static final String SQL_KEY_EXEC = "EXEC";
    public static final String SQL_KEY_MERGE = "MERGE";
    public static final String SQL_KEY_DBMS_SQL = "DBMS_SQL";
    public static final String SQL_KEY_PRAGMA = "PRAGMA";
    public static final String SQL_KEY_LOAD = "LOAD";

    public static final String SQL_KEY_GRANT = "GRANT";
    public static final String SQL_KEY_DATABASE = "DATABASE";
    public static final String SQL_KEY_REVOKE = "REVOKE";
    public static final String SQL_KEY_FROM = "FROM";
    public static final String SQL_KEY_WHERE = "WHERE";
    public static final String SQL_KEY_COUNT = "COUNT";
    public static final String SQL_KEY_PERIOD = ".";
    public static final String SQL_KEY_COMMA = ",";
    public static final String SQL_KEY_ALL_PARENTHESIS = "(*)";
    public static final String SQL_KEY_ALL = "*";

    /**
     * At any position the first listed alternative that matches wins, so "(*)" is taken whole
     * before "*". There are no word boundaries, so keywords inside longer identifiers are masked
     * too; for example, the UPDATE in UPDATED_BY is masked.
     */
    private static final Pattern SQL_KEYS_PATTERN = Pattern.compile("(?i)(" + Pattern.quote(SQL_KEY_SELECT) + "|" +
            Pattern.quote(SQL_KEY_CREATE) + "|" +
            Pattern.quote(SQL_KEY_UPDATE) + "|" +
            Pattern.quote(SQL_KEY_INSERT) + "|" +
            Pattern.quote(SQL_KEY_DELETE) + "|" +
            Pattern.quote(SQL_KEY_ALTER) + "|" +
            Pattern.quote(SQL_KEY_DROP) + "|" +
            Pattern.quote(SQL_KEY_TRUNCATE) + "|" +
            Pattern.quote(SQL_KEY_EXEC) + "|" +
            Pattern.quote(SQL_KEY_MERGE) + "|" +
            Pattern.quote(SQL_KEY_DBMS_SQL) + "|" +
            Pattern.quote(SQL_KEY_PRAGMA) + "|" +
            Pattern.quote(SQL_KEY_LOAD) + "|" +
            Pattern.quote(SQL_KEY_GRANT) + "|" +
            Pattern.quote(SQL_KEY_DATABASE) + "|" +
            Pattern.quote(SQL_KEY_REVOKE) + "|" +
            Pattern.quote(SQL_KEY_FROM) + "|" +
            Pattern.quote(SQL_KEY_WHERE) + "|" +
            Pattern.quote(SQL_KEY_COUNT) + "|" +
            Pattern.quote(SQL_KEY_PERIOD) + "|" +
            Pattern.quote(SQL_KEY_COMMA) + "|" +
            Pattern.quote(SQL_KEY_ALL_PARENTHESIS) + "|" +
            Pattern.quote(SQL_KEY_ALL) + ")");

    public static String convertSqlForBiParameter(String pFullString) {

        // If blank then return as is
        if (pFullString == null || pFullString.isEmpty()) {
            // A null or empty input comes back unchanged.
            return pFullString;
        }

        Matcher matcher = SQL_KEYS_PATTERN.matcher(pFullString);

        StringBuilder encodedString = new StringBuilder();

        // For "select * from t", "select" becomes XXSISXXrdkdbsXXSIFXX, "*" becomes
        // XXSISXX)XXSIFXX and "from" becomes XXSISXXeqnlXXSIFXX, while the text between matches is
        // copied as is.
        while (matcher.find()) {
            // Get the matched SQL keyword
            String matchedKeyword = matcher.group();

            // Mask the SQL keyword
            String maskedSqlKeyWord = getConvertedSqlString(matchedKeyword);

            // Prepare the replacement string
            String replacement = SQL_ENCODING_PREFIX + maskedSqlKeyWord + SQL_ENCODING_SUFFIX;

            // Replace only the current sql Key that has been matched
            matcher.appendReplacement(encodedString, Matcher.quoteReplacement(replacement));
        }

        // Adds anything remaining to the encoded string
        matcher.appendTail(encodedString);

        return encodedString.toString();
    }


    /**
     * Lowers each char by one, so "FROM" becomes "EQNL", "." becomes "-", "," becomes "+" and
     * "(*)" becomes "')(". Case is kept, which lets decoding restore the original text exactly.
     */
    private static String getConvertedSqlString(String actualStringToConvert) {
        StringBuilder convertedString = new StringBuilder();
        for (char c : actualStringToConvert.toCharArray()) {
            convertedString.append((char) (c - 1));
        }
        return convertedString.toString();
    }

    /**
     * Raises each char by one inside every marker pair, so XXSISXXEQNLXXSIFXX x decodes to "FROM
     * x".
     */
    public static String decodeStringForBi(String pEncodedSql) {
        String decodedString = pEncodedSql;
        int prefixOffset = SQL_ENCODING_PREFIX.length();
        int suffixOffset = SQL_ENCODING_SUFFIX.length();

        // Each pass replaces only the leftmost marker pair, and the loop ends once either marker
        // no longer appears.
        while (decodedString.contains(SQL_ENCODING_PREFIX) && decodedString.contains(SQL_ENCODING_SUFFIX)) {
            // Unmask each section
            int startPrefixIndex = decodedString.indexOf(SQL_ENCODING_PREFIX);
            int startSuffixIndex = decodedString.indexOf(SQL_ENCODING_SUFFIX);

            if (startPrefixIndex == -1 || startSuffixIndex == -1) {
                continue;
            }

            // The first prefix is paired with the first suffix, so a masked section is expected to
            // end before the next one starts.
            String stringToDecode = decodedString.substring(startPrefixIndex + prefixOffset, startSuffixIndex);
            StringBuilder plainTextString = new StringBuilder();
            for (char c : stringToDecode.toCharArray()) {
                plainTextString.append((char) (c + 1));
            }

            // When the prefix is at index 0, the leading substring would be empty, so this branch
            // gives the same result as the general one.
            if (startPrefixIndex == 0) {
                decodedString = plainTextString + decodedString.substring(startSuffixIndex + suffixOffset);
            } else {
                decodedString = decodedString.substring(0, startPrefixIndex) +
                        plainTextString +
                        decodedString.substring(startSuffixIndex + suffixOffset);
            }
        }

        return decodedString;
    }
}
