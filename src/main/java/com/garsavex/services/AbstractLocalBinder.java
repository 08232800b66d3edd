package com.garsavex.services;

import android.os.Binder;

/**
 * Binder handed to clients bound in the same process; subclasses add the calls of their service.
 */
public abstract class AbstractLocalBinder extends Binder
{
}
