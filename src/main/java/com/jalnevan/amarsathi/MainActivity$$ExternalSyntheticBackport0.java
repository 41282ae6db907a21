/*
 * Declares an empty final class with no members or behavior.
 */
package com.jalnevan.amarsathi;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
