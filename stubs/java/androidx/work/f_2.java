package androidx.work;

/**
 * Stand-in for the work library's policy for unique work, under the name the code calls:
 * REPLACE stops the earlier work of the same name.
 */
public enum f_2 {
    REPLACE
}
