/*
 * Provides a static debug-print hook whose body ignores the given text.
 */
package com.tallario.util;

public class D100DebugPrint {
   public static void DBGPRINTF(String t) {
   }
}
