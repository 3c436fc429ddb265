/*
 * Adds nothing to UnityPlayerNativeActivity and inherits all of its behaviour unchanged.
 */
package com.ixveto.d120g.prod;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{	
}
