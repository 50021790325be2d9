/*
 * Declares an empty class with no fields, no methods and no Rhino binding.
 */
package de.renlalia.scriptbinding;

public class ASSODeviceInformations {
}
