/*
 * Declares an empty public class with no members or behaviour.
 */
package com.brilevan.heshe;

public class DataBindingTriggerClass {
}
