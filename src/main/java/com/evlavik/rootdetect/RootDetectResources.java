/*
 * Declares an empty class whose private constructor prevents instantiation.
 */
package com.evlavik.rootdetect;

public final class RootDetectResources
{
    private RootDetectResources()
	{
        
    }
}
