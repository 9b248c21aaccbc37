/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.fenletro.app.zxing.ui;

public class QRCodeFromBitmapUtils {
}
