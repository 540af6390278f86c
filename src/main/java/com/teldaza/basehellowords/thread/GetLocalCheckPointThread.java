/*
 * Declares a class with no fields or methods.
 */
package com.teldaza.basehellowords.thread;

public class GetLocalCheckPointThread {
}
