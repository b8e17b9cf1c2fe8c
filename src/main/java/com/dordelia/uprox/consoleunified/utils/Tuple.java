/*
 * Pair of two values whose references are fixed by the all-arguments constructor.
 */
package com.dordelia.uprox.consoleunified.utils;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class Tuple<I, J> {
    public final I first;
    public final J second;
}
