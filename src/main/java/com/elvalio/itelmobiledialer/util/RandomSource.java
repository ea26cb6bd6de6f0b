/*
 * Holds one static java.util.Random, created when the class loads, and hands out its unbounded int
 * values.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Random;

/**
 * One random generator for the whole process: header padding and call ids.
 */
public final class RandomSource
{
    private static final Random random = new Random();

    public static int nextInt()
    {
        return random.nextInt();
    }
}
