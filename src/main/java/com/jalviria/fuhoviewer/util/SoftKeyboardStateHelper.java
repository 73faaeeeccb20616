/*
 * Declares an empty class with no fields and no methods.
 */
package com.jalviria.fuhoviewer.util;

public class SoftKeyboardStateHelper {
}
