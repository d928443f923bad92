/*
 * Tests the card-side rules as pure functions: FaceValidateView._validation by side,
 * CardValidationClass.isCardValid over a list of 27 class scores, and CardValidateView._validation
 * with a threshold and score list. Side names CARD_FONT and CARD_BACK come from CardValidateView,
 * and the valid_ class constants from CardValidationClass.
 */
package com.example.ekycplugin.eykc.utils;

import static com.example.ekycplugin.eykc.utils.CardValidateView.*;
import static com.example.ekycplugin.eykc.utils.CardValidationClass.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    /** 27 class scores: top at index, the rest of 1 at index 0. */
    private static List<Float> scores(int index, float top) {
        // For example, scores(17, 0.98f) gives 0.02 at index 0, 0.98 at index 17 and 0 elsewhere,
        // so the list sums to 1.
        List<Float> list = new ArrayList<>(Collections.nCopies(27, 0f));
        list.set(0, 1 - top);
        list.set(index, top);
        return list;
    }

    @Test
    public void faceValidateViewValidationPerSide() {
        // A passport passes with a null side, a front or back class passes only on its own side,
        // and the unknown side "PASSPORT" rejects a front class.
        assertTrue(FaceValidateView._validation(valid_PASSPORT, null));
        assertTrue(FaceValidateView._validation(valid_front_chip, CARD_FONT));
        assertFalse(FaceValidateView._validation(valid_back_CCCD, CARD_FONT));
        assertTrue(FaceValidateView._validation(valid_back_CMND, CARD_BACK));
        assertFalse(FaceValidateView._validation(valid_front_CCCD, CARD_BACK));
        assertFalse(FaceValidateView._validation(valid_front_CCCD, "PASSPORT"));
    }

    @Test
    public void isCardValidPerClassIndex() {
        // Index 17 counts for the front only and index 18 for the back.
        assertTrue(isCardValid(scores(17, 0.98f), CARD_FONT));
        assertFalse(isCardValid(scores(17, 0.98f), CARD_BACK));
        assertTrue(isCardValid(scores(18, 0.98f), CARD_BACK));
        assertTrue(isCardValid(scores(3, 0.98f), CARD_FONT));
        // Index 1 at 0.9 and index 5 at 0.99 are rejected on the front, while index 25 passes on
        // the back with only 0.6, so acceptance depends on the class and not just the top score.
        assertFalse(isCardValid(scores(1, 0.9f), CARD_FONT));
        assertTrue(isCardValid(scores(4, 0.98f), CARD_BACK));
        assertTrue(isCardValid(scores(25, 0.6f), CARD_BACK));
        assertFalse(isCardValid(scores(5, 0.99f), CARD_FONT));
        // All-zero scores are rejected.
        assertFalse(isCardValid(Collections.nCopies(27, 0f), CARD_FONT));
    }

    @Test
    public void validationWithThreshold() {
        // The same list and 0.83 are used throughout, so the third argument and the side decide
        // each result: front CMND passes at 0.9 and fails at 0.8, and a passport passes on the
        // back even at 0.1.
        List<Float> list = Arrays.asList(0.9f, 0.1f);
        assertTrue(CardValidateView._validation(valid_PASSPORT, CARD_BACK, 0.1, list, 0.83));
        assertTrue(CardValidateView._validation(valid_front_CMND, CARD_FONT, 0.9, list, 0.83));
        assertFalse(CardValidateView._validation(valid_front_CMND, CARD_FONT, 0.8, list, 0.83));
        assertTrue(CardValidateView._validation(valid_back_chip, CARD_BACK, 0.9, list, 0.83));
        assertFalse(CardValidateView._validation(valid_back_chip, CARD_FONT, 0.9, list, 0.83));
        assertFalse(CardValidateView._validation(valid_front_CMND, "PASSPORT", 0.9, list, 0.83));
    }
}
