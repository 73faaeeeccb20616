/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalviria.fuhoviewer.util;

public final class Util$$ExternalSyntheticBackportWithForwarding0 {}
