/*
 * Parses the raw text once in the constructor and keeps two fields; a null input leaves both null.
 */
package cn.dorreza.library.payment;

/**
 * The string PayTask.pay returns, "resultStatus={9000};memo={...};result={...}", split into its
 * fields. resultStatus is 9000 for a paid order, 8000 while the payment is still being confirmed,
 * anything else for a failed or cancelled one.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = getValue(rawResult, "resultStatus");
        result = getValue(rawResult, "result");
    }

    /**
     * The text between "key={" and the "}" that closes it: the next "};" or, for the last field,
     * the last "}". Null when the key is absent.
     */
    private static String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        // Searching for "};" from start lets a value contain a bare "}"; for
        // resultStatus={9000};memo={} the search stops at the first "};" and yields 9000.
        int end = content.indexOf("};", start);
        if (end < 0) {
            end = content.lastIndexOf("}");
        }
        // When the only "}" lies before the value, end falls below start and substring would
        // throw, so null is returned instead.
        if (end < start) {
            return null;
        }
        return content.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
