package org.sellaza.mowmoney;

/**
 * Placeholder R.
 */
public final class R {
    private R() {}
}
