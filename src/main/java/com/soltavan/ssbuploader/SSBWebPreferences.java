/*
 * One server preference: its default text plus an optional list of choices.
 */
package com.soltavan.ssbuploader;

import java.util.List;

public class SSBWebPreferences
{
    String defaultValue = null;
    List<SSBAtomicPrefs> atomicPrefsArray = null;
}
