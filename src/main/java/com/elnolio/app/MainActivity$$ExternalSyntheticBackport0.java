/*
 * Declares an empty final class in the app package with no members.
 */
package com.elnolio.app;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
