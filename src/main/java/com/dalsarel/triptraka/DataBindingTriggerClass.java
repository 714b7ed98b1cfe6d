/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalsarel.triptraka;

public class DataBindingTriggerClass {
}
