/*
 * Returns one line from a fixed list of opening lines, picked at random with equal odds for each.
 */
package com.brilevan.heshe.Features.Chat;

import java.util.Random;

/**
 * Friendly opening lines that the Home screen's "Hi" button sends as a first message.
 */
public class ComplimentsUtil {

    private static final String[] COMPLIMENTS = {
            "Hi! Your smile just made my day \ud83d\ude0a",
            "Hey there! You have a really kind face.",
            "Hi! Your profile caught my eye, I'd love to chat.",
            "Hello! You seem like someone with great stories to tell.",
            "Hey! Your vibe is absolutely wonderful \u2728",
            "Hi there! I couldn't scroll past without saying hello.",
            "Hello! You look like great company for a coffee \u2615",
            "Hey! Your energy looks contagious, in the best way."
    };

    /**
     * A single shared generator is reused on every call instead of creating a new one each time.
     */
    private static final Random RANDOM = new Random();

    public static String getRandomCompliment() {
        // nextInt(length) returns 0 to length - 1, so with the 8 lines the index is always 0 to 7
        // and never out of range.
        return COMPLIMENTS[RANDOM.nextInt(COMPLIMENTS.length)];
    }
}
