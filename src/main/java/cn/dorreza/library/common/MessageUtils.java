/*
 * getConfirmMessage picks one of five fixed phrases from a shared Random, and encode escapes text
 * for HTML, turning null into an empty string.
 */
package cn.dorreza.library.common;

import android.text.TextUtils;

import java.util.Random;

/**
 * Texts for user messages: the phrase a user retypes to confirm a loss report, and the
 * encoding of text posted to the community pages.
 */
public class MessageUtils {

    private static final String[] CONFIRM_MESSAGES = {
            "确认图书丢失",
            "我已确认图书损坏",
            "同意扣除押金赔偿",
            "确认提交损坏报告",
            "我已阅读赔偿说明"
    };

    private static final Random random = new Random();

    /** One of the confirmation phrases, picked at random. */
    public static String getConfirmMessage() {
        // nextInt(length) gives 0 to 4, so each phrase is equally likely and repeats can occur.
        return CONFIRM_MESSAGES[random.nextInt(CONFIRM_MESSAGES.length)];
    }

    /** Escapes the user's text for the community's HTML pages, so it shows as typed. */
    public static String encode(String text) {
        // htmlEncode escapes <, >, &, double quotes and apostrophes.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
