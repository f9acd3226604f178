/*
 * Declares an empty abstract class that has no members and can only be subclassed.
 */
package com.daldebex.adpf;

public abstract class e_2
{
}
