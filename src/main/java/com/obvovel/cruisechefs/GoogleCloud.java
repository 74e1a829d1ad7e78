/*
 * A public class with no fields or methods.
 */
package com.obvovel.cruisechefs;

public class GoogleCloud {
}
