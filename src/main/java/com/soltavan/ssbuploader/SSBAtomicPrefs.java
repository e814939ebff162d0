/*
 * One parsed choice of a server preference: a title and its integer value.
 */
package com.soltavan.ssbuploader;

public class SSBAtomicPrefs
{
    String prefsTitle = null;
    Integer prefsValue = 0;
}
